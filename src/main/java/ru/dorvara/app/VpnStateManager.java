/*
 * Tracks the app's VPN connection state and reports it to MainActivity. The state is held in
 * volatile fields: connectionState, protocolId, and flags for the Xray and whitelist modes. Other
 * threads poll or update them, and the constructor registers two receivers for the Xray and
 * whitelist state broadcasts. At startup, saved state from shared preferences is trusted only
 * while the system still reports a VPN network. Changes run on a single-thread executor, and
 * notifyStateChanged posts each new state to MainActivity's UI thread.
 */
package ru.dorvara.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import androidx.activity.DispatchTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.amnezia.awg.backend.GoBackend;

import protocol.ProtocolHelper;

public final class VpnStateManager {
    public final GoBackend backend;
    /**
     * Each caller reads this once into a local, because another thread may set or clear it. It is
     * cast to MainActivity when used.
     */
    public volatile ConnectionListener callback;
    public final Context context;
    public final SharedPreferences prefs;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final DorvaRaTunnel stateWatcher = new DorvaRaTunnel(this);
    /**
     * The state is 1 when no connection is restored, 2 while changeConnectionState is in progress,
     * and 3 when a connection is restored. restoreState derives xrayActive from protocol 2 and
     * whitelistActive from protocol 3, with 1 as the default protocol.
     */
    public volatile int connectionState = 1;
    public volatile int protocolId = 1;
    /**
     * These are volatile so that the polling loops in awaitXrayRelease and stopWhitelist see
     * writes made on other threads.
     */
    public volatile boolean xrayActive = false;
    public volatile boolean whitelistActive = false;

    public VpnStateManager(DorvaRaApplication application) {
        ConnectionReceiver xrayReceiver = new ConnectionReceiver(this, 0);
        ConnectionReceiver whitelistReceiver = new ConnectionReceiver(this, 1);
        this.context = application.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("dorvara_tunnel_state", Context.MODE_PRIVATE);
        this.backend = new GoBackend(this.context);
        IntentFilter xrayFilter = new IntentFilter("ru.dorvara.app.XRAY_STATE");
        IntentFilter whitelistFilter = new IntentFilter("ru.dorvara.app.WHITELIST_STATE");
        // On API 33 and later a receiver must declare its export flag; these are not exported, so
        // only this app can send these state broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(xrayReceiver, xrayFilter, Context.RECEIVER_NOT_EXPORTED);
            this.context.registerReceiver(whitelistReceiver, whitelistFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(xrayReceiver, xrayFilter);
            this.context.registerReceiver(whitelistReceiver, whitelistFilter);
        }
        // restoreState runs last because it needs the context and prefs set above.
        restoreState();
    }

    /**
     * Polls every 50 ms for up to 8 seconds for xrayActive to clear, then throws
     * IllegalStateException if it is still set. It sleeps on the calling thread, so that thread
     * must not be the UI thread.
     */
    public final void awaitXrayRelease() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 8000;
        while (this.xrayActive && System.currentTimeMillis() < deadline) {
            Thread.sleep(50L);
        }
        if (this.xrayActive) {
            throw new IllegalStateException("Xray не успел освободить VPN-интерфейс");
        }
    }

    public final void clearState() {
        this.prefs.edit().clear().apply();
    }

    // Marks the connection as changing and performs the change on the executor
    public final void changeConnectionState() {
        // The listener is notified of state 2 before DispatchTask code 10 is queued on the
        // executor.
        this.connectionState = 2;
        notifyStateChanged();
        this.executor.execute(new DispatchTask(10, this));
    }

    /**
     * A null, empty or whitespace-only message is replaced with a default Russian text about
     * failing to change the connection state. Whitespace is tested per code point, so " \t" counts
     * as blank. Unlike notifyStateChanged, this calls onConnectFailed on the current thread.
     */
    public final void reportError(Exception error) {
        ConnectionListener connectionListener = this.callback;
        if (connectionListener != null) {
            String message = error.getMessage();
            boolean blank = true;
            if (message != null) {
                int length = message.length();
                int codePoint;
                for (int i = 0; i < length; i += Character.charCount(codePoint)) {
                    codePoint = message.codePointAt(i);
                    if (!Character.isWhitespace(codePoint)) {
                        blank = false;
                        break;
                    }
                }
            }
            if (blank) {
                message = "Не удалось изменить состояние подключения";
            }
            ((MainActivity) connectionListener).onConnectFailed(message);
        }
    }

    /**
     * State and protocol are copied into locals before posting, so the runnable shows the pair as
     * it was at this call, even if the fields change before the UI thread runs it.
     */
    public final void notifyStateChanged() {
        ConnectionListener connectionListener = this.callback;
        if (connectionListener != null) {
            int state = this.connectionState;
            int protocol = this.protocolId;
            MainActivity mainActivity = (MainActivity) connectionListener;
            mainActivity.runOnUiThread(new ConnectionStateRunnable(mainActivity, state, protocol));
        }
    }

    /**
     * The protocol is saved by name, and restoreState maps that name back to an id with
     * ProtocolHelper.fromName.
     */
    public final void saveConnectedState(int protocol) {
        this.prefs.edit().putBoolean("connected", true).putString("protocol", ProtocolHelper.nameOf(protocol)).apply();
    }

    /**
     * Scans every network for the VPN transport. Saved state is trusted only when a VPN network
     * exists and the connected flag is set; for example, a saved name that maps to 2 gives state 3
     * with xrayActive true.
     */
    public final void restoreState() {
        boolean vpnPresent;
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] allNetworks = connectivityManager.getAllNetworks();
        int length = allNetworks.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                vpnPresent = false;
                break;
            }
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(allNetworks[i]);
            if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                vpnPresent = true;
                break;
            }
            i++;
        }
        if (vpnPresent && this.prefs.getBoolean("connected", false)) {
            try {
                this.protocolId = ProtocolHelper.fromName(this.prefs.getString("protocol", "AMNEZIA_WG"));
            } catch (IllegalArgumentException ignored) {
                this.protocolId = 1;
            }
            this.connectionState = 3;
            this.xrayActive = this.protocolId == 2;
            this.whitelistActive = this.protocolId == 3;
            return;
        }
        this.connectionState = 1;
        // Saved prefs are wiped only when no VPN network exists. A VPN without the connected flag
        // leaves them in place while the state becomes 1.
        if (!vpnPresent) {
            clearState();
        }
    }

    /**
     * Acts only when whitelist mode looks active, by flag or by protocol 3. It asks
     * WhitelistVpnService to stop, polls every 50 ms for up to 8 seconds for whitelistActive to
     * clear, then always waits 300 ms more. It returns without error even if the flag never
     * cleared.
     */
    public final void stopWhitelist() throws InterruptedException {
        if (this.whitelistActive || this.protocolId == 3) {
            this.context.startService(new Intent(this.context, WhitelistVpnService.class).setAction("ru.dorvara.app.WHITELIST_STOP"));
            long deadline = System.currentTimeMillis() + 8000;
            while (this.whitelistActive && System.currentTimeMillis() < deadline) {
                Thread.sleep(50L);
            }
            Thread.sleep(300L);
        }
    }
}
