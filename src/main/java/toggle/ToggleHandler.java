/*
 * Holds one callback that is told whether a toggle is now on.
 */
package toggle;

public final class ToggleHandler {
    public Callback callback;

    public interface Callback {
        void onToggled(boolean on);
    }
}
