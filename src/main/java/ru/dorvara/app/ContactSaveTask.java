package ru.dorvara.app;

import android.widget.Button;

public final class ContactSaveTask implements Runnable {

    public final MainActivity activity;
    public final String email;
    public final String telegram;
    public final Button button;

    public ContactSaveTask(MainActivity activity, String email, String telegram, Button button) {
        this.activity = activity;
        this.email = email;
        this.telegram = telegram;
        this.button = button;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        String email = this.email;
        String telegram = this.telegram;
        try {
            ConfigSnapshot snapshot = androidx.emoji2.text.c_2.k(email, telegram, VpnConfigHelper.getInstallId(mainActivity));
            mainActivity.app.tokenStore.store(snapshot.title);
            mainActivity.runOnUiThread(new TaskRunnable(mainActivity, 4, snapshot));
        } catch (Exception e) {
            // On failure, the button is passed along with the error so the UI-thread handler can
            // act on it.
            mainActivity.runOnUiThread(new androidx.emoji2.text.m_2(mainActivity, this.button, e, 2));
        }
    }
}
