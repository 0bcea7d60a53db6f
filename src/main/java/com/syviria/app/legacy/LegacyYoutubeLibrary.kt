/*
 * Reads the earlier app's SQLite database and turns its YouTube subscriptions, playlists with
 * their videos, watch history and recent searches into one JSON string. The database is the first
 * of two file names found in the app's database directory. read copies that file and its sidecars
 * into a fresh cache directory, opens the copy, and falls back to the read-only original when that
 * fails. Each part goes through section, so a missing or broken table yields an empty array
 * instead of failing the whole read. video is shared by the playlist and history queries, which
 * both select the same six columns first.
 */
package com.syviria.app.legacy

import android.content.Context
import android.database.Cursor
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.util.Log

import java.io.File
import java.io.IOException

import org.json.JSONArray
import org.json.JSONObject

import org.schabi.newpipe.extractor.services.youtube.linkHandler.YoutubeStreamLinkHandlerFactory

/**
 * Reads the YouTube library the earlier app saved in its NewPipe-format database: the
 * subscriptions, the local playlists, the watch history and the past searches, all limited to the
 * YouTube service.
 *
 * The database is read off a scratch copy in the cache rather than the original, and opened
 * against an error handler that never deletes anything.
 */
object LegacyYoutubeLibrary {

    private const val TAG = "Save4kLegacy"

    /** Database file names the earlier app may have used; the first one present is read. */
    private val NAMES = listOf("ssvid.db", "newpipe.db")

    /** The YouTube service id in the database's `service_id` columns. */
    private const val YOUTUBE = 0

    /**
     * Applied as the SQL LIMIT after grouping by stream, so it caps distinct videos, not raw
     * history rows.
     */
    private const val MAX_HISTORY = 500
    /**
     * Caps distinct search texts, keeping those with the latest creation date.
     */
    private const val MAX_SEARCHES = 15

    /** The sidecar files SQLite keeps beside the main file, copied along with it. */
    private val COMPANIONS = listOf("-wal", "-shm", "-journal")

    /** What sqlite is told to do with a database it finds corrupt: nothing, so the file is kept
     *  rather than deleted the way the platform default handler would. */
    private val KEEP: DatabaseErrorHandler = DatabaseErrorHandler { }

    /**
     * True when either file name exists as a regular file; the file is not opened here.
     */
    fun present(context: Context): Boolean = source(context) != null

    /**
     * The whole YouTube library the earlier app had saved, as one JSON object, or null when it kept
     * none.
     *
     * Read off a scratch copy in the cache; when the copy cannot be made or opened, the original is
     * opened read-only instead. Any failure past that is logged and thrown on to the caller.
     */
    fun read(context: Context): String? {
        // With no database, null is returned before any cache directory is created.
        val source = source(context) ?: return null
        // The timestamp gives each call its own directory, so copyTo never meets a leftover file
        // from an earlier read.
        val scratch = File(context.cacheDir, "legacy-youtube-${System.currentTimeMillis()}").apply { mkdirs() }
        try {
            val db = try {
                // The sidecars are copied too, so the copy reads the same data as the original.
                // Opening it read-write only ever changes the scratch copy.
                SQLiteDatabase.openDatabase(copied(source, scratch).path, null, SQLiteDatabase.OPEN_READWRITE, KEEP)
            } catch (e: Exception) {
                // Only copy or open failures fall back to the original. Any other exception
                // reaches the outer catch, is logged and rethrown.
                if (e !is IOException && e !is SQLiteException) throw e
                Log.w(TAG, "the earlier app's ${source.name} not copied (${e}): read in place")
                // The unfinished scratch copy is discarded unread.
                scratch.deleteRecursively()
                // If the original cannot be opened either, that exception goes to the outer catch.
                SQLiteDatabase.openDatabase(source.path, null, SQLiteDatabase.OPEN_READONLY, KEEP)
            }
            // use closes the database before the finally block deletes its directory.
            db.use {
                val out = JSONObject().apply {
                    put("subscriptions", section("subscriptions") { subscriptions(it) })
                    put("playlists", section("playlists") { playlists(it) })
                    put("history", section("history") { history(it) })
                    put("searches", section("searches") { searches(it) })
                    // A missing remote_playlists table or a failed count gives 0, not an error.
                    val remotePlaylists = runCatching {
                        count(it, "SELECT COUNT(*) FROM remote_playlists WHERE service_id = $YOUTUBE")
                    }.getOrDefault(0)
                    // Bookmarked public playlists are only counted, so the caller can mention them.
                    put("remotePlaylists", remotePlaylists)
                }
                Log.d(TAG, "earlier app's YouTube (${source.name}): ${out.getJSONArray("subscriptions").length()} " +
                    "channels, ${out.getJSONArray("playlists").length()} playlists, " +
                    "${out.getJSONArray("history").length()} watched, ${out.getJSONArray("searches").length()} searches")
                // The finally block still runs after this return.
                return out.toString()
            }
        } catch (e: Exception) {
            Log.w(TAG, "the earlier app's YouTube data could not be read from ${source.name} ($e)")
            throw e
        } finally {
            scratch.deleteRecursively()
        }
    }

