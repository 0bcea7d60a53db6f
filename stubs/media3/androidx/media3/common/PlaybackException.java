/* Stand-in for media3's PlaybackException: an error code and its name. */
package androidx.media3.common;

import java.lang.reflect.Field;

public class PlaybackException extends Exception {
    public static final int ERROR_CODE_IO_UNSPECIFIED = 2000;
    public static final int ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001;
    public static final int ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE = 2003;
    public static final int ERROR_CODE_IO_BAD_HTTP_STATUS = 2004;
    public static final int ERROR_CODE_IO_FILE_NOT_FOUND = 2005;
    public static final int ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE = 2008;

    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /** The name of the ERROR_CODE_ constant holding errorCode. */
    public String getErrorCodeName() {
        // Only the six codes declared here get a name; others, which media3 names or calls custom,
        // give invalid error code.
        for (Field f : PlaybackException.class.getFields()) {
            try {
                if (f.getName().startsWith("ERROR_CODE_") && f.getInt(null) == errorCode) return f.getName();
            } catch (IllegalAccessException ignored) {
                // Public constants only.
            }
        }
        return "invalid error code";
    }
}
