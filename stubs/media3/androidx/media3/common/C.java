/* Stand-in for media3's C: the constants the app and the player stand-in use (media3's values). */
package androidx.media3.common;

public final class C {
    private C() {}

    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final long TIME_END_OF_SOURCE = Long.MIN_VALUE;
    public static final int LENGTH_UNSET = -1;
    public static final int INDEX_UNSET = -1;
    public static final int RESULT_END_OF_INPUT = -1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int CONTENT_TYPE_OTHER = 4;
    public static final int WAKE_MODE_NETWORK = 2;
    public static final int AUDIO_CONTENT_TYPE_MOVIE = 3;
    public static final int USAGE_MEDIA = 1;

    public static long usToMs(long us) {
        return us == TIME_UNSET || us == TIME_END_OF_SOURCE ? us : us / 1000;
    }

    public static long msToUs(long ms) {
        return ms == TIME_UNSET || ms == TIME_END_OF_SOURCE ? ms : ms * 1000;
    }
}
