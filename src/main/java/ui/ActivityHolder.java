/*
 * Holds one Activity reference in a public, mutable field.
 */
package ui;

import android.app.Activity;

public final class ActivityHolder {
    public Activity activity;
}
