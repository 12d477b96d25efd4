package ru.dorvara.app;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

/**
 * UI-thread step chosen by kind: 1 shows the invite dialog (first the link, second the QR Bitmap);
 * any other kind ends a failed login (first the Button, second the Exception).
 */
public final class UiResultTask implements Runnable {
    public final MainActivity activity;
    public final Object first;
    public final Object second;
    public final int kind;

    public UiResultTask(MainActivity activity, Object first, Object second, int kind) {
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1: {
                String link = (String) this.first;
                ImageView qr = new ImageView(activity);
                qr.setImageBitmap((Bitmap) this.second);
                new AlertDialog.Builder(activity).setTitle("Пригласить друга").setMessage(link).setView(qr).setNeutralButton("Закрыть", null).setNegativeButton("Копировать", new ShareDialogListener(activity, link, 1)).setPositiveButton("Поделиться", new ShareDialogListener(activity, link, 2)).show();
                return;
            }
            default:
                // The button was disabled by LoginClickListener, so it is enabled again here.
                ((Button) this.first).setEnabled(true);
                if (activity.progressBar != null) activity.progressBar.setVisibility(View.GONE);
                activity.showError(MainActivity.errorMessage((Exception) this.second));
                return;
        }
    }
}
