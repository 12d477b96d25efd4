package ru.dorvara.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mode 0 tracks protocol 2 through xrayActive; any other mode tracks protocol 3 through
 * whitelistActive.
 */
public final class ConnectionReceiver extends BroadcastReceiver {
    public final VpnStateManager owner;
    public final int mode;

    public ConnectionReceiver(VpnStateManager owner, int mode) {
        super();
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 0: {
                // A missing extra counts as disconnected.
                boolean connected = intent.getBooleanExtra("connected", false);
                owner.xrayActive = connected;
                VpnStateManager vpn = owner;
                // A connect broadcast always claims protocolId. A disconnect changes state only if
                // this protocol is already current, so it cannot reset another protocol's session.
                // State becomes 3 when connected, otherwise 1.
                if (vpn.protocolId == 2 || connected) {
                    vpn.protocolId = 2;
                    vpn.connectionState = connected ? 3 : 1;
                    if (connected) {
                        vpn.saveConnectedState(2);
                    } else {
                        vpn.clearState();
                    }
                    vpn.notifyStateChanged();
                }
                String error = intent.getStringExtra("error");
                // An error counts only if it holds a non-whitespace code point; null or blank
                // errors are ignored. A real error forces state 1 even when connected was true.
                int i = 0;
                if (error != null) {
                    while (true) {
                        int len = error.length();
                        if (i >= len) break;
                        int cp = error.codePointAt(i);
                        if (!Character.isWhitespace(cp)) {
                            vpn.connectionState = 1;
                            vpn.notifyStateChanged();
                            ConnectionListener listener = vpn.callback;
                            if (listener != null) {
                                ((MainActivity) listener).onConnectFailed(error);
                            }
                            return;
                        }
                        i += Character.charCount(cp);
                    }
                }
                break;
            }
            default: {
                boolean connected2 = intent.getBooleanExtra("connected", false);
                owner.whitelistActive = connected2;
                VpnStateManager vpn2 = owner;
                if (vpn2.protocolId == 3 || connected2) {
                    vpn2.protocolId = 3;
                    vpn2.connectionState = connected2 ? 3 : 1;
                    if (connected2) {
                        vpn2.saveConnectedState(3);
                    } else {
                        vpn2.clearState();
                    }
                    vpn2.notifyStateChanged();
                }
                String error2 = intent.getStringExtra("error");
                // Like the state change above, an error counts only while this protocol is current.
                int i = 0;
                if (error2 != null && vpn2.protocolId == 3) {
                    while (true) {
                        int len = error2.length();
                        if (i >= len) break;
                        int cp = error2.codePointAt(i);
                        if (!Character.isWhitespace(cp)) {
                            vpn2.connectionState = 1;
                            // Unlike mode 0, this path also clears the saved state on error.
                            vpn2.clearState();
                            vpn2.notifyStateChanged();
                            ConnectionListener listener = vpn2.callback;
                            if (listener != null) {
                                ((MainActivity) listener).onConnectFailed(error2);
                            }
                            return;
                        }
                        i += Character.charCount(cp);
                    }
                }
                break;
            }
        }
    }
}
