/*
 * Saves the chosen theme, applies it, and redraws screen 2 if the activity is still alive.
 */
package ru.dorvara.app;

import android.view.View;

public final class ThemeClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final String theme;

    public ThemeClickListener(MainActivity activity, String theme) {
        this.activity = activity;
        this.theme = theme;
    }

    @Override
    public final void onClick(View view) {
        // commit() writes synchronously, so the stored theme is saved before applyTheme and the
        // redraw.
        activity.prefs.edit().putString("theme", this.theme).commit();
        MainActivity.applyTheme(this.theme);
        // Skips the redraw when the activity is finishing or destroyed.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.showScreen(2);
        }
    }
}
