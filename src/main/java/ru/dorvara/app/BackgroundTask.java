/*
 * Checks for an app update, starts a payment, forwards a switch or toggle value, or reschedules a
 * repeating task, chosen by mode. The network branches (0 and 1) block on HTTP and hand their
 * results to the UI thread through runOnUiThread. target must have the type its branch casts to,
 * or run throws ClassCastException. flag means something different in each branch.
 */
package ru.dorvara.app;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import notice.ShowMessageTask;
import switches.SwitchController;
import tasks.TaskContext;
import toggle.DelayedActionHandler;
import toggle.ToggleHandler;

/**
 * Runs one of several background actions selected by {@code mode}.
 */
public final class BackgroundTask implements Runnable {
    /**
     * Mode 0 casts target to Activity, 1 to MainActivity, 2 to SwitchController and 3 to
     * ToggleHandler. Any other value expects a TaskContext whose owner is a DelayedActionHandler.
     */
    public final int mode;
    public final Object target;
    /**
     * In mode 0 it decides whether a failure is shown, and in mode 1 it picks sponsor (true) or
     * renew (false). Modes 2 and 3 pass it on, and other modes store it as repeatEnabled.
     */
    public final boolean flag;

    public BackgroundTask(Object target, boolean flag, int mode) {
        this.mode = mode;
        this.target = target;
        this.flag = flag;
    }

    @Override public final void run() {
        switch (mode) {
            case 0:
                Activity activity = (Activity) target;
                boolean showDialog = flag;
                // Declared outside the try so that the finally block can disconnect even when a
                // later step throws.
                HttpURLConnection conn = null;
                try {
                    URL url = new URL("https://updates.example/static/downloads/latest.json");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Accept", "application/json");
                    int code = conn.getResponseCode();
                    // A non-200 code goes to the catch like any other error, so a silent check
                    // (flag false) ends quietly.
                    if (code != HttpURLConnection.HTTP_OK) throw new IllegalStateException("HTTP " + code);
                    String body = UpdateUtils.readStreamText(conn.getInputStream());
                    JSONObject info = new JSONObject(body);
                    // The signature is checked before any field is read, so a manifest that fails
                    // the check never reaches the dialog.
                    UpdateUtils.verifyManifestSignature(info);
                    int versionCode = info.getInt("version_code");
                    String versionName = info.getString("version_name");
                    String apkUrl = info.getString("apk_url");
                    String sha256 = info.getString("sha256");
                    long size = info.getLong("size");
                    // Only changes is optional; a missing version_code, version_name, apk_url,
                    // sha256 or size makes getInt, getString or getLong throw.
                    String changes = info.optString("changes", "Улучшения стабильности и безопасности.");
                    UpdateUtils.validateUpdateUrl(apkUrl);
                    activity.runOnUiThread(new UpdateAvailableDialog(activity, versionCode, versionName, changes, apkUrl, sha256, size, showDialog));
                } catch (Exception e) {
                    // Every failure in the steps above ends here, and the user sees message 1 only
                    // when showDialog is true.
                    if (showDialog) activity.runOnUiThread(new ShowMessageTask(activity, 1));
                } finally {
                    if (conn != null) conn.disconnect();
                }
                break;
            case 1:
                MainActivity mainActivity = (MainActivity) target;
                try {
                    // Both endpoints are POSTed an empty JSON body along with the token read from
                    // the activity's token store.
                    JSONObject response = flag
                        ? ApiClient.request("POST", "/payments/sponsor", mainActivity.app.tokenStore.readToken(), new JSONObject())
                        : ApiClient.request("POST", "/payments/renew", mainActivity.app.tokenStore.readToken(), new JSONObject());
                    boolean paidFromBalance = response.optBoolean("paid_from_balance", false);
                    // Missing fields fall back to false and an empty string instead of throwing.
                    String confirmationUrl = response.optString("confirmation_url", "");
                    mainActivity.runOnUiThread(new PaymentResultTask(mainActivity, paidFromBalance, confirmationUrl));
                } catch (Exception e) {
                    mainActivity.runOnUiThread(new ErrorReportTask(mainActivity, e, 3));
                }
                break;
            case 2:
                ((SwitchController) target).listener.onSwitchChanged(flag);
                break;
            case 3:
                ((ToggleHandler) target).callback.onToggled(flag);
                break;
            default:
                DelayedActionHandler delayed = (DelayedActionHandler) ((TaskContext) target).owner;
                delayed.repeatEnabled = flag;
                // Without started, only the flag is stored. Otherwise every pending callback is
                // removed, so at most one repeat stays queued, and it is re-posted 300000 ms (5
                // minutes) later if repeating is enabled.
                if (delayed.started) {
                    delayed.handler.removeCallbacksAndMessages(null);
                    if (delayed.repeatEnabled) {
                        delayed.handler.postDelayed(delayed.repeatTask, 300000L);
                    }
                }
                break;
        }
    }
}
