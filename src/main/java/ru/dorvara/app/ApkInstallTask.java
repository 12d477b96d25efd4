/*
 * Runs on the UI thread after a download: it dismisses the progress dialog and opens the system
 * installer for the APK through UpdateUtils.openApkInstaller.
 */
package ru.dorvara.app;

import android.app.Activity;
import android.app.ProgressDialog;

import java.io.File;

public final class ApkInstallTask implements Runnable {
    public final int action;
    public final ProgressDialog dialog;
    public final Activity activity;
    public final File apkFile;

    public ApkInstallTask(ProgressDialog progressDialog, Activity activity, File file, int action) {
        this.action = action;
        this.dialog = progressDialog;
        this.activity = activity;
        this.apkFile = file;
    }

    @Override
    public final void run() {
        // ApkDownloader passes 0 for an APK already on disk and 1 for a fresh download. Both
        // values take the same steps.
        switch (this.action) {
            case 0:
                this.dialog.dismiss();
                UpdateUtils.openApkInstaller(this.activity, this.apkFile);
                return;
            default:
                this.dialog.dismiss();
                UpdateUtils.openApkInstaller(this.activity, this.apkFile);
                return;
        }
    }
}
