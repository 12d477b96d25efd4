package ru.dorvara.app;

import android.widget.EditText;

import org.json.JSONObject;

/**
 * Runs on the executor: 0 deletes the account (password, confirmation word), 1 saves the contacts
 * (email, telegram), 2 changes the password (current, new). Input errors are reported through the
 * same ErrorReportTask kind as request failures (6, 7, 8), before any request.
 */
public final class FormSubmitTask implements Runnable {
    public final MainActivity activity;
    public final EditText firstField;
    public final EditText secondField;
    public final int kind;

    public FormSubmitTask(MainActivity activity, EditText firstField, EditText secondField, int kind) {
        this.activity = activity;
        this.firstField = firstField;
        this.secondField = secondField;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        int kind = this.kind;
        // Contacts are trimmed; passwords and the confirmation word are taken as typed.
        String first = this.firstField.getText().toString();
        String second = this.secondField.getText().toString();
        try {
            switch (kind) {
                case 0:
                    if (first.isEmpty()) throw new IllegalArgumentException("Введите пароль");
                    if (!"УДАЛИТЬ".equals(second)) throw new IllegalArgumentException("Для подтверждения введите УДАЛИТЬ");
                    ApiClient.request("POST", "/account/delete", activity.app.tokenStore.readToken(), new JSONObject().put("password", first));
                    activity.app.tokenStore.clear();
                    activity.clearCachedData();
                    activity.runOnUiThread(new MainActionTask(activity, 16));
                    return;
                case 1:
                    first = first.trim();
                    second = second.trim();
                    if (first.isEmpty() || second.isEmpty()) throw new IllegalArgumentException("Укажите email и Telegram");
                    ApiClient.request("POST", "/profile/contacts", activity.app.tokenStore.readToken(), new JSONObject().put("email", first).put("telegram", second));
                    activity.runOnUiThread(new MainActionTask(activity, 18));
                    return;
                default:
                    if (first.isEmpty() || second.isEmpty()) throw new IllegalArgumentException("Введите текущий и новый пароль");
                    ApiClient.request("POST", "/auth/password", activity.app.tokenStore.readToken(), new JSONObject().put("current_password", first).put("new_password", second));
                    // The server ends every session of the account, so the local one goes too.
                    activity.app.tokenStore.clear();
                    activity.clearCachedData();
                    activity.runOnUiThread(new MainActionTask(activity, 17));
                    return;
            }
        } catch (Exception e) {
            activity.runOnUiThread(new ErrorReportTask(activity, e, kind == 0 ? 6 : kind == 1 ? 7 : 8));
        }
    }
}
