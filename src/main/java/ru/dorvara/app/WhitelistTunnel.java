/*
 * A backend tunnel handle with the fixed name DorvaRaWhitelist; any state changes reported to it
 * are ignored.
 */
package ru.dorvara.app;

import org.amnezia.awg.backend.Tunnel;

public final class WhitelistTunnel implements Tunnel {
    @Override
    public final String getName() {
        return "DorvaRaWhitelist";
    }

    @Override
    public final void onStateChange(Tunnel.State state) {
    }
}
