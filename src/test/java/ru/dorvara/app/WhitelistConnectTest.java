/*
 * Tests the whitelist VPN path ("Белые списки") from the activity through WhitelistVpnService.
 * Clicking "Подключить" records a service start intent. startService() builds the service from
 * that intent with nativeLibraryDir set to stubs/wdtt, and await() polls
 * VpnStateManager.connectionState until it reaches the wanted value. The assertions show state 3
 * as connected, state 1 as disconnected and protocol 3 as the whitelist. Tests also check server
 * analytics events, the "dorvara_tunnel_state" preferences, each failure message, and recovery of
 * the connected state when a new state manager is made.
 */
package ru.dorvara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.util.List;

import org.amnezia.awg.backend.Tunnel;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import ru.dorvara.app.host.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class WhitelistConnectTest {
    ApiServer server;
    MainActivity a;
    /**
     * Controller of the current service instance; startService() destroys any previous one first,
     * so only one instance exists at a time.
     */
    ServiceController<WhitelistVpnService> sc;
    WhitelistVpnService s;

    @Before
    public void setUp() throws Exception {
        server = Host.serve();
    }

    @After
    public void tearDown() {
        if (sc != null) sc.destroy();
    }

    // Host part: run the recorded service intent with the helper in nativeLibraryDir.
    void startService() throws Exception {
        tearDown();
        a.getApplicationInfo().nativeLibraryDir = new File("stubs/wdtt").getAbsolutePath();
        // Takes the next service intent the application started, so a click or start() call must
        // come first; that intent is what the service receives.
        sc = Robolectric.buildService(WhitelistVpnService.class, shadowOf(a.getApplication()).getNextStartedService());
        s = sc.create().startCommand(0, 1).get();
    }

    void await(int state) throws Exception {
        // Polls up to 100 times, 50 ms apart, about 5 seconds, because the helper runs outside the
        // looper; on timeout the assertion below reports the state it ended in.
        for (int i = 0; i < 100 && a.app.vpnController.connectionState != state; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Host.settle(a);
        assertEquals(state, a.app.vpnController.connectionState);
    }

    void connect() throws Exception {
        // A null prepare result means VPN permission is already granted, so no permission screen
        // is started.
        ShadowVpnService.setPrepareResult(null);
        Host.click(a, "Подключить");
        startService();
        await(3);
    }

    SharedPreferences saved() {
        return a.getSharedPreferences("dorvara_tunnel_state", 0);
    }

    List<String> events() {
        return server.events().stream().map(e -> e.optString("event")).toList();
    }

    void assertError(String text) {
        // The current error text is passed as the message, so a failure shows what was displayed
        // instead; an enabled button shows the busy state was cleared.
        assertTrue(a.errorView.getText().toString(), a.errorView.getText().toString().contains(text));
        assertTrue(a.connectButton.isEnabled());
    }

    @Test
    public void connectAsksPermissionAndBringsTunnelUp() throws Exception {
        a = Host.login();
        ShadowVpnService.setPrepareResult(new Intent("prepare"));
        Host.click(a, "Подключить");
        // Until permission is answered, the status shows that settings are being fetched and the
        // button stays disabled.
        assertEquals("Получаю настройки Белые списки…", a.statusView.getText().toString());
        assertFalse(a.connectButton.isEnabled());
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(7001, asked.requestCode);
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null);
        Host.settle(a);
        startService();
        await(3);
        assertEquals(Tunnel.State.UP, s.backend.getState(s.tunnel));
        assertEquals(3, a.app.vpnController.protocolId);
        assertTrue(saved().getBoolean("connected", false));
        assertEquals("WHITELIST", saved().getString("protocol", null));
        assertEquals("Подключено: Белые списки", a.statusView.getText().toString());
        assertEquals("Отключить", a.connectButton.getText().toString());
        assertEquals(List.of("connect_start", "connect_success"), events());
        // Both events carry the same connection_id, tying the success to its start.
        assertEquals(server.events().get(0).getString("connection_id"), server.events().get(1).getString("connection_id"));
    }

    @Test
    public void disconnectStopsHelperAndTunnel() throws Exception {
        a = Host.login();
        connect();
        Process helper = s.process;
        Host.click(a, "Отключить");
        // Clicking "Отключить" records a stop intent, which is delivered to the same service as
        // start id 2.
        sc.withIntent(shadowOf(a.getApplication()).getNextStartedService()).startCommand(0, 2);
        await(1);
        assertFalse(helper.isAlive());
        assertEquals(Tunnel.State.DOWN, s.backend.getState(s.tunnel));
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertEquals("Отключено", a.statusView.getText().toString());
        // Saved tunnel state is cleared on disconnect, so a restart does not restore a connection.
        assertTrue(saved().getAll().isEmpty());
        JSONObject last = server.events().get(2);
        assertEquals("disconnect", last.getString("event"));
        // Index 2 because connect_start and connect_success come first.
        assertTrue(last.getLong("duration_seconds") >= 0);
    }

    @Test
    public void failuresClearBusyWithMessage() throws Exception {
        // An account that expired in the past; connecting with it must fail with "Подписка
        // истекла".
        server.addAccount("old", Host.PASSWORD, "2020-01-01T00:00:00Z");
        a = Host.launch();
        Host.type(a, "Логин", "old");
        Host.type(a, "Пароль", Host.PASSWORD);
        Host.click(a, "Войти");
        Host.click(a, "Подключить");
        assertError("Подписка истекла");
        assertEquals(List.of("connect_start", "connect_failed"), events());
        Host.click(a, "Аккаунт");
        Host.click(a, "Выйти");
        Host.type(a, "Логин", Host.LOGIN);
        Host.type(a, "Пароль", Host.PASSWORD);
        Host.click(a, "Войти");
        ShadowVpnService.setPrepareResult(new Intent("prepare"));
        Host.click(a, "Подключить");
        // Cancelling the permission request must end the attempt with its own message.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertError("Нет разрешения на VPN-подключение");
        connect();
        // Killing the helper process must bring the state down to disconnected with "Компонент
        // белых списков завершился".
        s.process.destroy();
        await(1);
        assertError("Компонент белых списков завершился");
        Host.click(a, "Подключить");
        startService();
        // Runs the stop task directly instead of waiting for its delay, giving the 30-second
        // message.
        new WhitelistStopTask(s, 1).run();
        await(1);
        assertError("за 30 секунд");
        assertEquals("Отключено", a.statusView.getText().toString());
        // A blank config makes the service report "Сервер не выдал настройки"; it still enters the
        // foreground with notification id 504, then stops itself.
        WhitelistVpnService.start(a, " ");
        startService();
        Host.settle(a);
        assertError("Сервер не выдал настройки");
        assertEquals(504, shadowOf(s).getLastForegroundNotificationId());
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void restartKeepsConnectedOnlyWithVpnNetwork() throws Exception {
        a = Host.login();
        connect();
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        Network vpn = ShadowNetwork.newInstance(77);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, true));
        shadowOf(cm).setNetworkCapabilities(vpn, caps);
        // A new VpnStateManager models a process restart: it restores connected and protocol 3
        // only while a network with VPN transport exists.
        VpnStateManager restarted = new VpnStateManager(a.app);
        assertEquals(3, restarted.connectionState);
        assertEquals(3, restarted.protocolId);
        shadowOf(cm).removeNetwork(vpn);
        // Without the VPN network the restored state is disconnected, and the saved tunnel state
        // is erased.
        assertEquals(1, new VpnStateManager(a.app).connectionState);
        assertTrue(saved().getAll().isEmpty());
    }
}
