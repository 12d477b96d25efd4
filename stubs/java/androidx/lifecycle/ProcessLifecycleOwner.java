/*
 * Stand-in for the lifecycle library's process-wide lifecycle owner that only
 * androidx.activity.DispatchTask names: counts started and resumed activities and sends pause and
 * stop events to its registry.
 */
package androidx.lifecycle;

public final class ProcessLifecycleOwner {
    /** Activities started. */
    public int startedCounter;
    /** Activities resumed. */
    public int resumedCounter;
    /** Whether the pause event was sent. */
    public boolean pauseSent;
    /** Whether the stop event was sent. */
    public boolean stopSent;
    /** Where the events go. */
    public Registry registry;

    public interface Registry {
        void handleLifecycleEvent(Lifecycle.Event event);
    }
}
