/*
 * Stand-in for the AmneziaWG library's userspace backend. A device stand-in: it keeps each
 * tunnel's state and tells the tunnel when it changes, but brings up no network interface.
 */
package org.amnezia.awg.backend;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.amnezia.awg.config.Config;

public final class GoBackend {
    private final Map<Tunnel, Tunnel.State> states = new HashMap<>();

    public GoBackend(Context context) {
        // The stand-in device needs nothing from the context.
    }

    // Nothing to refresh: the stand-in keeps no device state beyond the map.
    public static void a(GoBackend backend) {
    }

    public synchronized Tunnel.State getState(Tunnel tunnel) {
        Tunnel.State state = states.get(tunnel);
        return state == null ? Tunnel.State.DOWN : state;
    }

    /**
     * Moves the tunnel to the given state (TOGGLE flips it) and returns the new state. Going UP
     * needs a config. The tunnel is told only when its state changes, outside the lock.
     */
    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        Tunnel.State next;
        synchronized (this) {
            Tunnel.State current = getState(tunnel);
            next = state;
            if (state == Tunnel.State.TOGGLE) {
                next = current == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
            }
            if (next == Tunnel.State.UP && config == null) {
                throw new IllegalArgumentException("No config to bring tunnel " + tunnel.getName() + " up");
            }
            if (next == current) {
                return current;
            }
            if (next == Tunnel.State.UP) {
                states.put(tunnel, Tunnel.State.UP);
            } else {
                states.remove(tunnel);
            }
        }
        tunnel.onStateChange(next);
        return next;
    }
}
