/*
 * Maps backend tunnel state changes onto VpnStateManager, but only while protocolId is 1. UP sets
 * state 3 and saves protocol 1; any other state sets 1 and clears the saved state. It notifies in
 * both cases.
 */
package ru.dorvara.app;

import org.amnezia.awg.backend.Tunnel;

public final class DorvaRaTunnel implements Tunnel {
    public final VpnStateManager owner;

    public DorvaRaTunnel(VpnStateManager owner) {
        this.owner = owner;
    }

    @Override
    public final String getName() {
        return "DorvaRa";
    }

    @Override
    public final void onStateChange(Tunnel.State newState) {
        if (owner.protocolId != 1) {
            return;
        }
        owner.connectionState = newState == Tunnel.State.UP ? 3 : 1;
        if (owner.connectionState == 3) {
            owner.saveConnectedState(1);
        } else {
            owner.clearState();
        }
        owner.notifyStateChanged();
    }
}
