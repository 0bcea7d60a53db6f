/*
 * Stand-in for media3's DefaultDataSource: reads local files and content:// uris through the
 * ContentResolver.
 */
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class DefaultDataSource extends BaseDataSource {
    public static final class Factory implements DataSource.Factory {
        private final Context context;

        public Factory(Context context) { this.context = context.getApplicationContext(); }

        @Override public DataSource createDataSource() { return new DefaultDataSource(context); }
    }

    private final Context context;
    private Uri uri;
    private InputStream input;
    private long left;

    private DefaultDataSource(Context context) {
        super(false);
        this.context = context;
    }

    @Override public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        transferInitializing(dataSpec);
        try {
            // Only uris the ContentResolver can open work here; media3's DefaultDataSource also
            // routes http, asset and raw resource uris to their own sources.
            input = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException | SecurityException e) {
            throw new DataSourceException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
        }
        if (input == null) throw new DataSourceException(PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
        long skipped = input.skip(dataSpec.position);
        if (skipped < dataSpec.position) {
            throw new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
        }
        left = dataSpec.length;
        transferStarted(dataSpec);
        // Returns dataSpec.length as given, where media3 works out the bytes left from the
        // resource's own length.
        return dataSpec.length;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (left == 0) return C.RESULT_END_OF_INPUT;
        int want = left == C.LENGTH_UNSET ? length : (int) Math.min(left, length);
        int got = input.read(buffer, offset, want);
        if (got < 0) return C.RESULT_END_OF_INPUT;
        if (left != C.LENGTH_UNSET) left -= got;
        bytesTransferred(got);
        return got;
    }

    @Override public Uri getUri() {
        return uri;
    }

    @Override public void close() throws IOException {
        uri = null;
        if (input == null) return;
        try {
            input.close();
        } finally {
            input = null;
            transferEnded();
        }
    }
}
