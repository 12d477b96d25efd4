/*
 * Static helpers for self-update: queuing a background check, checking the update URL and the
 * signed update manifest, checking a downloaded APK against its size and SHA-256, and opening it
 * in the system installer through a content URI. Checks queued with scheduleUpdateCheck share one
 * single-thread executor, so they run one after another. The signature covers the manifest's
 * apk_url, sha256 and size fields. toHex produces the lowercase hex that both isApkValid and
 * ApkDownloader compare with expected hashes, ignoring case.
 */
package ru.dorvara.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import fileprovider.RootPathStrategy;

public abstract class UpdateUtils {
    /**
     * The executor has one worker thread shared by every caller of scheduleUpdateCheck, so tasks
     * queued on it never run at the same time.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void scheduleUpdateCheck(Activity activity, boolean userInitiated) {
        // The timestamp is saved before the task is queued, so it records when a check was
        // requested, not when one finished or succeeded. apply writes the value asynchronously.
        activity.getSharedPreferences("dorvara_updates", Context.MODE_PRIVATE).edit().putLong("last_check", System.currentTimeMillis()).apply();
        executor.execute(new BackgroundTask(activity, userInitiated, 0));
    }

    public static boolean isApkValid(File file, String sha256, long size) {
        // The cheap checks come first: a missing path, a directory or a wrong length returns false
        // without reading the file.
        if (!file.isFile()) return false;
        if (file.length() != size) return false;
        try {
            InputStream fileInputStream = new FileInputStream(file);
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[32768];
                while (true) {
                    int read = fileInputStream.read(buffer);
                    if (read == -1) {
                        // At end of stream the digest is compared with the expected hash, ignoring
                        // case. Any I/O or digest exception is caught below and also returns
                        // false, so a read error looks the same as a bad file.
                        String hex = toHex(messageDigest.digest());
                        fileInputStream.close();
                        return hex.equalsIgnoreCase(sha256);
                    }
                    messageDigest.update(buffer, 0, read);
                }
            } catch (Throwable th) {
                try {
                    fileInputStream.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void openApkInstaller(Activity activity, File file) {
        // The content URI is built by hand from the FileProvider's configured roots for this
        // authority.
        RootPathStrategy pathStrategy = FileProvider.getPathStrategy(activity, "ru.dorvara.app.updates");
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException ignored) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        Map.Entry<String, File> bestRoot = null;
        // The root with the longest path that contains the file wins, so nested roots resolve to
        // the most specific one. For example, with roots /a and /a/b, the file /a/b/c.apk maps to
        // /a/b.
        for (Map.Entry<String, File> candidate : pathStrategy.roots.entrySet()) {
            String path = candidate.getValue().getPath();
            if (RootPathStrategy.isUnderRoot(canonicalPath, path)) {
                if (bestRoot == null || path.length() > bestRoot.getValue().getPath().length()) {
                    bestRoot = candidate;
                }
            }
        }
        if (bestRoot == null) {
            throw new IllegalArgumentException("Failed to find configured root that contains ".concat(canonicalPath));
        }
        String rootPath = bestRoot.getValue().getPath();
        // This strips the root prefix and its separator. Root /x/files with file
        // /x/files/updates/a.apk gives updates/a.apk. A root that ends in / already includes the
        // separator.
        String relativePath = rootPath.endsWith("/") ? canonicalPath.substring(rootPath.length()) : canonicalPath.substring(rootPath.length() + 1);
        Uri uri = new Uri.Builder().scheme("content").authority(pathStrategy.authority).encodedPath(Uri.encode(bestRoot.getKey()) + '/' + Uri.encode(relativePath, "/")).build();
        // The read grant lets the installer read the content URI.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /**
     * Reads the whole stream as UTF-8 and joins its lines with no separator, so "a\nb" comes back
     * as "ab". The reader is closed on both success and failure.
     */
    public static String readStreamText(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        try {
            String line = bufferedReader.readLine();
            while (line != null) {
                sb.append(line);
                line = bufferedReader.readLine();
            }
            bufferedReader.close();
            return sb.toString();
        } catch (Throwable th) {
            try {
                bufferedReader.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
    }

    /**
     * Each byte becomes two lowercase hex digits. b & 255 turns a negative byte such as -1 into
     * 255, so it prints as ff and not as a sign-extended value. A 32-byte SHA-256 digest gives 64
     * characters.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 255));
        }
        return sb.toString();
    }

    /**
     * Accepts only an https URL on one fixed host, both compared ignoring case. A missing scheme
     * or host parses as null and fails the check. Any rejection throws IllegalArgumentException.
     * The path and query are not looked at.
     */
    public static void validateUpdateUrl(String url) {
        Uri uri = Uri.parse(url);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || !"app-updates.example".equalsIgnoreCase(uri.getHost())) {
            throw new IllegalArgumentException("Invalid update URL");
        }
    }

    /**
     * Rebuilds the signed text from six manifest fields in a fixed order, joined by newlines with
     * none at the end. For example, fields 12, 1.2, URL, hash, 1048576 and notes give
     * "12\n1.2\nURL\nhash\n1048576\nnotes". A missing field throws JSONException, and any other
     * fields in the object are not covered by the signature.
     */
    public static void verifyManifestSignature(JSONObject jSONObject) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append(jSONObject.getInt("version_code"));
        sb.append("\n");
        sb.append(jSONObject.getString("version_name"));
        sb.append("\n");
        sb.append(jSONObject.getString("apk_url"));
        sb.append("\n");
        sb.append(jSONObject.getString("sha256"));
        sb.append("\n");
        sb.append(jSONObject.getLong("size"));
        sb.append("\n");
        sb.append(jSONObject.getString("changes"));
        String signedText = sb.toString();
        // An embedded RSA public key in X.509 form verifies the Base64 signature field as
        // SHA256withRSA over the UTF-8 bytes of the text. Field order and number formatting must
        // therefore match the signer's exactly.
        PublicKey generatePublic = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAtmRGZn6Cf+oCrsFoYtIXhhMlkgRcz+Dfm1ECd3QZjMvYtiLqlh7NBnVyYpGemy6erTM2yAhK6/zq1MsRGFK3kTJ7clU5UODm9M/eY53Eb+Lw+aUBRfM4wyeC7xb1NUwE9IGTZuSsPpo5VHRCfCEomp79d2pXzKTUa3uT5MMkirOAuFQMcJz0iN6tN9UAYEiFThCghidwSrRMJi1IfYjSrGjIQVeEE9wxbGmnBEqAiRlOOhsJYRfL4AUqIHN8j5oRqtnnrZawYhPz3lcZy9jIL3J0cFvcC3lCf8KIYa5jWgiSamWBbidee8st761g1M9xcmTw3JzZbWYqVKXEW295irj+leojrlyIXWlSmxr4sSdsBlO9OVmAHCt195n0jmRjRVhyPf6F2Mot04qea7rizj+8k1we2zBRUm5hbm+Ptfx2rl2rRR3R1Ue7LgumfMJMigAasn9WdTNsrEYgWF1G4VCL2o7ZUc4KaJ6GQZ0fsw9vd2UJzwlYtSBcc/qENNDrNVrOVT70GBEclcW6Rryw4Zo/uf4Gh630mcStyUWSDX5C+QQj+7nUYEjz+zNZ9di9spsVKj83PXHsGssin2hICcdXWBxDIrKWGLfLFH+oHMVp7YZCg3eCdjKNxECz2B8RR6SukYsN9+Zce6PQWoH4BCtP0R8YzzxNtRc6EkDFIYkCAwEAAQ==", 0)));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(generatePublic);
        signature.update(signedText.getBytes(StandardCharsets.UTF_8));
        // A false result throws SecurityException. A malformed key, signature value or field also
        // throws, so the method returns normally only for a verified signature.
        if (!signature.verify(Base64.decode(jSONObject.getString("signature"), 0))) {
            throw new SecurityException("Invalid update manifest signature");
        }
    }
}
