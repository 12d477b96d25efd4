/*
 * Runs one of several UI-thread steps chosen by kind, each using a value that background work
 * produced. The steps are: report a failed update download, show an API error, list the devices in
 * a dialog, move to the main screen after login, and prompt for VK linking. Both target and value
 * are cast according to kind, so a kind that does not match its objects throws ClassCastException
 * when run.
 */
package ru.dorvara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * UI-thread step chosen by kind: 1 target ProgressDialog and value Activity, every other kind
 * target MainActivity; value is what the background step produced.
 */
public final class TaskRunnable implements Runnable {
    /**
     * Either the ProgressDialog (kind 1) or the MainActivity (every other kind).
     */
    public final Object target;
    public final int kind;
    /**
     * The background result; its type depends on kind: Activity, ApiException, DeviceListResult or
     * JSONObject.
     */
    public final Object value;

    public TaskRunnable(Object target, int kind, Object value) {
        this.target = target;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void run() {
        // Kind 0 and every kind above 4 fall to default, which needs value to be a JSONObject.
        switch (kind) {
            case 1:
                // The update download failed.
                ((ProgressDialog) this.target).dismiss();
                Toast.makeText((Activity) value, "Не удалось скачать обновление", Toast.LENGTH_LONG).show();
                return;
            case 2:
                ((MainActivity) this.target).showError(MainActivity.errorMessage((ApiException) value));
                return;
            case 3: {
                MainActivity activity = (MainActivity) this.target;
                DeviceListResult result = (DeviceListResult) value;
                LinearLayout list = new LinearLayout(activity);
                list.setOrientation(LinearLayout.VERTICAL);
                // Each device button opens the disconnect confirmation through DeviceActionTask 0.
                for (Object item : result.devices()) {
                    ProfileData device = (ProfileData) item;
                    Button button = new Button(activity);
                    button.setText(device.name());
                    button.setOnClickListener(new ClickHandler(3, new DeviceActionTask(activity, device, 0)));
                    list.addView(button);
                }
                // The count is the list size and the limit comes from the server result, so 2
                // devices with limit 10 read "Подключено 2 из 10."; Спонсорство goes through
                // DialogActionListener kind 2.
                new AlertDialog.Builder(activity).setTitle("Устройства").setMessage("Подключено " + result.devices().size() + " из " + result.limit() + ". Спонсорство позволяет использовать до 10 устройств.").setView(list).setNegativeButton("Закрыть", null).setPositiveButton("Спонсорство", new DialogActionListener(2, activity)).show();
                return;
            }
            case 4: {
                // Login finished; the token is already stored.
                MainActivity activity = (MainActivity) this.target;
                activity.showScreen(1);
                // connect runs only after the main screen is shown, so the connection starts with
                // that screen already in place.
                activity.connect();
                return;
            }
            default: {
                MainActivity activity = (MainActivity) this.target;
                // The JSON value goes to DialogClickHandler kind 0, which acts only when Открыть
                // is pressed; Отмена just closes the dialog.
                new AlertDialog.Builder(activity).setTitle("Привязать VK").setMessage("Откройте бота VK и отправьте ему сообщение, чтобы привязать аккаунт.").setNegativeButton("Отмена", null).setPositiveButton("Открыть", new DialogClickHandler(activity, (JSONObject) value, 0)).show();
                return;
            }
        }
    }
}
