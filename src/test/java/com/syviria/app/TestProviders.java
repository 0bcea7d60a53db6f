/*
 * Content providers the tests register in place of the system's: a MediaStore that keeps its rows
 * in memory and their bytes in files, and a documents provider serving the earlier app's
 * documents (query, open, and DocumentsContract's delete call).
 */
package com.syviria.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

final class TestProviders {
    private TestProviders() {}

    /** MediaStore: each row is a file under the app's external files, DATA is its path. */
    public static final class Media extends ContentProvider {
        /**
         * Rows by id in insertion order, so query lists matches in the order they were inserted.
         */
        final Map<Long, ContentValues> rows = new LinkedHashMap<>();
        /**
         * Only grows, so an id freed by delete is never reused.
         */
        private long next = 1;

        @Override public boolean onCreate() { return true; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            // Java string concatenation turns a missing RELATIVE_PATH into the folder media/null.
            File dir = new File(getContext().getExternalFilesDir(null), "media/" + values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            dir.mkdirs();
            // DATA is always derived from the folder and DISPLAY_NAME and overwrites any DATA
            // passed in, so two inserts with the same folder and name share one file.
            row.put(MediaStore.MediaColumns.DATA, new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
            rows.put(next, row);
            return ContentUris.withAppendedId(uri, next++);
        }

        private ContentValues row(Uri uri) {
            return rows.get(ContentUris.parseId(uri));
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (Map.Entry<Long, ContentValues> e : rows.entrySet()) {
                String data = e.getValue().getAsString(MediaStore.MediaColumns.DATA);
                // Without a selection, rows match by the URI's id. With any selection, its text is
                // ignored and args[0] is compared with DATA, so the file path must be the first
                // argument.
                boolean hit = selection == null ? ContentUris.parseId(uri) == e.getKey() : data.equals(args[0]);
                if (!hit) continue;
                Object[] out = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // _ID comes from the map key, as rows do not store it; other columns that were
                    // never set are null.
                    out[i] = projection[i].equals(MediaStore.MediaColumns._ID) ? e.getKey() : e.getValue().get(projection[i]);
                }
                c.addRow(out);
            }
            return c;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            ContentValues row = row(uri);
            if (row == null) throw new FileNotFoundException(uri.toString());
            // The mode string sets the open flags; for example w means write-only, create and
            // truncate, which is how the file named in DATA first appears on disk.
            return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            ContentValues row = row(uri);
            if (row == null) return 0;
            // putAll merges and keeps the columns the update does not name. DATA is derived only
            // in insert, so a new DISPLAY_NAME moves neither DATA nor the file.
            row.putAll(values);
            return 1;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            ContentValues row = rows.remove(ContentUris.parseId(uri));
            if (row == null) return 0;
            // The result of the file delete is ignored; a removed row counts as 1 either way.
            new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
            return 1;
        }

        @Override public String getType(Uri uri) {
            ContentValues row = row(uri);
            // The MIME type is whatever MIME_TYPE the insert or a later update stored, or null
            // when none was given.
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
    }

    /** The earlier app's documents: content://legacy.docs/document/NAME is the file NAME in docs/. */
    public static final class Docs extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        private File file(Uri uri) {
            return new File(new File(getContext().getFilesDir(), "docs"), uri.getLastPathSegment());
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            File f = file(uri);
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // A missing file gives an empty cursor, not null. The projection is ignored, and both
            // columns are always returned.
            if (f.exists()) c.addRow(new Object[] {f.getName(), f.length()});
            return c;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The requested mode is ignored; documents are always opened read-only.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            // method and arg are ignored, so every call deletes the document named in EXTRA_URI. A
            // delete that fails, as it does for a missing file, throws.
            if (!file(uri).delete()) throw new IllegalStateException("no such document");
            return new Bundle();
        }

        /**
         * Every URI reports video/mp4, whether or not its file exists.
         */
        @Override public String getType(Uri uri) { return "video/mp4"; }

        /**
         * Insert, update and delete do nothing here; documents are removed only through call.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }
}
