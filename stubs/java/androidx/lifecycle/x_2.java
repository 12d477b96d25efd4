/*
 * Stand-in for the lifecycle library's process-wide lifecycle owner (obfuscated name) that only
 * androidx.activity.DispatchTask names: counts started and resumed activities and sends pause and stop
 * events to its receiver.
 */
package androidx.lifecycle;

public final class x_2 {
    /** Activities started. */
    public int a;
    /** Activities resumed. */
    public int b;
    /** Whether the pause event was sent. */
    public boolean c;
    /** Whether the stop event was sent. */
    public boolean d;
    /** Where the events go. */
    public Events f;

    public interface Events {
        void d(Lifecycle.Event event);
    }
}
