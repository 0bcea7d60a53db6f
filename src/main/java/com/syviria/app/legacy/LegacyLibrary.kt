/*
 * Lists the finished video and audio downloads recorded in another app's database that sits in
 * this app's database directory, and checks, names, times and deletes the files they point to.
 * read opens that database read-only and walks its rows oldest first. describe resolves each
 * stored path through either a content query (nameAndSize) or the file system. seconds adds each
 * file's duration. Nothing is cached, so every call queries the database and the files again.
 */
package com.syviria.app.legacy

import android.content.Context
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.util.Log
import java.io.File

/**
 * Reads the list of finished downloads that an earlier app left in its own database, and
 * reaches, describes and deletes the files it names.
 */
object LegacyLibrary {
    private const val TAG = "Save4kLegacy"
    private const val DB = "downloads.db"

    /** A file from the earlier app's download list, as it can be reached now. */
    class There(val address: String, val name: String, val bytes: Long)

    /**
     * Only checks that the database file exists; read still copes with a file that cannot be
     * opened.
     */
    fun present(context: Context): Boolean = context.getDatabasePath(DB).exists()

    /**
     * The video and audio files the earlier app finished downloading that can still be reached,
     * oldest first, one map per file. Empty when that app's database is missing or cannot be read.
     */
    fun read(context: Context): List<Map<String, Any?>> {
        if (!present(context)) return emptyList()
        val out = ArrayList<Map<String, Any?>>()
        /**
         * Counts rows of kind "v" or "a" before their paths are checked, so the log line can
         * report more listed than reachable.
         */
        var kept = 0
        try {
            SQLiteDatabase.openDatabase(
                context.getDatabasePath(DB).path, null, SQLiteDatabase.OPEN_READONLY,
                object : DatabaseErrorHandler {
                    // An empty handler replaces the default one, which deletes a corrupt database
                    // file, so a damaged file is left in place.
                    override fun onCorruption(db: SQLiteDatabase?) {}
                },
            ).use { db ->
                val cur = db.rawQuery(
                    "SELECT path, url, bytes_downloaded, timestamp, kind FROM finished_missions ORDER BY timestamp",
                    null,
                )
                cur.use {
                    while (it.moveToNext()) {
                        val kind = it.getString(4) ?: ""
                        // Rows of any other kind, including a null kind read as "", are skipped
                        // and not counted.
                        if (kind != "v" && kind != "a") continue
                        kept++
                        val path = it.getString(0) ?: continue
                        val there = describe(context, path) ?: continue // gone, nothing left to reach
                        out.add(mapOf(
                            "address" to there.address,
                            "name" to there.name,
                            "url" to (it.getString(1) ?: ""),
                            "bytes" to if (there.bytes > 0) there.bytes else it.getLong(2),
                            "at" to it.getLong(3),
                            "audio" to (kind == "a"),
                            "seconds" to seconds(context, there.address),
                        ))
                    }
                }
            }
            Log.d(TAG, "earlier app's downloads: ${kept} listed, ${out.size} still within reach")
            return out
        } catch (e: SQLiteException) {
            Log.w(TAG, "the earlier app's list could not be read ($e)")
            return emptyList()
        }
    }

    /**
     * The file at [address], given either as a content URI or as a file URI. Null when it
     * cannot be read or has another scheme.
     */
    private fun describe(context: Context, address: String): There? {
        val uri = Uri.parse(address)
        // A file URI comes back as its absolute path rather than the URI, so seconds later treats
        // it as a plain path.
        return when (uri.scheme) {
            "content" -> nameAndSize(context, uri)?.let { There(address, it.first, it.second) }
            "file" -> uri.path?.let { p ->
                File(p).takeIf { it.canRead() }?.let { There(it.absolutePath, it.name, it.length()) }
            }
            else -> null
        }
    }

    /** Whether [address] is a content URI rather than a file path. */
    fun isDocument(address: String): Boolean = address.startsWith("content://")

    /** The URI of [address] when its name and size can still be queried, else null. */
    fun reachable(context: Context, address: String): Uri? {
        val uri = Uri.parse(address)
        // Reachability means the name and size query returns a row with a non-null name.
        return if (nameAndSize(context, uri) != null) uri else null
    }

    /**
     * Deletes the document at [address]. False when access is denied; on any other failure,
     * true only if the document can no longer be found.
     */
    fun delete(context: Context, address: String): Boolean {
        val uri = Uri.parse(address)
        return try {
            // Returns the provider's own boolean when no exception is thrown.
            DocumentsContract.deleteDocument(context.contentResolver, uri)
        } catch (e: SecurityException) {
            // Denied access reports failure without checking whether the document still exists.
            false
        } catch (e: Exception) {
            // Counts as deleted when the document is already gone.
            nameAndSize(context, uri) == null
        }
    }

    /**
     * Null when the query fails, returns no cursor, has no row or has a null name; a null size
     * becomes 0.
     */
    private fun nameAndSize(context: Context, uri: Uri): Pair<String, Long>? = try {
        context.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null,
        )?.use {
            if (!it.moveToFirst()) null
            else it.getString(0)?.let { name -> name to (if (it.isNull(1)) 0L else it.getLong(1)) }
        }
    } catch (e: Exception) {
        // A URI that cannot be queried counts as unreachable.
        null
    }

    /** The duration of [address] in whole seconds, when the file can be opened for that. */
    private fun seconds(context: Context, address: String): Int? {
        val mmr = MediaMetadataRetriever()
        return try {
            if (address.startsWith("content://")) mmr.setDataSource(context, Uri.parse(address))
            else mmr.setDataSource(address)
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()?.let { (it / 1000).toInt() }
        } catch (e: Exception) {
            null
        } finally {
            // Errors from release are swallowed so they cannot replace the result or the null from
            // the catch.
            try { mmr.release() } catch (_: Throwable) { }
        }
    }
}
