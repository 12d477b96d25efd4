/*
 * Dispatches the activity's menu and background actions by kind; some run on the calling thread
 * and some are queued on the executor. Several kinds only queue another MainActionTask so the
 * network call runs off the UI thread: 0 queues 9, 8 queues 11, 21 queues 12, and any unlisted
 * kind queues 10. Those worker kinds call ApiClient and post a TaskRunnable, UiResultTask,
 * MainActivityTask or ErrorReportTask back through runOnUiThread. Dialog kinds build a two-field
 * form whose positive button hands both fields to ConfirmClickListener.
 */
package ru.dorvara.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;

import org.json.JSONObject;

public final class MainActionTask implements Runnable {

    public final int kind;
    public final MainActivity activity;

    public MainActionTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Kind 0 only defers to kind 9, which does the blocking device fetch on the
                // executor.
                activity.executor.execute(new MainActionTask(activity, 9));
                return;
            }
            case 1: {
                EditText currentPasswordField = activity.createEditField("Текущий пароль");
                EditText newPasswordField = activity.createEditField("Новый пароль");
                currentPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // A null negative listener just dismisses the dialog; ConfirmClickListener kind 0
                // submits the two fields.
                new AlertDialog.Builder(activity).setTitle("Сменить пароль").setView(activity.createForm(currentPasswordField, newPasswordField)).setNegativeButton("Отмена", null).setPositiveButton("Изменить", new ConfirmClickListener(activity, currentPasswordField, newPasswordField, 0)).show();
                return;
            }
            case 2: {
                EditText passwordField = activity.createEditField("Пароль");
                EditText confirmField = activity.createEditField("Введите УДАЛИТЬ");
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // Only the password field is masked, so the typed confirmation word stays visible.
                new AlertDialog.Builder(activity).setTitle("Удалить аккаунт?").setMessage("Это действие нельзя отменить.").setView(activity.createForm(passwordField, confirmField)).setNegativeButton("Отмена", null).setPositiveButton("Удалить", new ConfirmClickListener(activity, passwordField, confirmField, 1)).show();
                return;
            }
            case 3:
                this.activity.openLinkInApp("https://t.me/example_helpdesk", "tg://resolve?domain=example_helpdesk", "org.telegram.messenger", "Открыть поддержку в Telegram");
                return;
            case 4:
                this.activity.openLinkInApp("https://vk.com/im/convo/-123456789?entrypoint=community_page&rp=peer-123456789&tab=all", "https://vk.com/im?sel=-123456789", "com.vkontakte.android", "Открыть поддержку во VK");
                return;
            case 5:
                UpdateUtils.scheduleUpdateCheck(this.activity, true);
                return;
            case 6: {
                // Redraws screen 3 only when it is already current, so a late task does not switch
                // the user to another screen.
                if (activity.screen == 3) {
                    activity.showScreen(3);
                    return;
                }
                return;
            }
            case 7:
                this.activity.showLogin();
                // Login is shown first, and the explanation dialog then appears on top of it.
                new AlertDialog.Builder(this.activity).setTitle("Вход в аккаунт завершён").setMessage("Войдите в аккаунт снова. Если вы вошли на другом устройстве, предыдущий вход автоматически завершён.\n\nОбычный аккаунт допускает одно устройство приложения одновременно. Спонсорство позволяет использовать до 10 устройств с одного аккаунта.").setPositiveButton("Понятно", null).show();
                return;
            case 8: {
                activity.executor.execute(new MainActionTask(activity, 11));
                return;
            }
            case 9: {
                try {
                    // On success, posts the fetched result in a TaskRunnable of kind 3. Any
                    // exception from reading the token or fetching becomes an ErrorReportTask of
                    // kind 2, which shows a toast.
                    activity.runOnUiThread(new TaskRunnable(activity, 3, ApiClient.fetchDevices(activity.app.tokenStore.readToken())));
                    return;
                } catch (Exception e) {
                    activity.runOnUiThread(new ErrorReportTask(activity, e, 2));
                    return;
                }
            }
            case 10: {
                try {
                    String token = activity.app.tokenStore.readToken();
                    // Posts an empty JSON body. The response object goes to TaskRunnable kind 5,
                    // and any failure goes to ErrorReportTask kind 4.
                    activity.runOnUiThread(new TaskRunnable(activity, 5, ApiClient.request("POST", "/profile/vk-link", token, new JSONObject())));
                    return;
                } catch (Exception e) {
                    activity.runOnUiThread(new ErrorReportTask(activity, e, 4));
                    return;
                }
            }
            case 11: {
                // The report is built even when the API check fails, because the exception text is
                // folded into apiStatus instead of aborting the report.
                String apiStatus;
                try {
                    String token = activity.app.tokenStore.readToken();
                    // The returned profile is discarded; only whether the call throws matters
                    // here.
                    ApiClient.fetchProfile(token);
                    apiStatus = "доступен";
                } catch (Exception e) {
                    apiStatus = "ошибка: ".concat(MainActivity.errorMessage(e));
                }
                // The report says installed or missing depending on whether this file exists in
                // the app's native library directory.
                File file = new File(activity.getApplicationInfo().nativeLibraryDir, "libwdtt.so");
                int state = activity.app.vpnController.connectionState;
                String stateName;
                if (state == 1) {
                    stateName = "DOWN";
                } else if (state == 2) {
                    stateName = "CONNECTING";
                } else if (state == 3) {
                    stateName = "UP";
                } else {
                    throw null;
                }
                // Lines are joined with newlines and the ABIs with commas, for example "arm64-v8a,
                // armeabi-v7a". The finished text goes to MainActivityTask kind 3 on the UI
                // thread.
                String report = "ExampleApp 0.3.25 (28)\nAndroid " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\nУстройство: " + Build.MANUFACTURER + " " + Build.MODEL + "\nАрхитектура: " + TextUtils.join(", ", Build.SUPPORTED_ABIS) + "\nКомпонент белых списков: " + (file.isFile() ? "установлен" : "отсутствует") + "\nРежим: Белые списки\nСостояние подключения: " + stateName + "\nМобильный API: " + apiStatus;
                activity.runOnUiThread(new MainActivityTask(activity, report, 3));
                return;
            }
            case 12: {
                try {
                    String token = activity.app.tokenStore.readToken();
                    // getString throws JSONException when invite_link is absent, which ends in the
                    // catch below as an ErrorReportTask kind 1 toast.
                    String inviteLink = ApiClient.request("POST", "/invites", token, new JSONObject()).getString("invite_link");
                    BitMatrix matrix = new QRCodeWriter().encode(inviteLink, BarcodeFormat.QR_CODE, 720, 720);
                    // The loop reads the matrix at every pixel from 0 to 719, so the matrix must
                    // be at least 720 by 720.
                    Bitmap bitmap = Bitmap.createBitmap(720, 720, Bitmap.Config.RGB_565);
                    for (int y = 0; y < 720; y++) {
                        for (int x = 0; x < 720; x++) {
                            // Set cells become black and unset cells white. RGB_565 stores no
                            // alpha, which these two opaque colours do not need.
                            bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                        }
                    }
                    // Only the link and the finished bitmap cross to the UI thread, in
                    // UiResultTask kind 1.
                    activity.runOnUiThread(new UiResultTask(activity, inviteLink, bitmap, 1));
                    return;
                } catch (Exception e) {
                    activity.runOnUiThread(new ErrorReportTask(activity, e, 1));
                    return;
                }
            }
            case 13:
                this.activity.openUrl("https://app.example/download#source");
                return;
            case 14: {
                // VpnService.prepare returns an Intent when the user has not yet granted VPN
                // consent, and null when consent is already held.
                Intent prepare = VpnService.prepare(activity);
                if (prepare != null) {
                    // The consent result comes back to the activity's onActivityResult with
                    // request code 7001.
                    activity.startActivityForResult(prepare, 7001);
                    return;
                } else {
                    // Consent is already held, so the pending connection starts at once.
                    activity.startPendingConnection();
                    return;
                }
            }
            case 15: {
                activity.executor.execute(new BackgroundTask(activity, false, 1));
                return;
            }
            case 16:
                this.activity.showLogin();
                return;
            case 17:
                this.activity.showToast("Пароль изменён. Войдите снова.");
                this.activity.showLogin();
                return;
            case 18:
                this.activity.showToast("Контакты сохранены");
                this.activity.connect();
                return;
            case 19:
                this.activity.showSponsorDialog();
                return;
            case 20:
                this.activity.showToast("Устройство отключено");
                this.activity.connect();
                return;
            case 21: {
                activity.executor.execute(new MainActionTask(activity, 12));
                return;
            }
            case 22: {
                EditText emailField = activity.createEditField("Email");
                EditText telegramField = activity.createEditField("Telegram: @username");
                // The profile is null after the sign-out in ClickHandler; in that case both fields
                // start empty.
                ServerConfig serverConfig = activity.profile;
                if (serverConfig != null) {
                    emailField.setText(serverConfig.email);
                    telegramField.setText(activity.profile.telegram);
                }
                // ConfirmClickListener kind 2 falls into its default branch, which submits
                // FormSubmitTask kind 1.
                new AlertDialog.Builder(activity).setTitle("Контакты").setView(activity.createForm(emailField, telegramField)).setNegativeButton("Отмена", null).setPositiveButton("Сохранить", new ConfirmClickListener(activity, emailField, telegramField, 2)).show();
                return;
            }
            default: {
                activity.executor.execute(new MainActionTask(activity, 10));
                return;
            }
        }
    }
}
