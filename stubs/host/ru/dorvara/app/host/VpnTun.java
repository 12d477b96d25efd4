/*
 * Stand-in for the device's VPN: Robolectric's VpnService.Builder.establish() returns null and its
 * VpnService.protect(int) protects nothing. This shadow of the Builder gives, as the device does,
 * no interface while the app is not prepared (VpnService.prepare returns an intent) and otherwise
 * the descriptor of a fresh temp file in place of the tun; Protect, a VpnService shadow, protects
 * every descriptor it is given. The Builder's address parsing and app check, which need parts of
 * Android that Robolectric lacks, are done with the host's means.
 */
package ru.dorvara.app.host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.Builder.class)
public class VpnTun {
    @RealObject
    private VpnService.Builder builder;

    // The framework parses these with InetAddress.parseNumericAddress, which only Android's
    // libcore has; the host parses them with InetAddress.getByName (numeric, so no lookup).
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    // The framework checks an app through IPackageManager, which Robolectric leaves null.
    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Implements(VpnService.class)
    public static class Protect extends ShadowVpnService {
        @Implementation
        protected boolean protect(int fd) {
            return true;
        }
    }
}
