package ru.dorvara.app;

/**
 * Stops the whitelist VPN service; action 0 is an explicit stop, any other value is the connection
 * timeout.
 */
public final class WhitelistStopTask implements Runnable {
    public final int action;
    public final WhitelistVpnService service;

    public WhitelistStopTask(WhitelistVpnService whitelistVpnService, int action) {
        this.action = action;
        this.service = whitelistVpnService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                WhitelistVpnService whitelistVpnService = this.service;
                // The flag is set before tearing down so a later timeout task sees it and does
                // nothing.
                whitelistVpnService.stopRequested = true;
                whitelistVpnService.stopTunnel();
                whitelistVpnService.broadcastState(false, null);
                whitelistVpnService.stopForeground(1);
                whitelistVpnService.stopSelf();
                return;
            default:
                WhitelistVpnService whitelistVpnService2 = this.service;
                // A timeout after a stop already began is ignored, so no failure message is
                // broadcast for a user stop.
                if (whitelistVpnService2.stopRequested) {
                    return;
                }
                whitelistVpnService2.stopRequested = true;
                whitelistVpnService2.stopTunnel();
                whitelistVpnService2.broadcastState(false, "Не удалось подключить «Белые списки» за 30 секунд. Мобильная сеть не пропустила транспорт. Попробуйте ещё раз или выберите другой режим.");
                whitelistVpnService2.stopForeground(1);
                whitelistVpnService2.stopSelf();
                return;
        }
    }
}
