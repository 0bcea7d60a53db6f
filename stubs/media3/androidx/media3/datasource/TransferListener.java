/* Stand-in for media3's TransferListener: told of a data source's transfers. */
package androidx.media3.datasource;

public interface TransferListener {
    void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork);
    void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork);
    void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytes);
    void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork);
}
