/*
 * Serves Media3 reads of one YouTube stream over plain HttpURLConnection requests. open reads the
 * id, itag and length back from the stream URI, finds an address through YoutubeStreams, fixes
 * where the read ends and opens the first request. read then drains that request and opens the
 * next one from position whenever pieceEnd is reached, so one long read becomes a chain of bounded
 * ranged requests. openPiece is the only place a connection is made, and it swaps url for a fresh
 * one when a request is refused. closeConnection drops the current connection, and close also ends
 * the transfer begun in open.
 */
package com.syviria.app.newpipe

import android.net.Uri
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import org.schabi.newpipe.extractor.stream.StreamInfo
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.min

/**
 * Reads one stream of a YouTube video in requests of at most [PIECE] bytes.
 * When YouTube refuses the address, the video is read again for a fresh one.
 *
 * Built for every stream by [YoutubeMediaSource] through [Factory].
 */
@OptIn(UnstableApi::class)
internal class YoutubeDataSource : BaseDataSource(true) {
    /**
     * Each call returns a new instance, since one source holds the state of one open read.
     */
    class Factory : DataSource.Factory {
        override fun createDataSource(): DataSource = YoutubeDataSource()
    }

    private var spec: DataSpec? = null
    /**
     * Set by open from the stream URI: the stream's id, its itag and its known length, which is -1
     * or less when unknown; url is the address currently asked for.
     */
    private var id = ""
    private var itag = 0
    private var length: Long = -1
    private var url = ""
    /**
     * True only between a successful open and close, so transferEnded is called once and only
     * after transferStarted.
     */
    private var opened = false

    private var conn: HttpURLConnection? = null
    private var input: InputStream? = null

    /** The end of what is read, or [Long.MAX_VALUE] when it is not known. */
    private var end = 0L

    /** Where reading continues from, and where the open request stops. */
    private var position = 0L
    /**
     * Long.MAX_VALUE when the request carries no range, so read never moves on to a new request by
     * itself.
     */
    private var pieceEnd = 0L

    override fun getUri(): Uri? = spec?.uri

    /**
     * No headers are passed on, because one read is made of several responses.
     */
    override fun getResponseHeaders(): Map<String, List<String>> = emptyMap()

    override fun open(dataSpec: DataSpec): Long {
        this.spec = dataSpec
        // A URI that YoutubeUri.stream cannot read fails the open at once, before any transfer is
        // reported.
        val stream = YoutubeUri.stream(dataSpec.uri)
            ?: throw DataSourceException(PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE)
        id = stream.id
        itag = stream.itag
        length = stream.length

        transferInitializing(dataSpec)
        // The address of a video read before if it still has this stream,
        // otherwise one from a fresh read.
        YoutubeStreams.known(id)?.let { address(it) }?.let { url = it }
            ?: run {
                val info = YoutubeStreams.info(id)
                url = address(info)
                    ?: throw HttpDataSource.HttpDataSourceException(
                        IOException("stream $itag of $id is not offered any more"),
                        dataSpec,
                        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
                        1
                    )
            }
        position = dataSpec.position
        // A start past the known end of the stream.
        if (length > 0 && position > length) {
            throw DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)
        }
        // The end comes from the spec's length if given, else the stream's known length, else it
        // is unknown. For example, position 1,000 with a spec length of 5,000 gives end 6,000, and
        // open returns 5,000.
        end = when {
            dataSpec.length != C.LENGTH_UNSET.toLong() -> position + dataSpec.length
            length > 0 -> length
            else -> Long.MAX_VALUE
        }
        // Failures here carry type 1, Media3's open type, while read passes 2, its read type. A
        // start at the end asks for nothing, so the open reads empty.
        if (position < end) openPiece(1)

