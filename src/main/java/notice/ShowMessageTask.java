/*
 * Shows a long toast on the given activity when run, posted to the UI thread by the caller; only
 * kind 1 has a message, and any other kind returns without showing anything.
 */
package notice;

import android.app.Activity;
import android.widget.Toast;

/**
 * UI-thread notice selected by kind; 1 is a failed update check.
 */
public final class ShowMessageTask implements Runnable {
    public final Activity activity;
    public final int kind;

    public ShowMessageTask(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                Toast.makeText(this.activity, "Не удалось проверить обновления", Toast.LENGTH_LONG).show();
                return;
        }
    }
}
