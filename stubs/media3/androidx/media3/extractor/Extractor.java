/*
 * Stand-in for media3's Extractor. The stand-in decodes nothing: an extractor is fed the bytes as
 * they are read and reports only what the container header declares.
 */
package androidx.media3.extractor;

import androidx.media3.common.Format;

public interface Extractor {
    void consume(byte[] data, int offset, int length);

    /** The declared duration, or C.TIME_UNSET while unknown. */
    long getDurationUs();

    /** The declared video size, or null when there is none. */
    Format getVideoFormat();
}