        // Set only after the first request succeeded or none was needed, so a failed open leaves
        // close no transfer to end.
        opened = true
        transferStarted(dataSpec)
        return if (end == Long.MAX_VALUE) C.LENGTH_UNSET.toLong() else end - position
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        // A zero-length read returns 0 before any request is made.
        if (readLength == 0) return 0
        // Reaching end reports end of input without opening another request.
        if (position >= end) return C.RESULT_END_OF_INPUT
        // Counts requests in a row that gave no bytes: after three of them (again 0, 1 and 2) the
        // loop ends and the read fails.
        var again = 0
        do {
            // A request is opened when a retry closed the last one or it has been read to its end;
            // openPiece always starts at position.
            if (input == null || position >= pieceEnd) {
                closeConnection()
                openPiece(2)
            }
            // Never asks past pieceEnd, so one request's bytes never spill into the next: with
            // pieceEnd 4,194,304, position 4,194,000 and readLength 65,536, want is 304.
            val want = min(readLength.toLong(), pieceEnd - position).toInt()
            val got = try {
                input!!.read(buffer, offset, want)
            } catch (error: IOException) {
                throw HttpDataSource.HttpDataSourceException.createForIOException(error, spec!!, 2)
            }
            if (got > 0) {
                position += got
                bytesTransferred(got)
                return got
            }
            // A stream with no known end simply ends here.
            if (end == Long.MAX_VALUE) return C.RESULT_END_OF_INPUT
            // The request ended before the stream did: ask again from here.
            closeConnection()
        } while (++again <= 2)
        // Reached only when three requests in a row ended before the known end.
        throw HttpDataSource.HttpDataSourceException(
            IOException("YouTube ended the stream $itag of $id early at $position"),
            spec!!,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            2
        )
    }

    override fun close() {
        // Safe to call after a failed open: the connection is dropped and transferEnded is skipped
        // unless opened.
        closeConnection()
        if (opened) {
            opened = false
            transferEnded()
        }
        spec = null
    }

    /** One request from [position], at most [PIECE] bytes long when the end
     *  is known. A refused address is replaced by one from a fresh read of
     *  the video, at most [MAX_REFRESHES] times. */
    private fun openPiece(depth: Int) {
        // refreshes is counted per call, so every new piece may refresh up to MAX_REFRESHES times
        // again.
        val spec = spec!!
        var refreshes = 0
        while (true) {
            // Last byte asked for, inclusive, or -1 when the end is unknown. With position
            // 8,388,608 and end 10,000,000, min(10,000,000, 12,582,912) - 1 gives 9,999,999, a
            // short last piece.
            val range = if (end == Long.MAX_VALUE) -1L else min(end, position + PIECE) - 1
            // A known end is asked for as a range parameter on the address; an unknown one asks
            // for the whole address, adding a Range header only when resuming past 0.
            val ask = if (range >= 0) "$url&range=$position-$range" else url
            val asked = try {
                (URL(ask).openConnection() as HttpURLConnection).apply {
                    connectTimeout = CONNECT_MS
                    readTimeout = READ_MS
                    if (range < 0 && position > 0) setRequestProperty(
                        "Range", "bytes=$position-"
                    )
                }
            } catch (error: IOException) {
                throw HttpDataSource.HttpDataSourceException.createForIOException(error, spec, depth)
            }
            val reported = try {
                // responseCode sends the request; on failure the connection is disconnected before
                // the error is rethrown.
                asked.responseCode
            } catch (error: IOException) {
                asked.disconnect()
                throw HttpDataSource.HttpDataSourceException.createForIOException(error, spec, depth)
            }
            // A refused or expired address, or the test hook standing in for
            // one: read the video again for a fresh address.
            if (reported == 403 || reported == 404 || reported == 410
                || (reported in 200..299 && refuseNextForTest?.invoke() == true)
            ) {
                asked.disconnect()
                // The fourth refusal in one call throws with the refused code and no headers.
                if (++refreshes > MAX_REFRESHES) throw HttpDataSource.InvalidResponseCodeException(
                    reported, null, null, emptyMap(), spec, Util.EMPTY_BYTE_ARRAY
                )
                Log.d(TAG, "$id/$itag: HTTP $reported at $position, reading the video again")
                val info = try {
                    YoutubeStreams.refresh(id, url)
                } catch (error: Exception) {
                    throw HttpDataSource.HttpDataSourceException(
                        IOException("reading $id again failed", error),
                        spec,
                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                        depth
                    )
                }
                // The loop then asks for the same range again at the new address.
                url = address(info)
                    ?: throw HttpDataSource.HttpDataSourceException(
                        IOException("stream $itag of $id is gone from a fresh read"),
                        spec,
                        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
                        depth
                    )
                continue
            }
            if (reported !in 200..299) {
                // HttpURLConnection lists the status line under a null key; it is dropped so the
                // map holds only header names.
                val headers = asked.headerFields.entries
                    .mapNotNull { (key, value) -> key?.let { it to value } }
                    .toMap()
                asked.disconnect()
                throw HttpDataSource.InvalidResponseCodeException(
                    reported, null, null, headers, spec, Util.EMPTY_BYTE_ARRAY
                )
            }
            // conn is set before the stream is taken so closeConnection can disconnect it; if
            // taking the stream fails it is cleared here instead.
            conn = asked
            input = try {
                asked.inputStream
            } catch (error: IOException) {
                asked.disconnect()
                conn = null
                throw HttpDataSource.HttpDataSourceException.createForIOException(error, spec, depth)
            }
            // The range is inclusive, so the request ends one byte after it: range 4,194,303 gives
            // pieceEnd 4,194,304.
            pieceEnd = if (range >= 0) range + 1 else Long.MAX_VALUE
            return
        }
    }

    /**
     * This source's itag with its known length, looked up in a video's details; callers take null
     * as the stream no longer being offered.
     */
    private fun address(stream: StreamInfo): String? =
        YoutubeStreams.address(stream, itag, length)

    private fun closeConnection() {
        try {
            // Errors while closing are dropped so that the disconnect and the clearing of both
            // fields always happen.
            input?.close()
        } catch (error: IOException) {
            // Nothing left to lose.
        }
        input = null
        conn?.disconnect()
        conn = null
    }

    companion object {
        private const val TAG = "Save4kStream"

        /**
         * Timeouts in milliseconds for connecting to and reading from each request.
         */
        private const val CONNECT_MS = 8000
        private const val READ_MS = 15000

        /** The most bytes asked for in one request. */
        private const val PIECE = 4_194_304L

        /** How often one request may read the video again for a fresh address. */
        private const val MAX_REFRESHES = 3

        /** A test hook: while it answers true, a successful answer is treated
         *  as a refused address. */
        @Volatile
        var refuseNextForTest: (() -> Boolean)? = null
    }
}
