/*
 * Moves focus to the view that MainActivity.findFocusableView picks from the layout. Both kinds
 * take the same path.
 */
package ru.dorvara.app;

import android.view.View;
import android.widget.LinearLayout;

public final class FocusRunnable implements Runnable {

    public final LinearLayout layout;
    public final int kind;

    public FocusRunnable(MainActivity activity, LinearLayout layout, int kind) {
        this.kind = kind;
        this.layout = layout;
    }

    @Override
    public final void run() {
        View view;
        switch (this.kind) {
            case 0:
                view = MainActivity.findFocusableView(this.layout);
                // A null result means no view was found, and focus stays where it is.
                if (view != null) {
                    view.requestFocus();
                    return;
                }
                return;
            default:
                view = MainActivity.findFocusableView(this.layout);
                if (view != null) {
                    view.requestFocus();
                    return;
                }
                return;
        }
    }
}
