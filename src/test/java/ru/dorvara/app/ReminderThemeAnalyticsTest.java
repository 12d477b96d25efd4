/*
 * Tests subscription reminders, parsing of expiry strings, theme switching, the offline analytics
 * queue and the encrypted preference stores. Reminders are checked through the request codes of
 * the PendingIntents held by AlarmManager and through the "subscription_reminders" preferences.
 * The theme is checked by reading the background colour of the root content view. Analytics are
 * checked by comparing the app's pending queue with the events the server received.
 */
package ru.dorvara.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import ru.dorvara.app.host.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ReminderThemeAnalyticsTest {
    ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.serve();
    }

    /**
     * Robolectric shadow of the activity's AlarmManager, which records the alarms the app would
     * have set.
     */
    static ShadowAlarmManager alarms(MainActivity a) {
        return shadowOf((AlarmManager) a.getSystemService(AlarmManager.class));
    }

    /**
     * Request codes of all scheduled alarms, sorted so the comparison does not depend on the order
     * in which they were set.
     */
    static List<Integer> codes(MainActivity a) {
        return alarms(a).getScheduledAlarms().stream().map(s -> shadowOf(s.operation).getRequestCode()).sorted().collect(Collectors.toList());
    }

    @Test
    public void profileExpiringIn30HoursSchedulesFourRemindersAndAlarmNotifies() throws Exception {
        // Truncated to whole seconds so the ISO string sent through the server parses back to
        // exactly the epoch millis compared below.
        Instant expiry = Instant.now().plus(30, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);
        server.addAccount(Host.LOGIN, Host.PASSWORD, expiry.toString());
        MainActivity activity = Host.login();
        // With 30 hours left only four reminders are scheduled, against six for a 30-day
        // subscription; their request codes are 8102 to 8105.
        assertEquals(List.of(8102, 8103, 8104, 8105), codes(activity));
        assertEquals(expiry.toEpochMilli(), activity.getSharedPreferences("subscription_reminders", 0).getLong("expiry_millis", 0));
        ShadowAlarmManager.ScheduledAlarm first = alarms(activity).peekNextScheduledAlarm();
        // The earliest alarm is 24 hours before expiry, which is 6 hours after now.
        assertEquals(expiry.minus(24, ChronoUnit.HOURS).toEpochMilli(), first.triggerAtTime);
        // Calls the receiver directly with the alarm's saved intent, as the system would do when
        // the alarm fires.
        new SubscriptionReminderReceiver().onReceive(activity, shadowOf(first.operation).getSavedIntent());
        Notification n = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Подписка закончится через 24 ч", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void expiryFormatsParseAndPastOrBadOnesClearReminders() throws Exception {
        MainActivity activity = Host.launch();
        SharedPreferences stored = activity.getSharedPreferences("subscription_reminders", 0);
        // Timestamp 5 days ahead with the zone letter removed; with "Z" or no zone it should give
        // the same instant, and with +03:00 it should be 3 hours, 10 800 000 ms, earlier.
        String naive = Instant.now().plus(5, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString().replace("Z", "");
        long at = Instant.parse(naive + "Z").toEpochMilli();
        for (String value : new String[] {naive + "+03:00", naive + "Z", naive}) {
            VpnConfigHelper.setSubscriptionExpiry(activity, value);
            // The value is used as the assertion message, so a failure names the format that was
            // parsed wrongly.
            assertEquals(value, at - (value.endsWith("+03:00") ? 10_800_000 : 0), stored.getLong("expiry_millis", 0));
            assertEquals(6, codes(activity).size());
        }
        for (String value : new String[] {"2020-01-01T00:00:00Z", "скоро"}) {
            // Sets a valid expiry first, so each clearing case starts from stored millis and
            // scheduled alarms.
            VpnConfigHelper.setSubscriptionExpiry(activity, naive);
            // Both an expiry in the past and text that is not a timestamp must remove the stored
            // millis and cancel all alarms.
            VpnConfigHelper.setSubscriptionExpiry(activity, value);
            assertFalse(stored.contains("expiry_millis"));
            assertEquals(List.of(), codes(activity));
        }
    }

    /**
     * Colour of the first child of the content view; a background that is not a ColorDrawable
     * makes the cast throw.
     */
    static int background(MainActivity a) {
        return ((ColorDrawable) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor();
    }

    @Test
    public void themeButtonsSaveApplyAndRedrawAndHoldAfterRestart() throws Exception {
        MainActivity activity = Host.login();
        Host.click(activity, "Настройки");
        Host.click(activity, "Тёмная");
        // Screen stays 2, the settings screen, so redrawing for the new theme does not navigate
        // away.
        assertEquals(0xFF121212, background(activity));
        assertEquals(2, activity.screen);
        // Puts Robolectric's configuration into night mode, so following the system should also
        // give the dark background.
        RuntimeEnvironment.setQualifiers("+night");
        Host.click(activity, "Как в системе");
        assertEquals(0xFF121212, background(activity));
        Host.click(activity, "Светлая");
        assertEquals(0xFFFFFFFF, background(activity));
        // A fresh launch shows the light background, so the choice is saved and read again on
        // start.
        assertEquals(0xFFFFFFFF, background(Host.launch()));
    }

    @Test
    public void analyticsQueuedWhileServerDownAreSentInOrderOnce() throws Exception {
        MainActivity activity = Host.launch();
        activity.logEvent("connect_start", 3, "c1", null);
        Host.settle(activity);
        // Before login the event is not sent and stays in the app's queue.
        assertEquals(1, activity.app.analytics.events().length());
        activity = Host.login();
        int port = server.port();
        server.stop();
        activity.logEvent("connect_success", 3, "c1", null);
        activity.logEvent("disconnect", 3, "c1", 7L);
        Host.settle(activity);
        // While the server is down, three events wait in the queue.
        assertEquals(3, activity.app.analytics.events().length());
        // Restarting on the same port keeps the base URL set by Host.serve() valid.
        server.start(port);
        activity.logEvent("connect_start", 3, "c2", null);
        Host.settle(activity);
        // After the server returns, all events arrive in the order they were logged, each once,
        // and the queue ends up empty.
        assertEquals(List.of("connect_start c1", "connect_success c1", "disconnect c1", "connect_start c2"),
                server.events().stream().map(e -> e.optString("event") + " " + e.optString("connection_id")).collect(Collectors.toList()));
        assertEquals(0, activity.app.analytics.events().length());
    }

    @Test
    public void secureStoreEncryptsRefusesBlankAndClearsWhenTampered() throws Exception {
        DorvaRaApplication app = Host.launch().app;
        app.tokenStore.store("zebra-quokka");
        app.configStore.store("{\"server\":\"relay-9\"}");
        assertEquals("zebra-quokka", app.tokenStore.readToken());
        // Stored preference values must not contain any plaintext fragment of what was stored.
        assertFalse(app.tokenStore.prefs.getAll().toString().contains("quokka"));
        assertFalse(app.configStore.prefs.getAll().toString().contains("relay"));
        // A value made only of whitespace is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> app.configStore.store(" \t"));
        String t = app.tokenStore.prefs.getString("token", "");
        // Changes the first character of the stored ciphertext to a different letter, so it no
        // longer decrypts to the stored token.
        app.tokenStore.prefs.edit().putString("token", (t.charAt(0) == 'A' ? "B" : "A") + t.substring(1)).commit();
        assertNull(app.tokenStore.readToken());
        // Reading a value that fails to decrypt returns null and wipes the whole store.
        assertTrue(app.tokenStore.prefs.getAll().isEmpty());
    }
}
