/*
 * Posted by the download loop to show the percentage on the progress dialog on the UI thread, both
 * in its Russian message text and as the bar value.
 */
package ru.dorvara.app;

import android.app.ProgressDialog;

public final class DownloadProgressTask implements Runnable {
    public final ProgressDialog dialog;
    public final int progress;

    public DownloadProgressTask(ProgressDialog progressDialog, int progress) {
        this.dialog = progressDialog;
        this.progress = progress;
    }

    @Override
    public final void run() {
        this.dialog.setMessage("Скачивание: " + progress + "%");
        this.dialog.setProgress(progress);
    }
}
