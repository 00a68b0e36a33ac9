/*
 * Stand-in for the support library's FileProvider: a ContentProvider that shares files under the
 * roots named in its <meta-data android:name="android.support.FILE_PROVIDER_PATHS"> xml.
 * getUriForFile turns a file under one of those roots into content://<authority>/<name>/<path>,
 * and openFile serves the file such a uri names. Only <external-path> roots (relative to the
 * external storage directory) are read, the one kind res/xml/provider_paths.xml uses.
 */
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileProvider extends ContentProvider {

    private static final String META_DATA_PATHS = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = canonicalPath(file);
        // The first matching root in HashMap order wins here. The support library picks the
        // longest matching root when roots nest.
        for (Map.Entry<String, File> root : readRoots(context, authority).entrySet()) {
            String rootPath = root.getValue().getPath();
            if (path.startsWith(rootPath + "/")) {
                return new Uri.Builder().scheme("content").authority(authority)
                        .appendPath(root.getKey())
                        .appendEncodedPath(Uri.encode(path.substring(rootPath.length() + 1), "/"))
                        .build();
            }
        }
        throw new IllegalArgumentException("No configured root holds " + path);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        File root = segments.isEmpty() ? null
                : readRoots(getContext(), uri.getAuthority()).get(segments.get(0));
        if (root == null) {
            throw new FileNotFoundException("No configured root for " + uri);
        }
        String rootPath = root.getPath();
        String relative = TextUtils.join("/", segments.subList(1, segments.size()));
        String path = canonicalPath(new File(root, relative));
        if (!path.startsWith(rootPath + "/")) {
            throw new SecurityException("Outside its root: " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Reads the root names and directories from the xml that the provider's meta-data names.
     */
    private static Map<String, File> readRoots(Context context, String authority) {
        ProviderInfo info = context.getPackageManager()
                .resolveContentProvider(authority, PackageManager.GET_META_DATA);
        int pathsXml = info == null || info.metaData == null
                ? 0 : info.metaData.getInt(META_DATA_PATHS);
        if (pathsXml == 0) {
            throw new IllegalArgumentException("No provider paths for authority " + authority);
        }
        Map<String, File> roots = new HashMap<>();
        XmlResourceParser parser = context.getResources().getXml(pathsXml);
        try {
            int type;
            while ((type = parser.next()) != XmlResourceParser.END_DOCUMENT) {
                // Only external-path is read. The support library also reads root-path,
                // files-path, cache-path and the external files, cache and media paths.
                if (type == XmlResourceParser.START_TAG
                        && "external-path".equals(parser.getName())) {
                    String path = parser.getAttributeValue(null, "path");
                    File dir = new File(Environment.getExternalStorageDirectory(),
                            path == null ? "" : path);
                    roots.put(parser.getAttributeValue(null, "name"),
                            new File(canonicalPath(dir)));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable provider paths for " + authority, e);
        } finally {
            parser.close();
        }
        return roots;
    }

    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("No canonical path for " + file, e);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Returns no cursor. The support library answers with the file's display name and size.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null. The support library derives a MIME type from the file extension, or falls
        // back to application/octet-stream.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("This provider only serves files");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Throws here, whereas the support library deletes the named file and returns 1 or 0.
        throw new UnsupportedOperationException("This provider only serves files");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("This provider only serves files");
    }
}
