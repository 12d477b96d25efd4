/*
 * Robolectric tests that drive the account screen's extra actions against a local ApiServer:
 * devices and disconnect, the invite link and QR code, VK linking, sponsorship and renewal,
 * support links, diagnostics and the offline case. Each test starts logged in with the account
 * screen open. Helpers act on the latest AlertDialog and settle the activity after each press.
 * Assertions then check toasts, started intents, clipboard text and server state read back through
 * ApiClient.
 */
package ru.dorvara.app;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.ImageView;


import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.dorvara.app.host.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AccountExtrasTest {
    /**
     * The toast text expected from any action once the API server cannot be reached.
     */
    static final String NO_SERVER = "Нет соединения с сервером";
    ApiServer server;
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        server = Host.serve();
        a = Host.login();
        Host.click(a, "Аккаунт");
    }

    /**
     * Robolectric tracks the most recently shown AlertDialog, so these helpers work on whatever
     * dialog the last click opened.
     */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Host.settle follows every press, so the assertions after it see the state left once that
     * press has been handled.
     */
    void press(int which) throws Exception {
        dialog().getButton(which).performClick();
        Host.settle(a);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees the next activity
     * started after the one before.
     */
    String opened() {
        return shadowOf(a).getNextStartedActivity().getDataString();
    }

    /**
     * Checks both the URL and the package the intent targets; a null package means no particular
     * app was chosen.
     */
    void opens(String button, String url, String pkg) throws Exception {
        Host.click(a, button);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(url, intent.getDataString());
        assertEquals(pkg, intent.getPackage());
    }

    String clip() {
        return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void devicesListAndDisconnect() throws Exception {
        // Sponsorship raises the limit to 10, and a second login under another install id adds a
        // device, so the dialog reads "Подключено 2 из 10."
        server.setSponsor(Host.LOGIN, true);
        String other = ApiClient.login(Host.LOGIN, Host.PASSWORD, "other-install").token;
        ServerConfig before = a.profile;
        Host.click(a, "Устройства");
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Подключено 2 из 10."));
        ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(1).performClick();
        // The second device button opens the confirmation dialog, which has to appear before the
        // positive button can be pressed.
        Host.settle(a);
        assertEquals("Отключить устройство?", shadowOf(dialog()).getTitle().toString());
        press(BUTTON_POSITIVE);
        assertEquals("Устройство отключено", ShadowToast.getTextOfLatestToast());
        // A successful disconnect replaces the stored profile with a new object.
        assertNotSame(before, a.profile);
        assertEquals(1, ApiClient.fetchDevices(a.app.tokenStore.readToken()).devices().size());
        // The token of the disconnected install is now refused with 401.
        assertEquals(401, assertThrows(ApiException.class, () -> ApiClient.fetchProfile(other)).code);
    }

    @Test
    public void inviteQrCopyAndShare() throws Exception {
        Host.click(a, "Пригласить друга");
        String link = shadowOf(dialog()).getMessage().toString();
        assertTrue(link.startsWith("https://app.example/invite/"));
        // The dialog's view is the QR ImageView; its bitmap is read back as ARGB pixels and
        // decoded with ZXing, which must return the same link.
        Bitmap qr = ((BitmapDrawable) ((ImageView) shadowOf(dialog()).getView()).getDrawable()).getBitmap();
        int[] pixels = new int[720 * 720];
        qr.getPixels(pixels, 0, 720, 0, 0, 720, 720);
        assertEquals(720, qr.getHeight());
        assertEquals(link, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(720, 720, pixels)))).getText());
        // The negative button is Копировать and the positive one is Поделиться, which wraps a send
        // intent in a chooser.
        press(BUTTON_NEGATIVE);
        assertEquals(link, clip());
        press(BUTTON_POSITIVE);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(link));
    }

    @Test
    public void vkLinkOpensBot() throws Exception {
        Host.click(a, "Привязать VK");
        press(BUTTON_POSITIVE);
        assertTrue(opened().startsWith("https://vk.com/example_bot?start="));
    }

    @Test
    public void sponsorshipAndRenewal() throws Exception {
        Host.click(a, "Спонсорство");
        // In the sponsorship dialog, the neutral button opens the information page and the
        // positive one opens a payment confirmation.
        press(BUTTON_NEUTRAL);
        assertEquals("https://app.example/sponsor", opened());
        Host.click(a, "Спонсорство");
        press(BUTTON_POSITIVE);
        assertTrue(opened().startsWith("https://pay.example/confirm/"));
        Host.click(a, "Продлить подписку");
        assertTrue(opened().startsWith("https://pay.example/confirm/"));
        // Once the account is marked paid, renewal happens in the app: a toast appears and the
        // screen shows the server's new end date instead of a payment page.
        server.setPaid(Host.LOGIN, true);
        Host.click(a, "Продлить подписку");
        assertEquals("Подписка продлена с внутреннего баланса", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.texts(a.getWindow().getDecorView()).contains("Подписка до: " + server.expiresAt(Host.LOGIN)));
    }

    @Test
    public void supportLinksPreferInstalledApps() throws Exception {
        Host.click(a, "Настройки");
        // With neither app installed, both support links are web URLs with no package; after the
        // two packages are installed in the shadow package manager, they become links aimed at
        // those apps.
        opens("Поддержка в Telegram", "https://t.me/example_helpdesk", null);
        opens("Поддержка во VK", "https://vk.com/im/convo/-123456789?entrypoint=community_page&rp=peer-123456789&tab=all", null);
        for (String name : new String[] {"org.telegram.messenger", "com.vkontakte.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(a.getPackageManager()).installPackage(info);
        }
        opens("Поддержка в Telegram", "tg://resolve?domain=example_helpdesk", "org.telegram.messenger");
        opens("Поддержка во VK", "https://vk.com/im?sel=-123456789", "com.vkontakte.android");
        opens("Исходный код", "https://app.example/download#source", null);
    }

    @Test
    public void diagnosticsReportAndCopy() throws Exception {
        // Pointing nativeLibraryDir at a stub directory is what makes the report say the whitelist
        // component is installed.
        a.getApplicationInfo().nativeLibraryDir = new File("stubs/wdtt").getAbsolutePath();
        Host.click(a, "Настройки");
        Host.click(a, "Диагностика");
        String report = shadowOf(dialog()).getMessage().toString();
        for (String line : new String[] {"0.3.25 (28)", "Android " + Build.VERSION.RELEASE, "Устройство: " + Build.MANUFACTURER + " " + Build.MODEL,
                "Архитектура: " + Build.SUPPORTED_ABIS[0], "Компонент белых списков: установлен", "Состояние подключения: DOWN", "Мобильный API: доступен"}) {
            // The report is passed as the failure message, so a missing line shows the whole
            // report.
            assertTrue(report, report.contains(line));
        }
        // The positive button copies the exact report text to the clipboard.
        press(BUTTON_POSITIVE);
        assertEquals(report, clip());
    }

    @Test
    public void failingCallsShowMessageAndKeepScreen() throws Exception {
        Host.click(a, "Устройства");
        ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0).performClick();
        Host.settle(a);
        // The server is stopped only after the confirmation dialog is open, so the disconnect
        // request itself is the call that fails.
        server.stop();
        press(BUTTON_POSITIVE);
        assertEquals(NO_SERVER, ShadowToast.getTextOfLatestToast());
        for (String button : new String[] {"Устройства", "Пригласить друга", "Привязать VK", "Продлить подписку", "Спонсорство"}) {
            // Clearing the toasts first makes sure the checked toast came from this button.
            ShadowToast.reset();
            Host.click(a, button);
            if (button.equals("Спонсорство")) {
                // Спонсорство reaches the server only through its positive button, so it takes an
                // extra press.
                press(BUTTON_POSITIVE);
            }
            assertEquals(button, NO_SERVER, ShadowToast.getTextOfLatestToast());
            // Each failure leaves the activity on screen 3 instead of navigating away.
            assertEquals(3, a.screen);
        }
        Host.click(a, "Настройки");
        Host.click(a, "Диагностика");
        // With the server down, diagnostics reports the API check as an error carrying the same
        // message.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Мобильный API: ошибка: " + NO_SERVER));
    }
}
