/*
 * Publishes a finished download into a public media folder chosen by its extension. On API 29+ it
 * inserts a pending MediaStore row, trying each name on each volume, then streams the bytes and
 * clears the pending flag. Below API 29 it moves the file on shared storage and asks the media
 * scanner to index it. Every path returns a string path: the new location on success, the
 * untouched original on any failure. The storageQuestion latch links storageAsked, storageAnswered
 * and publishShared so a background publish can wait for a permission answer.
 */
package com.syviria.app

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.util.Log

import java.io.File
import java.util.concurrent.TimeUnit

import androidx.core.content.ContextCompat

/**
 * Moves finished downloads into the public media folders (Movies, Music or Pictures,
 * each under SSVID).
 *
 * - API 29+: inserted through MediaStore.
 * - Below API 29: moved on shared storage, once the storage write permission is granted.
 */
object MediaSaver {

    private const val SUBDIR = "SSVID"

    /**
     * Any extension outside both sets counts as video, so kindOf picks the Movies folder and
     * mimeOf falls back to video/mp4.
     */
    private val audioExt = setOf("mp3", "m4a", "opus", "aac", "wav", "flac", "ogg")
    private val imageExt = setOf("gif", "jpg", "jpeg", "png", "webp")

    /** Bounds the UTF-8 bytes of the base name, not its characters. */
    private const val MAX_FILENAME_BYTES = 200

    enum class Kind { VIDEO, AUDIO, IMAGE }

    private fun kindOf(file: File): Kind {
        // Case-insensitive, so "SONG.MP3" counts as audio.
        val ext = file.extension.lowercase()
        return when {
            ext in audioExt -> Kind.AUDIO
            ext in imageExt -> Kind.IMAGE
            else -> Kind.VIDEO
        }
    }

    private fun collectionOf(kind: Kind, volume: String): Uri = when (kind) {
        Kind.AUDIO -> MediaStore.Audio.Media.getContentUri(volume)
        Kind.IMAGE -> MediaStore.Images.Media.getContentUri(volume)
        Kind.VIDEO -> MediaStore.Video.Media.getContentUri(volume)
    }

    /**
     * Move [file] into the public Movies, Music or Pictures SSVID folder and return
     * its new path. The caller's file reference is no longer valid afterwards.
     * Best-effort: on failure the original file's path is returned.
     */
    fun publish(ctx: Context, file: File): String {
        if (Build.VERSION.SDK_INT < 29) return publishShared(ctx, file)

        val kind = kindOf(file)
        val dir = when (kind) {
            Kind.AUDIO -> Environment.DIRECTORY_MUSIC
            Kind.IMAGE -> Environment.DIRECTORY_PICTURES
            Kind.VIDEO -> Environment.DIRECTORY_MOVIES
        }
        val relativePath = "$dir/$SUBDIR"
        val resolver = ctx.contentResolver
        // The original name first, then its sanitized form.
        val names = listOf(file.name, plainName(file.name)).distinct()
        // The primary volume is tried before the general external volume for each name.
        val volumes = listOf(MediaStore.VOLUME_EXTERNAL_PRIMARY, MediaStore.VOLUME_EXTERNAL)
        var uri: Uri? = null
        for (name in names) {
            for (volume in volumes) {
                try {
                    uri = resolver.insert(collectionOf(kind, volume), publishValues(file, relativePath, name))
                } catch (e: IllegalArgumentException) {
                    // MediaStore refused this name on this volume - try the next volume, then the next name.
                    Log.w("MediaSaver", "MediaStore refused a name on $volume ($e)")
                } catch (e: SecurityException) {
                    Log.w("MediaSaver", "MediaStore refused a name on $volume ($e)")
                }
                // The first non-null insert ends both loops; a null result just moves on to the
                // next volume.
                if (uri != null) break
            }
            if (uri != null) break
        }
        // If every name and volume pair fails, the download stays where it is.
        val target = uri ?: return file.absolutePath
        try {
            // The row was inserted with is_pending set to 1, so the bytes are copied in before
            // anyone can see the entry.
            resolver.openOutputStream(target)!!.use { out ->
                file.inputStream().use { input -> input.copyTo(out) }
            }
            // is_pending holds the row back until the write is complete; clearing it publishes the file.
            resolver.update(target, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            // The source is deleted only once the new row's DATA path resolves; otherwise both
            // copies remain and the original path is returned.
            return pathOf(ctx, target)?.let { moved -> file.delete(); moved } ?: file.absolutePath
        } catch (e: Exception) {
            // Any failure during the copy or update removes the half-written row, leaving the
            // source file as it was.
            resolver.delete(target, null, null)
            return file.absolutePath
        }
    }

    /** Pre-scoped-storage path: a visible folder on shared storage. */
    private fun publishShared(ctx: Context, file: File): String {
        // Without permission, the method waits only if another caller has opened a question
        // through storageAsked.
        if (!isStorageGranted(ctx)) {
            val asked = storageQuestion ?: return file.absolutePath
            // A storage permission question is open: wait for the answer, but never on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) return file.absolutePath
            // On a two-minute timeout this latch is released and cleared, but only if it is still
            // the current one, so later callers do not wait on it again.
            if (!asked.await(2, TimeUnit.MINUTES)) storageAnswered(asked)
            // The permission is checked again after the wait, and a denial leaves the file in
            // place.
            if (!isStorageGranted(ctx)) return file.absolutePath
        }
        val dir = when (kindOf(file)) {
            Kind.AUDIO -> Environment.DIRECTORY_MUSIC
            Kind.IMAGE -> Environment.DIRECTORY_PICTURES
            Kind.VIDEO -> Environment.DIRECTORY_MOVIES
        }
        val dest = File(Environment.getExternalStoragePublicDirectory(dir), SUBDIR)
        if (!dest.isDirectory && !dest.mkdirs()) return file.absolutePath
        var target = File(dest, file.name)
        var n = 1
        while (target.exists()) {
            // Name collisions get a counter: if "clip.mp4" is taken, "clip (1).mp4" is tried, then
            // "clip (2).mp4".
            target = File(dest, "${file.nameWithoutExtension} ($n).${file.extension}")
            n++
        }
        try {
            // renameTo can fail across file systems, so the fallback copies the file and then
            // deletes the source.
            if (!file.renameTo(target)) {
                file.copyTo(target)
                file.delete()
            }
            // Ask the scanner to index it, otherwise it stays invisible to galleries.
            MediaScannerConnection.scanFile(ctx, arrayOf(target.absolutePath), arrayOf(mimeOf(target)), null)
            return target.absolutePath
        } catch (e: Exception) {
            // The target is removed only while the source still exists, so a finished move never
            // loses its only copy.
            if (file.exists()) target.delete()
            return file.absolutePath
        }
    }

    /**
     * IS_PENDING 1 keeps the row hidden until publish clears it after the copy.
     */
    private fun publishValues(file: File, relativePath: String, displayName: String) = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
        put(MediaStore.MediaColumns.MIME_TYPE, mimeOf(file))
        put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }

