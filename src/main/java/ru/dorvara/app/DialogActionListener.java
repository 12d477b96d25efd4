/*
 * Dialog button listener whose kind selects the action and fixes the type of target. Kinds 0 to 2
 * expect a MainActivity; any other kind expects an ActivityHolder, whose activity is finished.
 */
package ru.dorvara.app;

import android.content.DialogInterface;

import ui.ActivityHolder;

public final class DialogActionListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final Object target;

    public DialogActionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0:
                ((MainActivity) target).openUrl("https://app.example/sponsor");
                return;
            case 1:
                MainActivity activity = (MainActivity) target;
                // Queues a BackgroundTask with true and kind 1 on the executor. MainActionTask
                // kind 15 queues the same task with false.
                activity.executor.execute(new BackgroundTask(activity, true, 1));
                return;
            case 2:
                ((MainActivity) target).showSponsorDialog();
                return;
            default:
                ((ActivityHolder) target).activity.finish();
                return;
        }
    }
}
