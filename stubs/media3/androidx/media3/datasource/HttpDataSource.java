/* Stand-in for media3's HttpDataSource: its exceptions, carrying an error code and the request. */
package androidx.media3.datasource;

import androidx.media3.common.PlaybackException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;

public interface HttpDataSource extends DataSource {
    class HttpDataSourceException extends DataSourceException {
        public static final int TYPE_OPEN = 1;
        public static final int TYPE_READ = 2;
        public static final int TYPE_CLOSE = 3;

        public final DataSpec dataSpec;
        public final int type;

        public HttpDataSourceException(IOException cause, DataSpec dataSpec, int errorCode, int type) {
            this(cause == null ? null : cause.getMessage(), cause, dataSpec, errorCode, type);
        }

        public HttpDataSourceException(String message, IOException cause, DataSpec dataSpec, int errorCode, int type) {
            super(message, cause, errorCode);
            this.dataSpec = dataSpec;
            this.type = type;
        }

        /** A timeout counts as a failed connection, like every other network failure. */
        public static HttpDataSourceException createForIOException(IOException cause, DataSpec dataSpec, int type) {
            int code = cause instanceof SocketTimeoutException || cause instanceof java.net.ConnectException
                    || cause instanceof java.net.UnknownHostException
                    ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                    : PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
            return new HttpDataSourceException(cause, dataSpec, code, type);
        }
    }

    final class InvalidResponseCodeException extends HttpDataSourceException {
        public final int responseCode;
        public final String responseMessage;
        public final Map<String, List<String>> headerFields;
        public final byte[] responseBody;

        public InvalidResponseCodeException(int responseCode, String responseMessage, IOException cause,
                Map<String, List<String>> headerFields, DataSpec dataSpec, byte[] responseBody) {
            super("Response code: " + responseCode, cause, dataSpec, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, TYPE_OPEN);
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
            this.headerFields = headerFields;
            this.responseBody = responseBody;
        }
    }
}
