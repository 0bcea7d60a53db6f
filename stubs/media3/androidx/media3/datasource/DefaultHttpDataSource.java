/* Stand-in for media3's DefaultHttpDataSource: one HttpURLConnection request per open. */
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.common.util.Util;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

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
        try {
            connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
            if (dataSpec.position > 0 || dataSpec.length != C.LENGTH_UNSET) {
                String end = dataSpec.length == C.LENGTH_UNSET ? "" : "" + (dataSpec.position + dataSpec.length - 1);
                connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-" + end);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                Map<String, java.util.List<String>> headers = connection.getHeaderFields();
                closeConnection();
                throw new InvalidResponseCodeException(code, null, null, headers, dataSpec, Util.EMPTY_BYTE_ARRAY);
            }
            input = connection.getInputStream();
        } catch (HttpDataSourceException e) {
            throw e;
        } catch (IOException e) {
            closeConnection();
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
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
            throw HttpDataSourceException.createForIOException(e, spec, HttpDataSourceException.TYPE_READ);
        }
        if (got < 0) return C.RESULT_END_OF_INPUT;
        bytesTransferred(got);
        return got;
    }

    @Override public Uri getUri() {
        return spec == null ? null : spec.uri;
    }

    @Override public void close() {
        boolean opened = input != null;
        closeConnection();
        if (opened) transferEnded();
        spec = null;
    }

    private void closeConnection() {
        try {
            if (input != null) input.close();
        } catch (IOException ignored) {
            // Closing is best effort.
        }
        input = null;
        if (connection != null) connection.disconnect();
        connection = null;
    }
}
