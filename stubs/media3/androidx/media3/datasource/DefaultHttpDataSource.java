/* Stand-in for media3's DefaultHttpDataSource: one HttpURLConnection request per open. */
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.common.util.Util;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSource extends BaseDataSource implements HttpDataSource {
    public static final class Factory implements DataSource.Factory {
        @Override public DataSource createDataSource() { return new DefaultHttpDataSource(); }
    }

    private DataSpec spec;
    private HttpURLConnection connection;
    private InputStream input;

    private DefaultHttpDataSource() {
        super(true);
    }

    @Override public long open(DataSpec dataSpec) throws IOException {
        spec = dataSpec;
        transferInitializing(dataSpec);
        int code;
        try {
            connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
            // Only the start of the range is sent; media3 also sends its end when dataSpec.length
            // is set, and skips ahead itself if a server ignores Range.
            if (dataSpec.position > 0) connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-");
            code = connection.getResponseCode();
            if (code >= 200 && code <= 299) input = connection.getInputStream();
        } catch (IOException e) {
            close();
            throw HttpDataSourceException.createForIOException(e, dataSpec, 1);
        }
        if (input == null) {
            // The error body is not read, unlike media3.
            InvalidResponseCodeException refused = new InvalidResponseCodeException(
                    code, null, null, connection.getHeaderFields(), dataSpec, Util.EMPTY_BYTE_ARRAY);
            close();
            throw refused;
        }
        transferStarted(dataSpec);
        long length = connection.getContentLengthLong();
        return length < 0 ? C.LENGTH_UNSET : length;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        int got;
        try {
            got = input.read(buffer, offset, length);
        } catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, spec, 2);
        }
        if (got < 0) return C.RESULT_END_OF_INPUT;
        bytesTransferred(got);
        return got;
    }

    @Override public Uri getUri() {
        return spec == null ? null : spec.uri;
    }

    @Override public void close() {
        if (input != null) {
            try {
                input.close();
            } catch (IOException ignored) {
                // Closing is best effort.
            }
            input = null;
            transferEnded();
        }
        if (connection != null) connection.disconnect();
        connection = null;
        spec = null;
    }
}
