/*
 * Tests the in-app update flow against a local HTTP server that serves 100 000 random bytes as the
 * APK. Each test logs in first, then the update offer dialog is posted directly. Tapping its
 * positive button shows a ProgressDialog while UpdateUtils.executor downloads, and update() steps
 * the main looper one task at a time to record progress. The checks cover a failed check, version
 * comparison, SHA-256 and size checks, the file name, the FileProvider install intent, reuse of an
 * already downloaded file, and cleanup after a bad download.
 */
package ru.dorvara.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    MainActivity activity;
    HttpServer http;
    /**
     * Count of requests to the APK endpoint; a second update that reuses the file leaves it at 1.
     */
    int hits;
    byte[] apk = new byte[100000];
    String sha, url;

    @Before
    public void setUp() throws Exception {
        Host.serve();
        activity = Host.login();
        // Fixed seed, so the same bytes and hash come out on every run.
        new Random(9).nextBytes(apk);
        // Lowercase hex SHA-256 of the bytes; its first 16 characters appear in the saved file's
        // name.
        sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        // Port 0 picks a free port; a backlog of 0 asks for the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/app.apk", x -> {
            hits++;
            // Content length equals the array length, 100 000, which is also the size the dialog
            // is told to expect.
            x.sendResponseHeaders(200, apk.length);
            x.getResponseBody().write(apk);
            x.close();
        });
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/app.apk";
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    /**
     * Waits for queued update work to finish, then runs whatever it posted to the main thread.
     */
    void settle() throws Exception {
        UpdateUtils.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void offer(int code, String apkUrl, String hash, long size, boolean user) {
        // The last flag marks a check the user started, which is what makes "Установлена последняя
        // версия" appear as a toast.
        activity.runOnUiThread(new UpdateAvailableDialog(activity, code, "0.3.26", "Новое", apkUrl, hash, size, user));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Taps "Обновить" and returns the progress shown on the dialog, step by step.
    List<Integer> update(String apkUrl, String hash, long size) throws Exception {
        offer(29, apkUrl, hash, size, false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs one task only, so the ProgressDialog is on screen before the download's progress
        // updates are processed.
        shadowOf(Looper.getMainLooper()).runOneTask();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // After this, the finished download's progress updates sit on the looper, and the loop
        // applies them one by one, recording the progress after each.
        UpdateUtils.executor.submit(() -> { }).get();
        List<Integer> seen = new ArrayList<>();
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            seen.add(dialog.getProgress());
        }
        // The last posted task must dismiss the progress dialog.
        assertFalse(dialog.isShowing());
        return seen;
    }

    @Test
    public void failedCheckIsSilentAtStartAndToldWhenUserStarted() throws Exception {
        settle();
        // A failed check at start-up shows nothing; the same failure after "Проверить обновления"
        // shows a toast.
        assertNull(ShadowToast.getLatestToast());
        Host.click(activity, "Настройки");
        Host.click(activity, "Проверить обновления");
        settle();
        assertEquals("Не удалось проверить обновления", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerVersionIsOfferedSameOneIsLatest() {
        offer(29, url, sha, apk.length, false);
        assertEquals("Доступна версия 0.3.26", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        offer(28, url, sha, apk.length, true);
        assertEquals("Установлена последняя версия", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadVerifiesAndStartsInstaller() throws Exception {
        List<Integer> seen = update(url, sha, apk.length);
        // The recorded progress must include 100 and at least one value strictly between 0 and
        // 100.
        assertTrue(seen.toString(), seen.contains(100) && seen.stream().anyMatch(p -> p > 0 && p < 100));
        String name = "DorvaRa-" + sha.substring(0, 16) + ".apk";
        assertArrayEquals(new String[] {name}, new File(activity.getExternalFilesDir(null), "updates").list());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://ru.dorvara.app.updates/files/updates/" + name, intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content URI must return exactly the bytes the server sent.
        assertArrayEquals(apk, activity.getContentResolver().openInputStream(intent.getData()).readAllBytes());
        // A second update with the same hash finds the verified file, so the server still counts
        // one request and the same URI is opened.
        update(url, sha, apk.length);
        assertEquals(1, hits);
        assertEquals(intent.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void badDownloadIsRemovedAndReported() throws Exception {
        // Three failing cases: the expected size one byte short, the first hash byte replaced with
        // "00", and a "/gone.apk" path with no handler, which the server answers with 404.
        String[][] cases = {{url, sha, "99999"}, {url, "00" + sha.substring(2), "100000"}, {url.replace("app", "gone"), sha, "100000"}};
        for (String[] c : cases) {
            update(c[0], c[1], Long.parseLong(c[2]));
            assertEquals("Не удалось скачать обновление", ShadowToast.getTextOfLatestToast());
            // A failed download must leave no file behind and start no installer.
            assertEquals(0, new File(activity.getExternalFilesDir(null), "updates").list().length);
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
