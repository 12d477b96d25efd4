package ru.dorvara.app;

/**
 * Runs on the UI thread and shows a background failure to the user.
 */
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
        // Kind 0 shows an inline error only if screen 3 is still current, and drops it otherwise.
        // Kind 5 also clears the busy state before the error, otherwise the UI would stay locked.
        // Every other kind shows a toast.
        int kind = this.kind;
        Exception error = this.error;
        MainActivity mainActivity = this.activity;
        switch (kind) {
            case 0:
                if (mainActivity.screen == 3) {
                    mainActivity.showError(MainActivity.errorMessage(error));
                    return;
                }
                return;
            case 1:
                mainActivity.showToast(MainActivity.errorMessage(error));
                return;
            case 2:
                mainActivity.showToast(MainActivity.errorMessage(error));
                return;
            case 3:
                mainActivity.showToast(MainActivity.errorMessage(error));
                return;
            case 4:
                mainActivity.showToast(MainActivity.errorMessage(error));
                return;
            case 5:
                mainActivity.setBusy(false);
                mainActivity.showError(MainActivity.errorMessage(error));
                return;
            case 6:
                mainActivity.showToast(MainActivity.errorMessage(error));
                return;
            case 7:
                mainActivity.showToast(MainActivity.errorMessage(error));
                return;
            case 8:
                mainActivity.showToast(MainActivity.errorMessage(error));
                return;
            default:
                mainActivity.showToast(MainActivity.errorMessage(error));
                return;
        }
    }
}