    /** Copies the database file and whichever of its sidecar files exist into [dir]. */
    private fun copied(file: File, dir: File): File {
        val copy = File(dir, file.name)
        // copyTo does not overwrite, so an existing target throws an IOException and read falls
        // back to the original.
        file.copyTo(copy)
        for (suffix in COMPANIONS) {
            // A sidecar's path is the main path plus the suffix, for example "ssvid.db-wal".
            val companion = File(file.path + suffix)
            if (companion.isFile) {
                companion.copyTo(File(copy.path + suffix))
            }
        }
        return copy
    }

    private fun source(context: Context): File? {
        // The list order decides the file, so ssvid.db wins when both exist.
        return NAMES.map(context::getDatabasePath).firstOrNull(File::isFile)
    }

    /** One part of the library, or an empty array when that part cannot be read. */
    private fun section(name: String, block: () -> JSONArray): JSONArray = try {
        // Only Exception is caught; errors such as OutOfMemoryError still propagate.
        block.invoke()
    } catch (e: Exception) {
        Log.w(TAG, "earlier app's $name not read ($e)")
        JSONArray()
    }

    private fun subscriptions(db: SQLiteDatabase): JSONArray {
        val out = JSONArray()
        db.rawQuery(
            "SELECT url, name, avatar_url, subscriber_count FROM subscriptions" +
                " WHERE service_id = $YOUTUBE ORDER BY uid",
            null,
        ).use { c ->
            while (c.moveToNext()) {
                // Rows without a URL are skipped, and a null name becomes an empty string.
                val url = c.getString(0) ?: continue
                out.put(JSONObject().apply {
                    put("url", url)
                    put("name", c.getString(1).orEmpty())
                    c.str(2)?.let { put("avatar", it) }
                    // A negative count, such as -1, leaves the key out.
                    if (!c.isNull(3) && c.getLong(3) >= 0) put("subscribers", c.getLong(3))
                })
            }
        }
        return out
    }

    private fun playlists(db: SQLiteDatabase): JSONArray {
        val out = JSONArray()
        // Playlists are not filtered by service. A playlist whose videos are all from another
        // service still appears, with an empty videos array.
        db.rawQuery("SELECT uid, name FROM playlists ORDER BY display_index, uid", null).use {
            c ->
            while (c.moveToNext()) {
                val videos = JSONArray()
                // This inner query runs on the same database while the outer cursor is still open.
                // join_index keeps each playlist's saved order.
                db.rawQuery(
                    "SELECT s.url, s.title, s.uploader, s.uploader_url, s.duration," +
                        " s.thumbnail_url FROM playlist_stream_join j" +
                        " JOIN streams s ON s.uid = j.stream_id" +
                        " WHERE j.playlist_id = ? AND s.service_id = $YOUTUBE ORDER BY j.join_index",
                    arrayOf(c.getLong(0).toString()),
                ).use { v ->
                    while (v.moveToNext()) video(v)?.let { videos.put(it) }
                }
                out.put(
                    JSONObject().apply {
                        put("name", c.getString(1).orEmpty())
                        put("videos", videos)
                    },
                )
            }
        }
        return out
    }

