/*
 * Test helper shared by the other test classes. It starts an in-process API server with one
 * account, points the app at it through the "dorvara.api" system property and installs the
 * keystore provider, then drives MainActivity by finding views by their text or hint. Its state is
 * static, so serve() must run before launch() or login() in each test, and every later serve()
 * stops the server the previous one started. After each click, settle() drains the activity's
 * executor, the VPN controller's executor and the main looper, so callers assert on finished work.
 */
package ru.dorvara.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.robolectric.Robolectric;

import ru.dorvara.app.host.ApiServer;
import ru.dorvara.app.host.KeyStoreProvider;

/** The host part of a run: the API server with one account, the keystore, launch and log in. */
public final class Host {
    public static final String LOGIN = "anna";
    public static final String PASSWORD = "secret-1";
    /**
     * Server from the latest serve() call; it is static so the next call can stop it and other
     * classes can read its base URL and events.
     */
    public static ApiServer server;
    /**
     * ISO-8601 instant string for the account's expiry, 30 days ahead; the account screen is
     * expected to show it unchanged.
     */
    public static String expires;

    /** A fresh server with one account whose subscription runs 30 days, and a fresh keystore. */
    public static ApiServer serve() throws Exception {
        if (server != null) {
            server.stop();
        }
        // Port 0 lets the system choose a free port, so test runs never compete for a fixed one.
        server = new ApiServer().start(0);
        expires = Instant.now().plus(30, ChronoUnit.DAYS).toString();
        server.addAccount(LOGIN, PASSWORD, expires);
        System.setProperty("dorvara.api", server.baseUrl());
        KeyStoreProvider.install();
        return server;
    }

    /** Starts MainActivity as the launcher intent would. */
    public static MainActivity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Settling here means any start-up work, such as loading a stored session, has finished
        // before the caller inspects the screen.
        settle(activity);
        return activity;
    }

    /** Launches and logs in through the login form. */
    public static MainActivity login() throws Exception {
        MainActivity activity = launch();
        // Fields are found by hint text rather than by id, so renaming a hint breaks every caller
        // of type().
        type(activity, "Логин", LOGIN);
        type(activity, "Пароль", PASSWORD);
        // click() settles afterwards, so the login request and what follows it have completed
        // before the activity is returned.
        click(activity, "Войти");
        return activity;
    }

    /** Lets the background work and the main looper run until nothing is left. */
    public static void settle(MainActivity activity) throws Exception {
        // Five rounds because work on one executor can post to the looper, and that can submit
        // more work to an executor; a single pass would leave such chains half done.
        for (int i = 0; i < 5; i++) {
            // Waiting on an empty task blocks until the executor reaches it, which flushes earlier
            // tasks if the executor runs them in order.
            activity.executor.submit(() -> { }).get();
            activity.app.vpnController.executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string, or EditText
     * whose hint equals it; returns null when nothing matches.
     */
    public static View find(View view, String text) {
        if (view instanceof TextView t && (text.equals(t.getText().toString())
                || (view instanceof EditText e && e.getHint() != null && text.equals(e.getHint().toString())))) {
            return view;
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void click(MainActivity activity, String text) throws Exception {
        // A label that is missing from the screen makes find() return null, and this line then
        // throws NullPointerException.
        find(activity.getWindow().getDecorView(), text).performClick();
        settle(activity);
    }

    /**
     * If the first match for the hint is a plain TextView whose text happens to be equal, the cast
     * throws ClassCastException.
     */
    public static void type(MainActivity activity, String hint, String value) {
        ((EditText) find(activity.getWindow().getDecorView(), hint)).setText(value);
    }

    /** Every visible text of the screen, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // A view that is not VISIBLE is skipped together with all its children, so text on hidden
        // screens does not appear in the result.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView t && (t.getText().length() > 0 || t.getHint() != null)) {
                // Text wins over hint, so an empty field contributes its hint, for example "Логин"
                // until something is typed into it.
                out.append(t.getText().length() > 0 ? t.getText() : t.getHint()).append('\n');
            }
            if (view instanceof ViewGroup group) {
                for (int i = 0; i < group.getChildCount(); i++) {
                    out.append(texts(group.getChildAt(i)));
                }
            }
        }
        return out.toString();
    }
}
