/*
 * Holds one listener that is called with a switch's new checked state.
 */
package switches;

public final class SwitchController {
    public Listener listener;

    public interface Listener {
        void onSwitchChanged(boolean checked);
    }
}
