/*
 * Builds and parses the app's custom-scheme URIs. A stream URI carries a video id, an itag and a
 * start value as three path segments. A watch URI carries the id as a path segment, with the
 * height and audio-only flag as query parameters.
 */
package com.syviria.app.newpipe

import android.net.Uri

/** The app's own URIs for a YouTube watch and for one of its streams. */
object YoutubeUri {
    const val SCHEME = "save4k-yt"

    /** The height asked for when a watch URI names none. */
    const val DEFAULT_HEIGHT = 720

    data class Stream(val id: String, val itag: Int, val length: Long)

    fun stream(id: String, itag: Int, start: Long): Uri =
        Uri.Builder().scheme(SCHEME).authority("stream").appendPath(id)
            .appendPath(itag.toString()).appendPath(start.toString()).build()

    /** Null unless [uri] is a stream URI with a numeric itag; an unreadable length becomes -1. */
    fun stream(uri: Uri): Stream? {
        if (uri.scheme != SCHEME || uri.authority != "stream") return null
        val path = uri.pathSegments
        if (path.size < 3) return null
        /**
         * A missing or non-numeric itag rejects the URI. An unreadable length becomes -1, which
         * YoutubeStreams.address treats as no length check.
         */
        return Stream(path[0], path[1].toIntOrNull() ?: return null, path[2].toLongOrNull() ?: -1)
    }

    fun watch(id: String, height: Int, audioOnly: Boolean): Uri =
        Uri.Builder().scheme(SCHEME).authority("watch").appendPath(id)
            .appendQueryParameter("h", height.toString())
            .appendQueryParameter("audio", if (audioOnly) "1" else "0").build()

    data class Watch(val id: String, val height: Int, val audioOnly: Boolean)

    fun watch(uri: Uri?): Watch? {
        if (uri?.scheme != SCHEME || uri.authority != "watch") return null
        val id = uri.pathSegments.firstOrNull() ?: return null
        // A missing or non-numeric h falls back to 720, and only audio=1 means audio-only.
        return Watch(id,
            uri.getQueryParameter("h")?.toIntOrNull() ?: DEFAULT_HEIGHT,
            uri.getQueryParameter("audio") == "1")
    }
}
