/*
 * Stand-in for the AmneziaWG library's tunnel handle: the app names a tunnel and is told when the
 * backend changes its state.
 */
package org.amnezia.awg.backend;

public interface Tunnel {
    String getName();

    void onStateChange(State newState);

    enum State {
        DOWN,
        TOGGLE,
        UP
    }
}
