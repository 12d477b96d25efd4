/*
 * Logs in with the given login and password on a background thread, stores the returned token, and
 * posts the outcome back to the UI thread. On success it posts a TaskRunnable of kind 4 carrying
 * the ConfigSnapshot; on any exception it posts a UiResultTask of kind 2 with the button and the
 * exception.
 */
package ru.dorvara.app;

import android.widget.Button;

public final class ContactSaveTask implements Runnable {

    public final MainActivity activity;
    public final String login;
    public final String password;
    public final Button button;

    public ContactSaveTask(MainActivity activity, String login, String password, Button button) {
        this.activity = activity;
        this.login = login;
        this.password = password;
        this.button = button;
    }

    @Override
    public final void run() {
        try {
            ConfigSnapshot snapshot = ApiClient.login(login, password, VpnConfigHelper.getInstallId(activity));
            // The token is stored before the UI task is posted, so anything that task runs can
            // already read it.
            activity.app.tokenStore.store(snapshot.token);
            activity.runOnUiThread(new TaskRunnable(activity, 4, snapshot));
        } catch (Exception e) {
            activity.runOnUiThread(new UiResultTask(activity, this.button, e, 2));
        }
    }
}
