/* Stand-in for media3's HttpDataSource: its exceptions, carrying an error code and the request. */
package androidx.media3.datasource;

import androidx.media3.common.PlaybackException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

public interface HttpDataSource extends DataSource {
    class HttpDataSourceException extends DataSourceException {
        public final DataSpec dataSpec;
        /** 1 while opening, 2 while reading. */
        public final int type;

        public HttpDataSourceException(IOException cause, DataSpec dataSpec, int errorCode, int type) {
            this(cause == null ? null : cause.getMessage(), cause, dataSpec, errorCode, type);
        }

        HttpDataSourceException(String message, IOException cause, DataSpec dataSpec, int errorCode, int type) {
            super(message, cause, errorCode);
            this.dataSpec = dataSpec;
            this.type = type;
        }

        /** A failure to reach the server counts as a failed connection. */
        public static HttpDataSourceException createForIOException(IOException cause, DataSpec dataSpec, int type) {
            // Timeouts share the connection-failed code here and other failures get the
            // unspecified one; media3 gives timeouts their own code and counts the rest as failed
            // connections.
            boolean network = cause instanceof SocketTimeoutException || cause instanceof ConnectException
                    || cause instanceof UnknownHostException;
            return new HttpDataSourceException(cause, dataSpec, network
                    ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                    : PlaybackException.ERROR_CODE_IO_UNSPECIFIED, type);
        }
    }

    final class InvalidResponseCodeException extends HttpDataSourceException {
        public final int responseCode;
        public final Map<String, List<String>> headerFields;

        public InvalidResponseCodeException(int responseCode, String responseMessage, IOException cause,
                Map<String, List<String>> headerFields, DataSpec dataSpec, byte[] responseBody) {
            // responseMessage and responseBody are dropped.
            super("Response code: " + responseCode, cause, dataSpec, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, 1);
            this.responseCode = responseCode;
            this.headerFields = headerFields;
        }
    }
}
