/*
 * Handles the update dialog's button. Every click shows a horizontal progress dialog from 0 to
 * 100, then starts ApkDownloader on UpdateUtils.executor with the URL, the expected SHA-256 and
 * size, and the progress dialog. which is never read.
 */
package ru.dorvara.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

public final class UpdateDialogListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final String apkUrl;
    public final long size;
    public final String sha256;

    public UpdateDialogListener(Activity activity, String apkUrl, String sha256, long size) {
        this.activity = activity;
        this.apkUrl = apkUrl;
        this.sha256 = sha256;
        this.size = size;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("Обновление DorvaRa");
        progressDialog.setMessage("Подготовка загрузки…");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        // Not cancelable, so back presses and outside touches do not close it during the download.
        progressDialog.setCancelable(false);
        progressDialog.show();
        UpdateUtils.executor.execute(new ApkDownloader(activity, sha256, size, progressDialog, apkUrl));
    }
}
