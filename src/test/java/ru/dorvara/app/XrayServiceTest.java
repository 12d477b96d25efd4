/*
 * Tests the Xray VPN path. VpnConfigHelper turns a server JSON config, plus subscription text that
 * holds a vless link, into a client config. XrayVpnService is started with an XRAY_START intent
 * carrying that config and stopped with XRAY_STOP or onRevoke. The VpnTun shadows replace the
 * platform's VPN interface calls, and VpnTun.Protect is added only in tests that need the outbound
 * socket protected. start() and settle() drain the service's executor and the main looper, so
 * assertions see finished start-up or shutdown. State 3 reads as connected, 1 as disconnected, and
 * protocol 2 as Xray.
 */
package ru.dorvara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.FileDescriptor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import ru.dorvara.app.host.VpnTun;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnTun.class)
public class XrayServiceTest {
    /**
     * The link carries a flow, an sni, two alpn values and a "#n" name; the tests check that the
     * flow is dropped and the sni is used.
     */
    static final String LINK = "vless://u@h:443?flow=xtls-rprx-vision&sni=site.example&alpn=h2&alpn=h3#n";

    static String config() throws Exception {
        // The subscription text puts a non-link line "x" before the link, so the builder must find
        // the link among other lines.
        return VpnConfigHelper.buildXrayConfig(new JSONObject("{outbounds:[{tag:'x',protocol:'vless',settings:{flow:'f',vnext:[{address:'h',users:[{id:'u',flow:'f'}]}]},"
                + "streamSettings:{security:'reality',realitySettings:{target:'t',dest:'d',serverNames:['a'],privateKey:'k',publicKey:'p'}}}]}"), "x\n" + LINK);
    }

    static ServiceController<XrayVpnService> start(String config) throws Exception {
        ServiceController<XrayVpnService> c = Robolectric.buildService(XrayVpnService.class,
                new Intent("ru.dorvara.app.XRAY_START").putExtra("config", config)).create().startCommand(0, 1);
        settle(c.get());
        return c;
    }

    static void settle(XrayVpnService s) throws Exception {
        s.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static VpnStateManager vpn() {
        return ((DorvaRaApplication) RuntimeEnvironment.getApplication()).vpnController;
    }

    @Before
    public void allowVpn() {
        ShadowVpnService.setPrepareResult(null);
    }

    @Test
    public void configTakesLinkSniAndDropsFlow() throws Exception {
        JSONObject c = new JSONObject(config());
        JSONObject proxy = c.getJSONArray("outbounds").getJSONObject(0);
        // The outbound is renamed "proxy", and flow is removed from both settings and the user
        // entry.
        assertEquals("proxy", proxy.getString("tag"));
        assertEquals("{\"vnext\":[{\"address\":\"h\",\"users\":[{\"id\":\"u\"}]}]}", proxy.getString("settings"));
        // realitySettings keeps only publicKey and takes serverName from the link's sni, dropping
        // target, dest, serverNames and privateKey.
        assertEquals("{\"publicKey\":\"p\",\"serverName\":\"site.example\"}", proxy.getJSONObject("streamSettings").getString("realitySettings"));
        JSONObject in = c.getJSONArray("inbounds").getJSONObject(0);
        assertEquals("socks 127.0.0.1:10808", in.getString("protocol") + " " + in.getString("listen") + ":" + in.getInt("port"));
        assertEquals("dns-out", c.getJSONObject("routing").getJSONArray("rules").getJSONObject(0).getString("outboundTag"));
        // A config with no outbounds is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> VpnConfigHelper.buildXrayConfig(new JSONObject(), LINK));
        // Rewriting changes port 443 to 8443 and drops the flow parameter, leaving the other lines
        // and parameters as they were.
        assertEquals("x\nvless://u@h:8443?sni=site.example&alpn=h2&alpn=h3#n\n", VpnConfigHelper.rewriteVlessLinks("x\n" + LINK + "\n"));
    }

    @Test
    @Config(shadows = VpnTun.Protect.class)
    public void startRunsXrayOnTheInterface() throws Exception {
        XrayVpnService s = start(config()).get();
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        assertNotNull(s.vpnInterface);
        assertTrue(s.xrayRunning && s.tproxyRunning);
        assertEquals(2, vpn().protocolId);
        assertEquals(3, vpn().connectionState);
    }

    @Test
    @Config(shadows = VpnTun.Protect.class)
    public void stopOrRevokeTearsDown() throws Exception {
        for (int revoke = 0; revoke < 2; revoke++) {
            ServiceController<XrayVpnService> c = start(config());
            XrayVpnService s = c.get();
            // Taken before stopping, since the service sets vpnInterface to null during teardown.
            FileDescriptor tun = s.vpnInterface.getFileDescriptor();
            if (revoke == 1) {
                s.onRevoke();
            } else {
                c.withIntent(new Intent("ru.dorvara.app.XRAY_STOP")).startCommand(0, 2);
            }
            settle(s);
            // An invalid descriptor shows the tunnel interface was closed, not just dropped.
            assertFalse(s.xrayRunning || s.tproxyRunning || tun.valid());
            assertNull(s.vpnInterface);
            assertTrue(shadowOf(s).isStoppedBySelf());
            assertEquals(1, vpn().connectionState);
        }
    }

    @Test
    public void failureShowsErrorAndStopsService() throws Exception {
        // A launched activity is needed to show the service's error messages in errorView.
        Host.serve();
        MainActivity a = Host.launch();
        String good = config();
        String[] configs = {good, new JSONObject(good).put("inbounds", new JSONArray()).toString(), good};
        String[] errors = {"Не удалось создать VPN-интерфейс", "Xray config has no inbounds", "Failed to protect the outbound socket"};
        for (int i = 0; i < 3; i++) {
            // A non-null prepare result in case 0 means no VPN permission, so no interface can be
            // made. Case 1 has no inbounds. Case 2 has a good config, but this test adds no
            // VpnTun.Protect shadow, so protecting the socket fails.
            ShadowVpnService.setPrepareResult(i == 0 ? new Intent() : null);
            XrayVpnService s = start(configs[i]).get();
            assertEquals(errors[i], a.errorView.getText().toString());
            assertTrue(shadowOf(s).isStoppedBySelf());
            assertFalse(s.xrayRunning);
            assertEquals(1, vpn().connectionState);
        }
    }
}
