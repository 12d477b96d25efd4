/*
 * Stand-in for the AndroidX file provider's path strategy: named root directories under one
 * authority; a content URI path is the encoded root name, '/', then the path under that root.
 */
package fileprovider;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public final class RootPathStrategy {
    public final String authority;
    /** Root name to canonical root directory. */
    public final HashMap<String, File> roots = new HashMap<>();

    public RootPathStrategy(String authority) {
        this.authority = authority;
    }

    /** Whether path lies inside the directory root (both canonical paths). */
    public static boolean isUnderRoot(String path, String root) {
        return path.startsWith(root.endsWith("/") ? root : root + "/");
    }

    /** Resolves a content URI back to the file it names; refuses paths that leave their root. */
    public File getFileForUri(Uri uri) {
        String path = uri.getEncodedPath();
        if (path == null) {
            throw new IllegalArgumentException("No path in " + uri);
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        int slash = path.indexOf('/');
        if (slash < 0) {
            throw new IllegalArgumentException("No file under a root in " + uri);
        }
        File root = roots.get(Uri.decode(path.substring(0, slash)));
        if (root == null) {
            throw new IllegalArgumentException("Unknown root in " + uri);
        }
        File file;
        try {
            file = new File(root, Uri.decode(path.substring(slash + 1))).getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot resolve " + uri, e);
        }
        if (!isUnderRoot(file.getPath(), root.getPath())) {
            throw new SecurityException("Resolved path leaves its root: " + uri);
        }
        return file;
    }
}
