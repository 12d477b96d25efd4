/*
 * Applies a VPN state change reported together with a protocol number. When the state is 3 (UP),
 * it also finishes the analytics for the pending connect attempt.
 */
package ru.dorvara.app;

import protocol.ProtocolHelper;

public final class ConnectionStateRunnable implements Runnable {

    public final MainActivity activity;
    public final int state;
    public final int protocol;

    public ConnectionStateRunnable(MainActivity activity, int state, int protocol) {
        this.activity = activity;
        this.state = state;
        this.protocol = protocol;
    }

    @Override
    public final void run() {
        // The UI is updated only while screen 1 is showing, but the analytics below run whatever
        // screen is current.
        if (activity.screen == 1) {
            activity.updateConnectionState(state, protocol);
        }
        if (state == 3) {
            String connectionId = activity.connectionId;
            // connectionId is set by the connect click and cleared here, so connect_success and
            // the saved session keys are written once per attempt. Later state-3 reports find a
            // null id and skip this.
            if (connectionId != null) {
                activity.connectionId = null;
                // These keys are what the disconnect click in ClickHandler reads back to compute
                // the session length.
                activity.prefs.edit().putString("analytics_connection_id", connectionId).putString("analytics_protocol", ProtocolHelper.nameOf(protocol)).putLong("analytics_connected_at", System.currentTimeMillis()).apply();
                activity.logEvent("connect_success", protocol, connectionId, null);
            }
            if (protocol != 3) {
                activity.connect();
            }
        }
    }
}
