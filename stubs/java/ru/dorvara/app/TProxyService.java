/*
 * Stand-in for the native tun-to-SOCKS bridge (hev-socks5-tunnel's TProxyService). It checks and
 * records what it is given; it moves no packets.
 */
package ru.dorvara.app;

import java.io.File;

public final class TProxyService {
    private static String runningConfigPath;
    private static int runningFd = -1;

    private TProxyService() {
    }

    // Starts the bridge with its config file on the tun descriptor fd.
    public static synchronized void startService(String configPath, int fd) {
        if (configPath == null || !new File(configPath).isFile()) {
            throw new IllegalArgumentException("No bridge config file at " + configPath);
        }
        if (fd < 0) {
            throw new IllegalArgumentException("Bad tun descriptor " + fd);
        }
        runningConfigPath = configPath;
        runningFd = fd;
    }

    public static synchronized void stopService() {
        runningConfigPath = null;
        runningFd = -1;
    }
}
