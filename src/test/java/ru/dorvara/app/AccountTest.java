/*
 * Robolectric tests for the account screen's sensitive actions: logging out, changing the
 * password, deleting the account and saving contacts. Each test logs in against a local ApiServer
 * and opens the account screen. The tests fill dialog fields found by their hints and press the
 * positive button. They then check the resulting toast, the screen number and the state the server
 * keeps.
 */
package ru.dorvara.app;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.dorvara.app.host.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    ApiServer server;
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        server = Host.serve();
        a = Host.login();
        Host.click(a, "Аккаунт");
    }

    static EditText field(String hint) {
        // A field is found by its hint text in the view tree of the latest dialog.
        return (EditText) Host.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), hint);
    }

    // Opens the dialog by its button, fills hint/value pairs and presses its positive button.
    String form(String button, String... pairs) throws Exception {
        Host.click(a, button);
        // pairs alternate hint and value, so an odd-length list would index past its end.
        for (int i = 0; i < pairs.length; i += 2) {
            field(pairs[i]).setText(pairs[i + 1]);
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        Host.settle(a);
        // The latest toast is how each form reports success or a validation error.
        return ShadowToast.getTextOfLatestToast();
    }

    void loginWith(String password) throws Exception {
        Host.type(a, "Логин", Host.LOGIN);
        Host.type(a, "Пароль", password);
        Host.click(a, "Войти");
    }

    @Test
    public void logOutTearsDownAndEndsSession() throws Exception {
        String token = a.app.tokenStore.readToken();
        Host.click(a, "Выйти");
        // Logout stops AwgForegroundService, clears every scheduled alarm and the stored whitelist
        // config, and returns to screen 0; the old token then gets 401.
        assertEquals(AwgForegroundService.class.getName(), shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        assertNull(a.getSharedPreferences("dorvara_secure_whitelist_config", 0).getString("config", null));
        assertEquals(0, a.screen);
        assertEquals(401, assertThrows(ApiException.class, () -> ApiClient.fetchProfile(token)).code);
    }

    @Test
    public void changePassword() throws Exception {
        Host.click(a, "Сменить пароль");
        // 129 is TYPE_CLASS_TEXT (1) plus TYPE_TEXT_VARIATION_PASSWORD (128), so both fields mask
        // what is typed.
        assertEquals(129, field("Текущий пароль").getInputType());
        assertEquals(129, field("Новый пароль").getInputType());
        // An empty new password gives its own message, separate from the wrong current password
        // below.
        assertEquals("Введите текущий и новый пароль", form("Сменить пароль", "Текущий пароль", Host.PASSWORD));
        assertEquals("Неверный текущий пароль", form("Сменить пароль", "Текущий пароль", "wrong-1", "Новый пароль", "new-secret"));
        assertEquals("Пароль изменён. Войдите снова.", form("Сменить пароль", "Текущий пароль", Host.PASSWORD, "Новый пароль", "new-secret"));
        assertEquals(0, a.screen);
        // After the change, the old password no longer logs in, while the new one reaches screen
        // 1.
        assertThrows(ApiException.class, () -> ApiClient.login(Host.LOGIN, Host.PASSWORD, "other"));
        loginWith("new-secret");
        assertEquals(1, a.screen);
    }

    @Test
    public void deleteAccount() throws Exception {
        // The confirmation word must match exactly: lowercase "удалить" is rejected.
        assertEquals("Для подтверждения введите УДАЛИТЬ", form("Удалить аккаунт", "Пароль", Host.PASSWORD, "Введите УДАЛИТЬ", "удалить"));
        // With the word right but no password, the missing password is reported instead.
        assertEquals("Введите пароль", form("Удалить аккаунт", "Введите УДАЛИТЬ", "УДАЛИТЬ"));
        assertTrue(server.hasAccount(Host.LOGIN));
        form("Удалить аккаунт", "Пароль", Host.PASSWORD, "Введите УДАЛИТЬ", "УДАЛИТЬ");
        assertFalse(server.hasAccount(Host.LOGIN));
        assertEquals(0, a.screen);
        loginWith(Host.PASSWORD);
        // After deletion the login fails, and the message appears in errorView rather than as a
        // toast.
        assertEquals("Неверный логин или пароль", a.errorView.getText().toString());
    }

    @Test
    public void contactsSaveAndReload() throws Exception {
        assertEquals("Контакты сохранены", form("Контакты", "Email", "anna@mail.example", "Telegram: @username", "@anna_tg"));
        String screen = Host.texts(a.getWindow().getDecorView());
        // The saved contacts appear on the account screen as two lines.
        assertTrue(screen, screen.contains("Email: anna@mail.example\nTelegram: @anna_tg"));
        // Reopening the dialog fills both fields with the values just saved.
        Host.click(a, "Контакты");
        assertEquals("anna@mail.example", field("Email").getText().toString());
        assertEquals("@anna_tg", field("Telegram: @username").getText().toString());
    }
}
