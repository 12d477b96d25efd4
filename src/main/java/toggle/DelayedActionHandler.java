/*
 * Groups repeat and started flags with a Handler and its repeating Runnable.
 */
package toggle;

import android.os.Handler;

public final class DelayedActionHandler {
    public boolean repeatEnabled;
    public boolean started;
    public Handler handler;
    public Runnable repeatTask;
}
