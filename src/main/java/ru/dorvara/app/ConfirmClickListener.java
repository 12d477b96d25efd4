/*
 * Handles the positive button of the form dialogs built in MainActionTask, passing both EditText
 * fields to a FormSubmitTask on the activity's executor so the submission runs off the UI thread.
 * The kind is remapped to a FormSubmitTask kind: 0 (change password dialog) becomes 2, and 1
 * (delete account dialog) becomes 0. Any other value becomes 1; the contacts dialog passes 2, so
 * it takes that default.
 */
package ru.dorvara.app;

import android.content.DialogInterface;
import android.widget.EditText;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {

    public final EditText firstField;
    public final MainActivity activity;
    public final EditText secondField;
    public final int kind;

    public ConfirmClickListener(MainActivity activity, EditText firstField, EditText secondField, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.firstField = firstField;
        this.secondField = secondField;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0: {
                activity.executor.execute(new FormSubmitTask(activity, this.firstField, this.secondField, 2));
                return;
            }
            case 1: {
                activity.executor.execute(new FormSubmitTask(activity, this.firstField, this.secondField, 0));
                return;
            }
            default: {
                activity.executor.execute(new FormSubmitTask(activity, this.firstField, this.secondField, 1));
                return;
            }
        }
    }
}
