package ru.dorvara.app;

import android.app.Application;

/**
 * Holds the app-wide stores: the session token, the cached whitelist config, the VPN state and the
 * analytics queue.
 */
public final class DorvaRaApplication extends Application {
    public SecureStore tokenStore;
    public SecureStore configStore;
    public VpnStateManager vpnController;
    public AnalyticsQueue analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        tokenStore = new SecureStore(this, 0);
        configStore = new SecureStore(this, 1);
        vpnController = new VpnStateManager(this);
        analytics = new AnalyticsQueue(getSharedPreferences("dorvara_analytics", MODE_PRIVATE), tokenStore);
    }
}
