/*
 * Downloads an update APK, checks its byte count and SHA-256 against expected values, and hands
 * the verified file to the installer on the UI thread. Files go in an "updates" folder under the
 * app's external files directory and are named from the first 16 characters of the expected hash,
 * so each hash maps to one .tmp path and one .apk path. Bytes are streamed into the .tmp file
 * while being hashed, and only a file that passes both checks is renamed to .apk. run does network
 * and file I/O, so it must run off the UI thread. Every progress, install or failure notice is
 * posted with runOnUiThread, because the dialog must only be touched on that thread.
 */
package ru.dorvara.app;

import android.app.Activity;
import android.app.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public final class ApkDownloader implements Runnable {
    public final Activity activity;
    /**
     * The hash is compared case-insensitively with the lowercase hex from UpdateUtils.toHex. The
     * size must equal the exact byte count, and when it is 0 or less the progress shown stays at
     * 0.
     */
    public final String expectedSha256;
    public final long expectedSize;
    public final ProgressDialog dialog;
    public final String url;

    public ApkDownloader(Activity activity, String sha256, long size, ProgressDialog progressDialog, String url) {
        this.activity = activity;
        this.expectedSha256 = sha256;
        this.expectedSize = size;
        this.dialog = progressDialog;
        this.url = url;
    }

    @Override
    public final void run() {
        HttpURLConnection connection = null;
        File tempFile = null;
        try {
            File updatesDir = new File(activity.getExternalFilesDir(null), "updates");
            if (!updatesDir.exists()) {
                if (!updatesDir.mkdirs()) {
                    throw new IllegalStateException("mkdir");
                }
            }
            // Math.min keeps substring in range, so a hash shorter than 16 characters is used
            // whole in the file names.
            String prefix = expectedSha256.substring(0, Math.min(16, expectedSha256.length()));
            tempFile = new File(updatesDir, "DorvaRa-" + prefix + ".tmp");
            File apkFile = new File(updatesDir, "DorvaRa-" + prefix + ".apk");
            // An already downloaded APK with the expected size and hash is installed directly
            if (UpdateUtils.isApkValid(apkFile, expectedSha256, expectedSize)) {
                activity.runOnUiThread(new ApkInstallTask(dialog, activity, apkFile, 0));
                return;
            }
            // A leftover .tmp file is removed first. If it cannot be deleted, the attempt fails
            // instead of going on with it.
            if (tempFile.exists()) {
                if (!tempFile.delete()) {
                    throw new IllegalStateException("cleanup temporary");
                }
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The connection allows 15 s to connect and 60 s per read, and caching is off so a
            // fresh copy is fetched. Any status other than 200 throws into the catch block below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setUseCaches(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("download");
            }
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            long downloaded = 0;
            try (InputStream inputStream = connection.getInputStream()) {
                try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
                    int lastProgress = -1;
                    byte[] buffer = new byte[32768];
                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        fileOutputStream.write(buffer, 0, read);
                        messageDigest.update(buffer, 0, read);
                        downloaded += read;
                        // For example, with expectedSize 20,000,000 and 5,000,000 bytes read,
                        // progress is 25. The min caps it at 100 if more bytes arrive than
                        // expected.
                        int progress = expectedSize > 0 ? (int) Math.min(100L, (downloaded * 100) / expectedSize) : 0;
                        // A UI update is posted only when the percentage changes, not once per 32
                        // KB buffer. Starting from -1 makes the first value always post.
                        if (progress != lastProgress) {
                            activity.runOnUiThread(new DownloadProgressTask(dialog, progress));
                            lastProgress = progress;
                        }
                    }
                    // sync forces the written bytes to storage before the stream closes, so the
                    // file renamed below is complete on disk.
                    fileOutputStream.getFD().sync();
                }
            }
            // Both checks are needed, because a correct size says nothing about altered content.
            // On a mismatch the throw sends control to the catch block, which deletes the .tmp
            // file.
            if (downloaded != expectedSize || !UpdateUtils.toHex(messageDigest.digest()).equalsIgnoreCase(expectedSha256)) {
                throw new SecurityException("Update checksum mismatch");
            }
            // Any .apk already at this path was rejected by isApkValid above. It is removed so
            // that renameTo can take its place.
            if (apkFile.exists() && !apkFile.delete()) {
                throw new IllegalStateException("cleanup");
            }
            if (!tempFile.renameTo(apkFile)) {
                throw new IllegalStateException("rename");
            }
            // Action 1 marks a fresh download, while 0 marks the cached path above.
            activity.runOnUiThread(new ApkInstallTask(dialog, activity, apkFile, 1));
        } catch (Exception e) {
            if (tempFile != null) {
                tempFile.delete();
            }
            activity.runOnUiThread(new TaskRunnable(dialog, 1, activity));
        } finally {
            // This runs after success, after failure and after the cached-APK return. In that last
            // case the connection was never opened and is still null.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
