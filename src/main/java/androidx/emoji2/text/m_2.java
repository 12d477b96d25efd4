package androidx.emoji2.text;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import ru.dorvara.app.MainActivity;
import ru.dorvara.app.ShareDialogListener;

/**
 * UI-thread step chosen by d: 1 shows the invite dialog (b the link, c the QR Bitmap); any other
 * kind ends a failed login (b the Button, c the Exception).
 */
public final class m_2 implements Runnable {
    public final MainActivity a;
    public final Object b;
    public final Object c;
    public final int d;

    public m_2(MainActivity activity, Object first, Object second, int kind) {
        this.a = activity;
        this.b = first;
        this.c = second;
        this.d = kind;
    }

    @Override
    public final void run() {
        MainActivity activity = this.a;
        switch (this.d) {
            case 1: {
                String link = (String) this.b;
                ImageView qr = new ImageView(activity);
                qr.setImageBitmap((Bitmap) this.c);
                new AlertDialog.Builder(activity).setTitle("Пригласить друга").setMessage(link).setView(qr).setNeutralButton("Закрыть", null).setNegativeButton("Копировать", new ShareDialogListener(activity, link, 1)).setPositiveButton("Поделиться", new ShareDialogListener(activity, link, 2)).show();
                return;
            }
            default:
                // The button was disabled by LoginClickListener, so it is enabled again here.
                ((Button) this.b).setEnabled(true);
                if (activity.progressBar != null) activity.progressBar.setVisibility(View.GONE);
                activity.showError(MainActivity.errorMessage((Exception) this.c));
                return;
        }
    }
}
