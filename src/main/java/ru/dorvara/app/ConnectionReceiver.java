/*
 * Turns connection broadcasts into updates of the shared VpnStateManager. Mode 0 handles protocol
 * 2 and sets xrayActive; any other mode handles protocol 3 and sets whitelistActive. Each reads
 * the connected and error extras, moves the state to 3 or 1, saves or clears the stored state and
 * notifies. A non-blank error then goes to the callback.
 */
package ru.dorvara.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ConnectionReceiver extends BroadcastReceiver {
    public final VpnStateManager owner;
    /**
     * Fixed at construction; it decides which protocol id and which active flag a broadcast
     * updates.
     */
    public final int mode;

    public ConnectionReceiver(VpnStateManager owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 0: {
                boolean connected = intent.getBooleanExtra("connected", false);
                owner.xrayActive = connected;
                // State is taken over only when protocol 2 is already current or now connected.
                // For example, with protocolId 1 a disconnect broadcast changes only xrayActive.
                if (owner.protocolId == 2 || connected) {
                    owner.protocolId = 2;
                    // 3 when connected, 1 otherwise; the same value drives whether the state is
                    // saved or cleared just below.
                    owner.connectionState = connected ? 3 : 1;
                    if (connected) {
                        owner.saveConnectedState(2);
                    } else {
                        owner.clearState();
                    }
                    owner.notifyStateChanged();
                }
                String error = intent.getStringExtra("error");
                int i = 0;
                if (error != null) {
                    // Walks code points until it finds one that is not whitespace. An empty or
                    // all-blank error such as "  " ends the loop and is ignored.
                    while (true) {
                        int len = error.length();
                        if (i >= len) break;
                        int cp = error.codePointAt(i);
                        if (!Character.isWhitespace(cp)) {
                            // A real error forces state 1 and notifies, then returns so that
                            // nothing after it runs.
                            owner.connectionState = 1;
                            owner.notifyStateChanged();
                            // The callback may be null; when set, it is cast to MainActivity, so
                            // any other ConnectionListener would throw ClassCastException.
                            ConnectionListener listener = owner.callback;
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
                boolean connected = intent.getBooleanExtra("connected", false);
                owner.whitelistActive = connected;
                if (owner.protocolId == 3 || connected) {
                    owner.protocolId = 3;
                    owner.connectionState = connected ? 3 : 1;
                    if (connected) {
                        owner.saveConnectedState(3);
                    } else {
                        owner.clearState();
                    }
                    owner.notifyStateChanged();
                }
                String error = intent.getStringExtra("error");
                // Like the state change above, an error counts only while this protocol is current.
                int i = 0;
                if (error != null && owner.protocolId == 3) {
                    while (true) {
                        int len = error.length();
                        if (i >= len) break;
                        int cp = error.codePointAt(i);
                        if (!Character.isWhitespace(cp)) {
                            owner.connectionState = 1;
                            // This branch also clears the saved state before notifying, on top of
                            // the state 1 already set.
                            owner.clearState();
                            owner.notifyStateChanged();
                            ConnectionListener listener = owner.callback;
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
        }
    }
}
