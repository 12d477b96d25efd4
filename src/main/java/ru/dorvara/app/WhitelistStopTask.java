/*
 * Stops the whitelist VPN service, on request (action 0) or after a connection timeout (any other
 * action). It marks the stop, tears down the tunnel, broadcasts the disconnected state, removes
 * the foreground notification and stops the service.
 */
package ru.dorvara.app;

import android.app.Service;

public final class WhitelistStopTask implements Runnable {
    public final int action;
    public final WhitelistVpnService service;

    public WhitelistStopTask(WhitelistVpnService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                service.stopRequested = true;
                service.stopTunnel();
                service.broadcastState(false, null);
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                service.stopSelf();
                return;
            default:
                // The timeout path does nothing once a stop is under way, so a timeout that fires
                // after a normal stop sends no second failure broadcast.
                if (service.stopRequested) {
                    return;
                }
                service.stopRequested = true;
                service.stopTunnel();
                service.broadcastState(false, "Не удалось подключить «Белые списки» за 30 секунд. Мобильная сеть не пропустила транспорт. Попробуйте ещё раз или выберите другой режим.");
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                service.stopSelf();
                return;
        }
    }
}
