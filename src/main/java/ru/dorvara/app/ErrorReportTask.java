/*
 * Reports a caught exception on the UI thread, turning it into text with
 * MainActivity.errorMessage. Background tasks post it through runOnUiThread with a kind naming
 * where the error came from. Kinds 0 and 5 show the error through showError, and every other kind
 * shows a toast.
 */
package ru.dorvara.app;

public final class ErrorReportTask implements Runnable {

    public final MainActivity activity;
    public final Exception error;
    public final int kind;

    public ErrorReportTask(MainActivity activity, Exception e, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = e;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Kind 0 is dropped unless screen 3 is still showing, so an error that arrives
                // after the user has left that screen is not shown.
                if (activity.screen == 3) {
                    activity.showError(MainActivity.errorMessage(error));
                    return;
                }
                return;
            case 1:
                activity.showToast(MainActivity.errorMessage(error));
                return;
            case 2:
                activity.showToast(MainActivity.errorMessage(error));
                return;
            case 3:
                activity.showToast(MainActivity.errorMessage(error));
                return;
            case 4:
                activity.showToast(MainActivity.errorMessage(error));
                return;
            case 5:
                // Kind 5 also calls setBusy(false) before showing the error, so the busy state set
                // for the failed operation is turned off.
                activity.setBusy(false);
                activity.showError(MainActivity.errorMessage(error));
                return;
            case 6:
                activity.showToast(MainActivity.errorMessage(error));
                return;
            case 7:
                activity.showToast(MainActivity.errorMessage(error));
                return;
            case 8:
                activity.showToast(MainActivity.errorMessage(error));
                return;
            default:
                activity.showToast(MainActivity.errorMessage(error));
                return;
        }
    }
}