    /** One video row (url, title, uploader, uploader url, duration, thumbnail) as JSON, or null
     *  when its URL gives no video id. */
    private fun video(c: Cursor): JSONObject? {
        // The cursor must have url, title, uploader, uploader url, duration and thumbnail in
        // columns 0 to 5, as both callers select them.
        val url = c.getString(0)
        // A URL the parser rejects skips that one row rather than failing the whole read.
        val id = url?.let { runCatching { YoutubeStreamLinkHandlerFactory.getInstance().getId(it) }.getOrNull() } ?: return null
        return JSONObject().apply {
            put("id", id)
            put("title", c.getString(1).orEmpty())
            // Written only when present.
            c.str(2)?.let { put("channel", it) }
            c.str(3)?.let { put("channelUrl", it) }
            // Only a positive duration is written.
            if (!c.isNull(4) && c.getLong(4) > 0) put("duration", c.getLong(4))
            c.str(5)?.let { put("thumbnail", it) }
        }
    }

    private fun searches(db: SQLiteDatabase): JSONArray {
        val out = JSONArray()
        db.rawQuery(
            "SELECT search, MAX(creation_date) FROM search_history WHERE service_id = $YOUTUBE" +
                " GROUP BY search ORDER BY MAX(creation_date) DESC LIMIT $MAX_SEARCHES",
            null,
        ).use { c ->
            while (c.moveToNext()) c.str(0)?.let { out.put(it) }
        }
        return out
    }

    /** The watched videos, one entry per stream, newest first, with their last watch time, play
     *  count and saved position. */
    private fun history(db: SQLiteDatabase): JSONArray {
        val out = JSONArray()
        // GROUP BY s.uid merges all watches of one stream and sums their repeat counts. The LEFT
        // JOIN keeps streams that have no saved state, which leaves column 8 null.
        db.rawQuery(
            "SELECT s.url, s.title, s.uploader, s.uploader_url, s.duration, s.thumbnail_url," +
                " MAX(h.access_date), SUM(h.repeat_count), st.progress_time" +
                " FROM stream_history h" +
                " JOIN streams s ON s.uid = h.stream_id" +
                " LEFT JOIN stream_state st ON st.stream_id = s.uid" +
                " WHERE s.service_id = $YOUTUBE GROUP BY s.uid" +
                " ORDER BY MAX(h.access_date) DESC LIMIT $MAX_HISTORY",
            null,
        ).use { c ->
            while (c.moveToNext()) {
                // Rows whose URL yields no id are dropped after the LIMIT, so the result can be
                // shorter than MAX_HISTORY.
                val t = video(c) ?: continue
                out.put(
                    t.apply {
                        put("watchedAt", c.getLong(6))
                        // A summed count of 0 is written as 1, since the stream was watched at
                        // least once.
                        put("plays", maxOf(1L, c.getLong(7)))
                        // Only a position worth resuming.
                        if (!c.isNull(8) && c.getLong(8) > 0) put("position", c.getLong(8))
                    },
                )
            }
        }
        return out
    }

    /**
     * Returns 0 when the query yields no row.
     */
    private fun count(db: SQLiteDatabase, sql: String): Int =
        db.rawQuery(sql, null).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /** The column as a string, or null when it is null or blank. */
    private fun Cursor.str(index: Int): String? =
        if (isNull(index)) null else getString(index)?.takeIf { it.isNotBlank() }
}
