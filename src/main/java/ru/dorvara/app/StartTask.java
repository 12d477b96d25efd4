package ru.dorvara.app;

import android.app.Service;

import androidx.activity.DispatchTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import libXray.LibXray;

import org.json.JSONObject;

/**
 * Start work of a VPN service on its executor: kind 0 starts Xray in XrayVpnService, any other
 * kind starts the whitelist helper in WhitelistVpnService. config is the protocol's config text.
 */
public final class StartTask implements Runnable {
    public final Object service;
    public final int kind;
    public final String config;

    public StartTask(Object service, int kind, String config) {
        this.service = service;
        this.kind = kind;
        this.config = config;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                XrayVpnService service = (XrayVpnService) this.service;
                try {
                    // The app itself stays outside the tunnel, so its API calls go direct.
                    service.vpnInterface = service.new Builder().setSession("DorvaRa").addAddress("10.10.10.2", 32).addRoute("0.0.0.0", 0).addDnsServer("1.1.1.1").addDisallowedApplication(service.getPackageName()).setMtu(1500).establish();
                    if (service.vpnInterface == null) {
                        throw new IllegalStateException("Не удалось создать VPN-интерфейс");
                    }
                    LibXray.registerDialerController(new DialerAdapter(0, service));
                    JSONObject reply = new JSONObject(LibXray.invoke(new JSONObject().put("apiVersion", 1).put("method", "runXray").put("payload", new JSONObject().put("config", this.config)).toString()));
                    if (!reply.optBoolean("success", false)) {
                        throw new IllegalStateException(reply.optString("error", "Не удалось запустить Xray"));
                    }
                    service.xrayRunning = true;
                    // The bridge reads packets from the tun descriptor and hands them to Xray's
                    // SOCKS inbound on 127.0.0.1:10808.
                    File bridgeConfig = new File(service.getFilesDir(), "tproxy.yaml");
                    try (FileOutputStream out = new FileOutputStream(bridgeConfig)) {
                        out.write("tunnel:\n  mtu: 1500\nsocks5:\n  address: 127.0.0.1\n  port: 10808\n  udp: udp\n".getBytes(StandardCharsets.UTF_8));
                    }
                    TProxyService.startService(bridgeConfig.getAbsolutePath(), service.vpnInterface.getFd());
                    service.tproxyRunning = true;
                    service.broadcastState(true, null);
                } catch (Exception e) {
                    service.broadcastState(false, e.getMessage() == null ? e.toString() : e.getMessage());
                    new DispatchTask(11, service).run();
                }
                return;
            }
            default: {
                WhitelistVpnService service = (WhitelistVpnService) this.service;
                String message;
                try {
                    JSONObject json = new JSONObject(this.config);
                    int port;
                    // A port that is free now; the helper listens on it for the local tunnel.
                    try (ServerSocket socket = new ServerSocket(0)) {
                        port = socket.getLocalPort();
                    }
                    Process process = new ProcessBuilder(new File(service.getApplicationInfo().nativeLibraryDir, "libwdtt.so").getPath(),
                            "--server", WhitelistVpnService.requireString(json, "server"),
                            "--public-key", WhitelistVpnService.requireString(json, "public_key"),
                            "--address", WhitelistVpnService.requireString(json, "address"),
                            "--allowed-ips", WhitelistVpnService.requireString(json, "allowed_ips"),
                            "--listen", "127.0.0.1:" + port).redirectErrorStream(true).start();
                    synchronized (service.processLock) {
                        service.process = process;
                        // A stop that came before the process was kept could not destroy it.
                        if (service.stopRequested) process.destroy();
                    }
                    service.configTimeout = service.scheduler.schedule(new WhitelistStopTask(service, 1), 30, TimeUnit.SECONDS);
                    service.readProcessEvents(process, port);
                    message = "Компонент белых списков завершился";
                } catch (Exception e) {
                    message = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                // A requested stop (or the timeout, which sets the same flag) ends without an
                // error of its own; anything else is a failure of the helper.
                if (service.stopRequested) {
                    new WhitelistStopTask(service, 0).run();
                    return;
                }
                service.stopTunnel();
                service.broadcastState(false, message);
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                service.stopSelf();
                return;
            }
        }
    }
}
