/*
 * Stand-in for the AndroidX file provider: a ContentProvider serving, read-only, the files under
 * the roots named in its "android.support.FILE_PROVIDER_PATHS" xml meta-data.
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
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import fileprovider.RootPathStrategy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileProvider extends ContentProvider {
    private static final String PATHS_META_DATA = "android.support.FILE_PROVIDER_PATHS";

    private static final HashMap<String, RootPathStrategy> cache = new HashMap<>();
    // The application the cached roots were built for; another one (a new run) starts afresh.
    private static Context cacheOwner;

    /** The roots of the provider with this authority, read once from its paths meta-data. */
    public static RootPathStrategy getPathStrategy(Context context, String authority) {
        synchronized (cache) {
            Context owner = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            // Clearing the cache for a new application is particular to this stub; the AndroidX
            // cache is keyed by authority alone.
            if (owner != cacheOwner) {
                cache.clear();
                cacheOwner = owner;
            }
            RootPathStrategy strategy = cache.get(authority);
            if (strategy == null) {
                try {
                    strategy = readRoots(context, authority);
                } catch (IOException | XmlPullParserException e) {
                    throw new IllegalArgumentException("Cannot read " + PATHS_META_DATA + " of " + authority, e);
                }
                cache.put(authority, strategy);
            }
            return strategy;
        }
    }

    private static RootPathStrategy readRoots(Context context, String authority)
            throws IOException, XmlPullParserException {
        PackageManager packageManager = context.getPackageManager();
        ProviderInfo info = packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("No provider with authority " + authority);
        }
        XmlResourceParser parser = info.loadXmlMetaData(packageManager, PATHS_META_DATA);
        if (parser == null) {
            throw new IllegalArgumentException("Provider " + authority + " has no " + PATHS_META_DATA + " meta-data");
        }
        RootPathStrategy strategy = new RootPathStrategy(authority);
        try {
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                File base;
                // Tags such as external-cache-path and external-media-path, which the AndroidX
                // provider accepts, fall to the default here and are skipped.
                switch (parser.getName()) {
                    case "files-path":
                        base = context.getFilesDir();
                        break;
                    case "cache-path":
                        base = context.getCacheDir();
                        break;
                    case "external-path":
                        base = Environment.getExternalStorageDirectory();
                        break;
                    case "external-files-path":
                        // null while external storage is unavailable: the element is skipped
                        base = context.getExternalFilesDir(null);
                        break;
                    default:
                        // the <paths> element itself
                        base = null;
                        break;
                }
                if (base == null) {
                    continue;
                }
                String name = parser.getAttributeValue(null, "name");
                String path = parser.getAttributeValue(null, "path");
                if (name == null || name.isEmpty()) {
                    throw new IllegalArgumentException("A path element of " + authority + " has no name");
                }
                File root = path == null ? base : new File(base, path);
                strategy.roots.put(name, root.getCanonicalFile());
            }
        } finally {
            parser.close();
        }
        return strategy;
    }

    /**
     * Unlike the AndroidX FileProvider, attachInfo is not overridden, so an exported provider or
     * one without grantUriPermissions is not rejected here.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    private File fileFor(Uri uri) {
        return getPathStrategy(getContext(), uri.getAuthority()).getFileForUri(uri);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode r; the AndroidX provider also opens files for writing in modes such as w, wa,
        // rw and rwt.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Files are served read-only, not in mode " + mode);
        }
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileFor(uri);
        String[] asked = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String column : asked) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns.add(column);
                values.add(file.getName());
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns.add(column);
                values.add(file.length());
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]), 1);
        cursor.addRow(values.toArray());
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Only .apk gets its own type; the AndroidX provider looks up any extension in MimeTypeMap
        // before this octet-stream fallback.
        String name = uri.getLastPathSegment();
        if (name != null && name.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No updates");
    }

    /**
     * The AndroidX provider deletes the file here and returns 1 or 0; this stub refuses.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No deletes");
    }
}