    /**
     * Checks the storage write permission, comparing the result with PERMISSION_GRANTED.
     */
    private fun isStorageGranted(ctx: Context) =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    /** The MediaStore uri for [path] on API 29+, or null when it is not indexed. */
    fun uriOf(ctx: Context, path: String): Uri? {
        // Below API 29 nothing is indexed here, so the result is null and delete falls through to
        // the file system.
        if (Build.VERSION.SDK_INT < 29) return null
        val collection = collectionOf(kindOf(File(path)), MediaStore.VOLUME_EXTERNAL)
        // Matches the DATA column exactly, so the path must be the absolute path MediaStore
        // stores, as pathOf returns it from publish.
        return ctx.contentResolver.query(
            collection, arrayOf(MediaStore.MediaColumns._ID),
            "${MediaStore.MediaColumns.DATA} = ?", arrayOf(path), null,
        )?.use { c ->
            if (c.moveToFirst()) ContentUris.withAppendedId(collection, c.getLong(0)) else null
        }
    }

    /** The real on-disk path of a MediaStore [uri], or null when it cannot be resolved. */
    private fun pathOf(ctx: Context, uri: Uri): String? =
        @Suppress("DEPRECATION")
        ctx.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }

    /** MIME type by extension, falling back to audio/<ext> for audio and video/mp4 otherwise. */
    fun mimeOf(file: File): String {
        val ext = file.extension.lowercase()
        // An audio extension the map does not know yields "audio/<ext>"; any other unknown
        // extension yields video/mp4.
        return android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            ?: if (ext in audioExt) "audio/$ext" else "video/mp4"
    }

    /**
     * The file's display name for exported copies. A pure filename sanitizer: the title's
     * dots, underscores and spacing are kept, only separators and control characters that
     * file systems reject are replaced.
     */
    internal fun plainName(name: String): String {
        // Split off the extension (a tail of at most six characters from the last dot).
        val dot = name.lastIndexOf('.')
        // For "clip.final.mp4" the dot is at index 10 and the length is 14, so 4 ≤ 6 and ext is
        // ".mp4". For "my.movie title" the tail is 12 characters long, so there is no extension. A
        // leading dot (".hidden") is never treated as one.
        val ext = if (dot > 0 && name.length - dot <= 6) name.substring(dot) else ""
        val base = name.removeSuffix(ext)
        // Only unsafe or control characters are replaced - dots, underscores and
        // spacing from the title all stay.
        var safe = base.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f\\u007f＼／：＊？＂＜＞｜]"), "_")
        // Collapse runs of whitespace into a single space.
        safe = safe.replace(Regex("\\s+"), " ")
        // Trim the ends only: interior dots/underscores are part of the title ("a.b._c").
        safe = safe.trim(' ', '.', '_')
        // Byte-aware cap: drop trailing characters until the UTF-8 length fits.
        while (safe.toByteArray(Charsets.UTF_8).size > MAX_FILENAME_BYTES) safe = safe.dropLast(1)
        // The extension stays intact.
        return (safe.ifEmpty { "download" }) + ext
    }

    /** Open while the storage permission question is pending; released by [storageAnswered]. */
    @Volatile
    private var storageQuestion: java.util.concurrent.CountDownLatch? = null

    @Synchronized
    fun storageAsked() {
        // The latch is created only when none is open, so repeated asks share one question.
        if (storageQuestion == null) storageQuestion = java.util.concurrent.CountDownLatch(1)
    }

    @Synchronized
    fun storageAnswered(latch: java.util.concurrent.CountDownLatch? = null) {
        // Called with no argument, it answers whatever question is open and wakes every waiter.
        val current = storageQuestion ?: return
        // A timed-out waiter only releases the latch it waited on, not a newer one.
        if (latch != null && latch !== current) return
        current.countDown()
        // Clearing the latch lets the next storageAsked open a fresh one.
        storageQuestion = null
    }

    /** Remove the exported file no matter where it ended up; true once it is gone. */
    fun delete(ctx: Context, path: String): Boolean {
        // The MediaStore row is deleted first so the index entry goes with the file; a delete that
        // removes no rows falls back to the file itself.
        uriOf(ctx, path)?.let { uri ->
            if (ctx.contentResolver.delete(uri, null, null) > 0) return true
        }
        val file = File(path)
        // A file that is already gone counts as deleted.
        return !file.exists() || file.delete()
    }
}
