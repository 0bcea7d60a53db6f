/*
 * Stand-in for media3's SeiReader, which R8 merged with UserDataReader into one class; outputs are
 * its track outputs.
 */
package androidx.media3.extractor.ts

import androidx.media3.extractor.TrackOutput

class SeiReader(@JvmField val outputs: Array<TrackOutput>)
