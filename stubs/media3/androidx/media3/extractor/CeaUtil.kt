/*
 * Stand-in for media3's CeaUtil: consume and consumeCcData hand the caption bytes at a time to
 * every TrackOutput (whose sample takes them).
 */
package androidx.media3.extractor

import androidx.media3.common.util.ParsableByteArray

fun interface TrackOutput { fun sample(timeUs: Long, data: ParsableByteArray?) }

object CeaUtil {
    @JvmStatic
    fun consume(timeUs: Long, data: ParsableByteArray?, outputs: Array<TrackOutput>) {
        for (output in outputs) output.sample(timeUs, data)
    }

    @JvmStatic
    fun consumeCcData(timeUs: Long, data: ParsableByteArray?, outputs: Array<TrackOutput>) = consume(timeUs, data, outputs)
}
