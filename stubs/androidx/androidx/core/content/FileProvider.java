/*
 * Stand-in for androidx.core's FileProvider: a content provider that serves the files under the
 * roots its FILE_PROVIDER_PATHS meta-data names (files-path, cache-path, external-files-path,
 * root-path), as content://authority/root-name/relative-path.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {
    private static final String META = "android.support.FILE_PROVIDER_PATHS";
    private String authority;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Unlike androidx, this makes no check that the provider is unexported and grants URI
        // permissions, where the real one throws SecurityException.
        super.attachInfo(context, info);
        authority = info.authority.split(";")[0];
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = canonical(file);
        Map.Entry<String, File> best = null;
        for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
            String r = canonical(root.getValue());
            if ((path.equals(r) || path.startsWith(r.endsWith("/") ? r : r + "/"))
                    && (best == null || r.length() > canonical(best.getValue()).length())) {
                best = root;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        }
        String r = canonical(best.getValue());
        String rest = path.substring(Math.min(path.length(), r.endsWith("/") ? r.length() : r.length() + 1));
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(best.getKey()) + "/" + Uri.encode(rest, "/")).build();
    }

    private static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
    }

    private static Map<String, File> roots(Context context, String authority) {
        Map<String, File> roots = new LinkedHashMap<>();
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        try (XmlResourceParser xml = info.loadXmlMetaData(pm, META)) {
            if (xml == null) throw new IllegalArgumentException("Missing " + META + " meta-data");
            int type;
            while ((type = xml.next()) != XmlResourceParser.END_DOCUMENT) {
                if (type != XmlResourceParser.START_TAG) continue;
                String tag = xml.getName();
                String name = xml.getAttributeValue(null, "name");
                String sub = xml.getAttributeValue(null, "path");
                File base = null;
                // Only these four tags are read. androidx also accepts external-path,
                // external-cache-path and external-media-path, which this stub skips.
                if ("files-path".equals(tag)) base = context.getFilesDir();
                else if ("cache-path".equals(tag)) base = context.getCacheDir();
                else if ("external-files-path".equals(tag)) base = context.getExternalFilesDir(null);
                else if ("root-path".equals(tag)) base = new File("/");
                if (base != null && name != null) roots.put(name, sub == null ? base : new File(base, sub));
            }
        } catch (org.xmlpull.v1.XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Failed to parse " + META, e);
        }
        return roots;
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        String encoded = uri.getEncodedPath();
        int split = encoded.indexOf('/', 1);
        String name = Uri.decode(encoded.substring(1, split));
        // The meta-data is parsed again on every call, where androidx caches the roots per
        // authority.
        File root = roots(getContext(), authority).get(name);
        // Unknown roots and escaped paths raise FileNotFoundException here, so query returns null
        // and delete returns 0. androidx throws IllegalArgumentException and SecurityException
        // instead.
        if (root == null) throw new FileNotFoundException("Unable to find configured root for " + uri);
        File file = new File(root, Uri.decode(encoded.substring(split + 1)));
        try {
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                throw new FileNotFoundException("Resolved path jumped beyond configured root");
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return file;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        String[] cols = projection != null ? projection
                : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(cols, 1);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            // Columns other than these two stay in the cursor as null, whereas androidx drops them
            // from the result.
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot >= 0) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            if (mime != null) return mime;
        }
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        try {
            return fileFor(uri).delete() ? 1 : 0;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }
}
