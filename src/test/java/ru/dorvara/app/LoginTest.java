/*
 * Robolectric tests of signing in. They cover the login screen on first launch, skipping that
 * screen on a later launch when a token is stored, storing the token encrypted, and errors for
 * empty or wrong input. They also check the reminder alarms and cached config set up by a profile
 * load, and the return to login when the session is ended from another install. Screen 0 is the
 * login form and screen 1 the main screen, as the texts checked here show.
 */
package ru.dorvara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.dorvara.app.host.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    ApiServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test gets a new server with only Host's account and a
        // freshly installed keystore provider.
        server = Host.serve();
    }

    @Test
    public void startShowsLoginThenMainWithStoredToken() throws Exception {
        MainActivity first = Host.launch();
        assertEquals(0, first.screen);
        assertTrue(Host.texts(first.getWindow().getDecorView()).contains("Вход в аккаунт"));
        // login() starts a second activity; the token it stores is what lets the third launch open
        // straight on the main screen.
        Host.login();
        MainActivity again = Host.launch();
        assertEquals(1, again.screen);
        assertEquals(Host.LOGIN, again.profile.login);
    }

    @Test
    public void loginStoresTokenEncryptedAndLoadsProfile() throws Exception {
        MainActivity activity = Host.login();
        String token = activity.app.tokenStore.readToken();
        assertNotNull(token);
        // The raw token must not occur anywhere in the stored preference values, which shows it is
        // stored in encrypted form.
        assertFalse(activity.getSharedPreferences("dorvara_secure_session", 0).getAll().toString().contains(token));
        assertEquals(1, activity.screen);
        Host.click(activity, "Аккаунт");
        String screen = Host.texts(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Логин: " + Host.LOGIN));
        // Host.expires is the exact string given to the server, so the account screen must show
        // the expiry without reformatting it.
        assertTrue(screen, screen.contains("Подписка до: " + Host.expires));
    }

    @Test
    public void emptyOrWrongCredentialsShowErrors() throws Exception {
        MainActivity activity = Host.launch();
        Host.click(activity, "Войти");
        assertEquals("Введите логин и пароль", activity.errorView.getText().toString());
        // Empty fields are rejected on the device: the server has opened no session for the
        // account.
        assertEquals(0, server.sessionCount(Host.LOGIN));
        Host.type(activity, "Логин", Host.LOGIN);
        Host.type(activity, "Пароль", "wrong");
        Host.click(activity, "Войти");
        assertEquals(0, activity.screen);
        assertEquals("Неверный логин или пароль", activity.errorView.getText().toString());
        // After a failed login, the button is enabled again and the progress bar is gone, so the
        // user can retry.
        assertTrue(Host.find(activity.getWindow().getDecorView(), "Войти").isEnabled());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void profileLoadSchedulesRemindersAndCachesConfig() throws Exception {
        MainActivity activity = Host.login();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // A 30-day subscription yields six reminder alarms; the 30-hour case in
        // ReminderThemeAnalyticsTest yields only four.
        assertEquals(6, shadowOf(alarms).getScheduledAlarms().size());
        String cached = activity.getSharedPreferences("dorvara_secure_whitelist_config", 0).getString("config", null);
        assertNotNull(cached);
        assertFalse(cached.contains("public_key"));
    }

    @Test
    public void sessionEndedElsewhereReturnsToLogin() throws Exception {
        MainActivity activity = Host.login();
        // Logging in again with a different install id opens a second session on the server, so
        // the request made by connect() is refused for this activity's session.
        ApiClient.login(Host.LOGIN, Host.PASSWORD, "another-install");
        activity.connect();
        Host.settle(activity);
        assertEquals(0, activity.screen);
        // The refusal must clear both the stored token and the cached config, not just switch the
        // screen.
        assertNull(activity.app.tokenStore.readToken());
        assertNull(activity.getSharedPreferences("dorvara_secure_whitelist_config", 0).getString("config", null));
        assertEquals("Вход в аккаунт завершён", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
