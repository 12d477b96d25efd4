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

/**
 * Keeps the VPN connection state and active protocol, persists it across restarts, and listens for
 * state broadcasts from the Xray and whitelist services.
 */
public final class VpnStateManager {
    public final GoBackend backend;
    public volatile ConnectionListener callback;
    public final Context context;
    public final SharedPreferences prefs;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final DorvaRaTunnel stateWatcher = new DorvaRaTunnel(this);
    /**
     * The states used here are 1 after a reset, 2 while a change is in progress and 3 when
     * restored as connected.
     */
    public volatile int connectionState = 1;
    public volatile int protocolId = 1;
    public volatile boolean xrayActive = false;
    public volatile boolean whitelistActive = false;

    public VpnStateManager(DorvaRaApplication dorvaRaApplication) {
        ConnectionReceiver connectionReceiver = new ConnectionReceiver(this, 0);
        ConnectionReceiver connectionReceiver2 = new ConnectionReceiver(this, 1);
        this.context = dorvaRaApplication.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("dorvara_tunnel_state", 0);
        this.backend = new GoBackend(this.context);
        IntentFilter intentFilter = new IntentFilter("ru.dorvara.app.XRAY_STATE");
        IntentFilter intentFilter2 = new IntentFilter("ru.dorvara.app.WHITELIST_STATE");
        // On API 33 and later a receiver must declare its export flag; 4 marks it not exported, so
        // only this app can send these state broadcasts.
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(connectionReceiver, intentFilter, 4);
            this.context.registerReceiver(connectionReceiver2, intentFilter2, 4);
        } else {
            this.context.registerReceiver(connectionReceiver, intentFilter);
            this.context.registerReceiver(connectionReceiver2, intentFilter2);
        }
        // Runs last, after prefs and context are set, because it reads both.
        restoreState();
    }

    /**
     * Polls every 50 ms for up to 8 seconds until the Xray side reports it released the VPN
     * interface, and fails otherwise so another tunnel is not started over it.
     */
    public final void awaitXrayRelease() throws InterruptedException {
        long currentTimeMillis = System.currentTimeMillis() + 8000;
        while (this.xrayActive && System.currentTimeMillis() < currentTimeMillis) {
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
        // The in-progress state is published before the work is queued, so the UI reflects it at
        // once; the single-thread executor runs changes one at a time.
        this.connectionState = 2;
        notifyStateChanged();
        this.executor.execute(new DispatchTask(10, this));
    }

    public final void reportError(Exception exc) {
        ConnectionListener connectionListener = this.callback;
        if (connectionListener != null) {
            String message = exc.getMessage();
            // A null, empty or whitespace-only message is replaced with a generic one; code points
            // are used so surrogate pairs are tested as single characters.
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

    public final void notifyStateChanged() {
        ConnectionListener connectionListener = this.callback;
        if (connectionListener != null) {
            // State and protocol are copied first so the UI task sees one consistent pair even if
            // the volatile fields change meanwhile.
            int state = this.connectionState;
            int protocol = this.protocolId;
            MainActivity mainActivity = (MainActivity) connectionListener;
            mainActivity.runOnUiThread(new ConnectionStateRunnable(mainActivity, state, protocol));
        }
    }

    public final void saveConnectedState(int protocol) {
        this.prefs.edit().putBoolean("connected", true).putString("protocol", ProtocolHelper.nameOf(protocol)).apply();
    }

    /**
     * Restores "connected" only if the system still has a VPN transport network and the prefs say
     * connected; with no VPN network the saved state is dropped.
     */
    public final void restoreState() {
        boolean vpnPresent;
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService("connectivity");
        Network[] allNetworks = connectivityManager.getAllNetworks();
        int length = allNetworks.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                vpnPresent = false;
                break;
            }
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(allNetworks[i]);
            // Transport 4 is NetworkCapabilities.TRANSPORT_VPN.
            if (networkCapabilities != null && networkCapabilities.hasTransport(4)) {
                vpnPresent = true;
                break;
            }
            i++;
        }
        if (vpnPresent && this.prefs.getBoolean("connected", false)) {
            try {
                this.protocolId = ProtocolHelper.fromName(this.prefs.getString("protocol", "AMNEZIA_WG"));
            } catch (IllegalArgumentException unused) {
                this.protocolId = 1;
            }
            this.connectionState = 3;
            // Protocol 2 implies Xray and protocol 3 implies whitelist mode, so the flags match
            // the restored protocol.
            this.xrayActive = this.protocolId == 2;
            this.whitelistActive = this.protocolId == 3;
            return;
        }
        this.connectionState = 1;
        if (!vpnPresent) {
            clearState();
        }
    }

    public final void stopWhitelist() throws InterruptedException {
        // Checks the protocol too, so a stop is still sent if the active flag has not been set
        // yet.
        if (this.whitelistActive || this.protocolId == 3) {
            Context context = this.context;
            context.startService(new Intent(context, WhitelistVpnService.class).setAction("ru.dorvara.app.WHITELIST_STOP"));
            long currentTimeMillis = System.currentTimeMillis() + 8000;
            while (this.whitelistActive && System.currentTimeMillis() < currentTimeMillis) {
                Thread.sleep(50L);
            }
            // The extra 300 ms pause runs even when the 8-second wait ran out without the flag
            // clearing.
            Thread.sleep(300L);
        }
    }
}
