/*
 * Stand-in for the AmneziaWG library's awg-quick (kernel module) backend, which the app only names.
 */
package org.amnezia.awg.backend;

public final class AwgQuickBackend {
    // Nothing to refresh: the stand-in has no kernel device.
    public static void a(AwgQuickBackend backend) {
    }
}
