/*
 * Compares an advertised release with the installed version code on the UI thread. A newer release
 * gets a dialog, and Обновить hands the APK URL, hash and size to UpdateDialogListener. When
 * nothing newer is offered, only a check the user started shows a toast; automatic checks stay
 * silent.
 */
package ru.dorvara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.Toast;

/**
 * Offers an update whose version code is newer than the installed one; otherwise a user-started
 * check is told that the installed version is the latest.
 */
public final class UpdateAvailableDialog implements Runnable {
    public final Activity activity;
    public final int versionCode;
    public final String versionName;
    public final String changes;
    public final String apkUrl;
    public final String sha256;
    public final long size;
    /**
     * True when the user asked for the check, so the "latest version" toast is shown; automatic
     * checks stay silent.
     */
    public final boolean userInitiated;

    public UpdateAvailableDialog(Activity activity, int versionCode, String versionName, String changes, String apkUrl, String sha256, long size, boolean userInitiated) {
        this.activity = activity;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.changes = changes;
        this.apkUrl = apkUrl;
        this.sha256 = sha256;
        this.size = size;
        this.userInitiated = userInitiated;
    }

    @Override
    public final void run() {
        // If the package lookup fails, installed stays 0, so any positive versionCode counts as
        // newer and is offered.
        int installed = 0;
        try {
            installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Only a strictly greater code is offered: advertised 28 against installed 28 shows no
        // dialog.
        if (this.versionCode > installed) {
            // The hash and size travel with the URL so the listener can check the download; Позже
            // just closes the dialog.
            new AlertDialog.Builder(activity).setTitle("Доступна версия " + this.versionName).setMessage(this.changes).setNegativeButton("Позже", null).setPositiveButton("Обновить", new UpdateDialogListener(activity, this.apkUrl, this.sha256, this.size)).show();
        } else if (this.userInitiated) {
            Toast.makeText(activity, "Установлена последняя версия", Toast.LENGTH_LONG).show();
        }
    }
}
