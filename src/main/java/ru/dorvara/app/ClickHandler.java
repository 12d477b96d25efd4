/*
 * Routes clicks from several views through one listener, choosing the action by the integer kind
 * given at construction and casting payload to the type that branch expects. Kinds 0 to 2 expect
 * payload to be a MainActivity, and any other kind runs payload as a Runnable, so a payload of the
 * wrong type fails with ClassCastException at click time. Kind 0 signs out locally and then hands
 * the old token to a MainActivityTask on the activity's executor. Kind 1 toggles the VPN: it logs
 * analytics when going down and starts a fetch-and-connect task when going up.
 */
package ru.dorvara.app;

import android.view.View;

import java.util.UUID;

import protocol.ProtocolHelper;

public final class ClickHandler implements View.OnClickListener {

    public final int kind;
    public final Object payload;

    public ClickHandler(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.payload;
                // Read before the local teardown steps below, so the background task gets the
                // token as it was at click time.
                String token = activity.app.tokenStore.readToken();
                activity.app.vpnController.changeConnectionState();
                VpnConfigHelper.cancelReminders(activity);
                activity.clearCachedData();
                activity.profile = null;
                activity.showLogin();
                // Only notify the server when the token has a non-whitespace character
                if (token != null) {
                    // Walks by code point, so a surrogate pair counts as one character. For "  ab"
                    // the loop skips two spaces, finds 'a' at index 2 and starts the task once. An
                    // empty or all-whitespace token returns without starting it.
                    for (int i = 0; i < token.length(); ) {
                        int codePoint = token.codePointAt(i);
                        if (!Character.isWhitespace(codePoint)) {
                            activity.executor.execute(new MainActivityTask(activity, token, 2));
                            return;
                        }
                        i += Character.charCount(codePoint);
                    }
                    return;
                }
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.payload;
                // State 3 is the connected state (the diagnostics report in MainActionTask labels
                // it UP), so this branch disconnects.
                if (activity.app.vpnController.connectionState == 3) {
                    activity.setBusy(true);
                    String connectionId = activity.prefs.getString("analytics_connection_id", null);
                    long connectedAt = activity.prefs.getLong("analytics_connected_at", 0);
                    String protocolName = activity.prefs.getString("analytics_protocol", null);
                    // Analytics are logged only when all three saved values exist and the start
                    // time is positive; otherwise the disconnect still happens, just without an
                    // event.
                    if (connectionId != null && connectedAt > 0 && protocolName != null) {
                        // Stays 3 when ProtocolHelper.fromName does not recognise the saved name.
                        int protocol = 3;
                        try {
                            protocol = ProtocolHelper.fromName(protocolName);
                        } catch (IllegalArgumentException ignored) {
                        }
                        // Removing the keys means a later disconnect finds them missing and logs
                        // nothing more for this session.
                        activity.prefs.edit().remove("analytics_connection_id").remove("analytics_connected_at").remove("analytics_protocol").apply();
                        // Duration is in whole seconds and clamped at 0 if the clock went
                        // backwards. For example, connected at 1,000,000 ms with now at 1,095,500
                        // ms gives 95 seconds.
                        activity.logEvent("disconnect", protocol, connectionId, Math.max(0L, (System.currentTimeMillis() - connectedAt) / 1000));
                    }
                    activity.app.vpnController.changeConnectionState();
                    return;
                }
                // State 2 (CONNECTING) ignores the click, so a second connect attempt is not
                // started.
                if (activity.app.vpnController.connectionState == 2) {
                    return;
                }
                String token = activity.app.tokenStore.readToken();
                // With no stored token the user is sent to login instead of connecting.
                if (token == null) {
                    activity.showLogin();
                    return;
                }
                activity.setBusy(true);
                activity.statusView.setText("Получаю настройки Белые списки…");
                // A fresh id per attempt ties connect_start to the later connect_success.
                // ConnectionStateRunnable logs that event, then reads and clears this field.
                activity.connectionId = UUID.randomUUID().toString();
                activity.logEvent("connect_start", 3, activity.connectionId, null);
                activity.executor.execute(new MainActivityTask(activity, token, 1));
                return;
            }
            case 2:
                ((MainActivity) this.payload).openUrl("about:blank");
                return;
            default:
                ((Runnable) this.payload).run();
                return;
        }
    }
}
