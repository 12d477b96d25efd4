/*
 * Replaces the whole view tree each time it changes screen and keeps references only to the
 * current screen's widgets, so VPN state updates reach the screen that is on display. It registers
 * itself as the VpnStateManager callback on creation and unregisters on destroy only if it is
 * still the one registered. Background requests and analytics sends share one worker thread and
 * run one at a time in the order they were submitted. The VPN start itself runs on the manager's
 * executor.
 */
package ru.dorvara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.DispatchTask;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import protocol.ProtocolHelper;

/**
 * The launcher: login, main, settings and account screens, all built in code. Network work runs
 * on the single-thread executor and comes back through runOnUiThread.
 */
public final class MainActivity extends Activity implements ConnectionListener {
    // Colours of the current theme; applyTheme sets them and every screen is drawn with them.
    public static int backgroundColor = Color.WHITE;
    /**
     * Set together with backgroundColor; a screen built before a theme change keeps its old
     * colours until it is built again.
     */
    public static int textColor = 0xFF202020;

    public DorvaRaApplication app;
    /**
     * With a single worker, an analytics send queued by logEvent waits behind any request that is
     * still running.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public SharedPreferences prefs;
    /**
     * Set by newScreen to 0 for login, 1 main, 2 settings and 3 account.
     */
    public int screen;
    /**
     * Volatile, so a value written by a worker thread is seen when the UI thread draws the account
     * screen; it is null until a profile arrives.
     */
    public volatile ServerConfig profile;
    public volatile String connectionId;
    /**
     * Stored before the VPN permission request; startPendingConnection reads this and
     * pendingConfig once the result comes back.
     */
    public volatile int pendingProtocol;
    public volatile String pendingConfig;
    public TextView statusView;
    public ProgressBar progressBar;
    /**
     * newScreen does not null this field, but every screen's addFooter replaces it with a fresh
     * view.
     */
    public TextView errorView;
    public Button connectButton;
    public LinearLayout content;

    /**
     * A timeout is also an IOException and gets the no-connection text; a null or blank message
     * gets the unknown-error text.
     */
    public static String errorMessage(Exception e) {
        if (e instanceof IOException) {
            return "Нет соединения с сервером";
        }
        String message = e.getMessage();
        return message == null || message.isBlank() ? "Неизвестная ошибка" : message;
    }

    public static View findFocusableView(LinearLayout layout) {
        // Only direct children are checked, so a focusable view nested deeper is not found; null
        // if none is focusable.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child.isFocusable()) {
                return child;
            }
        }
        return null;
    }

    // "system" follows the device's night mode; "light" and "dark" force one.
    public static void applyTheme(String theme) {
        // Any theme string other than "dark" or "system" gives the light colours; "system" reads
        // the device-wide configuration, not the activity's own.
        boolean dark = "dark".equals(theme) || ("system".equals(theme)
                && (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        backgroundColor = dark ? 0xFF121212 : Color.WHITE;
        textColor = dark ? 0xFFEEEEEE : 0xFF202020;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (DorvaRaApplication) getApplication();
        prefs = getSharedPreferences("dorvara_prefs", MODE_PRIVATE);
        // Must run before any screen is built, because newScreen and addText read the colours.
        applyTheme(prefs.getString("theme", "system"));
        // Registered before connect is called, so state changes caused by that call reach this
        // activity.
        app.vpnController.callback = this;
        if (app.tokenStore.readToken() == null) {
            showLogin();
        } else {
            showScreen(1);
            connect();
        }
        UpdateUtils.scheduleUpdateCheck(this, false);
    }

    @Override
    protected void onDestroy() {
        // The check keeps an older instance being destroyed from removing the registration of a
        // newer one.
        if (app.vpnController.callback == this) {
            app.vpnController.callback = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 7001 is handled; a cancelled or refused result clears the busy state
        // and shows the permission error.
        if (requestCode != 7001) {
            return;
        }
        if (resultCode == RESULT_OK) {
            startPendingConnection();
        } else {
            setBusy(false);
            showError("Нет разрешения на VPN-подключение");
        }
    }

    // Starts a new screen: a scrolling column with the theme's colours.
    private LinearLayout newScreen(int number, String title) {
        // Set first so that code running during the build sees the new screen number.
        screen = number;
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(48, 48, 48, 48);
        content.setBackgroundColor(backgroundColor);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(backgroundColor);
        scroll.addView(content);
        // setContentView replaces the previous screen's whole view tree.
        setContentView(scroll);
        // The title needs content to be assigned first, since addText appends to it.
        addText(title).setTextSize(22);
        // These are cleared so that updateConnectionState and setBusy do not touch widgets of a
        // screen that is no longer shown.
        progressBar = null;
        statusView = null;
        connectButton = null;
        return content;
    }

    private TextView addText(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(textColor);
        view.setPadding(0, 8, 0, 8);
        content.addView(view);
        return view;
    }

    private Button addButton(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        // Unlike addText, buttons are not given the theme's text colour.
        button.setText(text);
        button.setOnClickListener(listener);
        content.addView(button);
        return button;
    }

    private void addFooter() {
        progressBar = new ProgressBar(this);
        // Both footer views start hidden; setBusy and showError make them visible.
        progressBar.setVisibility(View.GONE);
        content.addView(progressBar);
        errorView = addText("");
        errorView.setTextColor(0xFFD32F2F);
        errorView.setVisibility(View.GONE);
    }

    // Signs out locally (the stored token is cleared) and shows the login form.
    public void showLogin() {
        // Clearing the token means a later connect or restart also lands on this form.
        app.tokenStore.clear();
        newScreen(0, "Вход в аккаунт");
        EditText login = createEditField("Логин");
        EditText password = createEditField("Пароль");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        login.setTextColor(textColor);
        password.setTextColor(textColor);
        content.addView(login);
        content.addView(password);
        Button button = new Button(this);
        button.setText("Войти");
        button.setOnClickListener(new LoginClickListener(this, login, password, button));
        content.addView(button);
        addFooter();
    }

    /**
     * Any number other than 1 or 2 builds the account screen.
     */
    public void showScreen(int number) {
        switch (number) {
            case 1: {
                newScreen(1, "DorvaRa");
                statusView = addText("");
                statusView.setTextSize(18);
                connectButton = addButton("Подключить", new ClickHandler(1, this));
                addFooter();
                // Filled from the manager's current state, so a connection started earlier shows
                // up straight away.
                updateConnectionState(app.vpnController.connectionState, app.vpnController.protocolId);
                break;
            }
            case 2: {
                newScreen(2, "Настройки");
                addText("Тема");
                addButton("Как в системе", new ThemeClickListener(this, "system"));
                addButton("Светлая", new ThemeClickListener(this, "light"));
                addButton("Тёмная", new ThemeClickListener(this, "dark"));
                addButton("Проверить обновления", new ClickHandler(3, new MainActionTask(this, 5)));
                addButton("Диагностика", new ClickHandler(3, new MainActionTask(this, 8)));
                addButton("Поддержка в Telegram", new ClickHandler(3, new MainActionTask(this, 3)));
                addButton("Поддержка во VK", new ClickHandler(3, new MainActionTask(this, 4)));
                addButton("Исходный код", new ClickHandler(3, new MainActionTask(this, 13)));
                addFooter();
                break;
            }
            default: {
                newScreen(3, "Аккаунт");
                ServerConfig p = profile;
                // Without a profile a placeholder is shown, and this screen is not rebuilt here
                // when the profile arrives.
                if (p == null) {
                    addText("Загрузка профиля…");
                } else {
                    addText("Логин: " + p.login);
                    addText("Подписка до: " + p.expiresAt);
                    addText("Email: " + p.email);
                    addText("Telegram: " + p.telegram);
                }
                addButton("Устройства", new ClickHandler(3, new MainActionTask(this, 0)));
                addButton("Пригласить друга", new ClickHandler(3, new MainActionTask(this, 21)));
                addButton("Контакты", new ClickHandler(3, new MainActionTask(this, 22)));
                addButton("Сменить пароль", new ClickHandler(3, new MainActionTask(this, 1)));
                addButton("Удалить аккаунт", new ClickHandler(3, new MainActionTask(this, 2)));
                addButton("Спонсорство", new ClickHandler(3, new MainActionTask(this, 19)));
                addButton("Продлить подписку", new ClickHandler(3, new MainActionTask(this, 15)));
                addButton("Привязать VK", new ClickHandler(3, new MainActionTask(this, 23)));
                addButton("Выйти", new ClickHandler(0, this));
                addFooter();
                break;
            }
        }
        // The navigation row is added to the main, settings and account screens but not to login.
        LinearLayout nav = new LinearLayout(this);
        String[] names = {"Главная", "Настройки", "Аккаунт"};
        for (int i = 0; i < 3; i++) {
            // A per-iteration copy is needed because the lambda cannot capture the changing loop
            // variable i.
            int target = i + 1;
            Button button = new Button(this);
            button.setText(names[i]);
            button.setOnClickListener(v -> showScreen(target));
            nav.addView(button);
        }
        content.addView(nav);
    }

    // Reloads the profile with the stored token; without one the login screen shows.
    public void connect() {
        // The token is checked on the UI thread, so with no token nothing is queued.
        String token = app.tokenStore.readToken();
        if (token == null) {
            showLogin();
            return;
        }
        executor.execute(new MainActivityTask(this, token, 0));
    }

    public String fetchConfig(String token) throws Exception {
        // A reply without "config" throws JSONException.
        return ApiClient.request("GET", "/vpn/config?protocol=whitelist", token, null).getString("config");
    }

    // Runs on the VPN state executor: waits for Xray to let go of the interface, then starts the
    // whitelist service with the fetched config.
    public void startPendingConnection() {
        VpnStateManager vpn = app.vpnController;
        // Copied to locals, so a later change to the fields does not affect the start that is
        // already queued.
        int protocol = pendingProtocol;
        String config = pendingConfig;
        vpn.protocolId = protocol;
        // State 2 is set and announced before the job is queued, so the screen shows its busy
        // state at once.
        vpn.connectionState = 2;
        vpn.notifyStateChanged();
        vpn.executor.execute(() -> {
            try {
                vpn.awaitXrayRelease();
                WhitelistVpnService.start(this, config);
            } catch (Exception e) {
                // On failure the state drops back to 1 and the error is reported, the same
                // handling DispatchTask uses when stopping.
                vpn.connectionState = 1;
                vpn.notifyStateChanged();
                vpn.reportError(e);
            }
        });
    }

    public void updateConnectionState(int state, int protocol) {
        // Nothing to update unless the main screen is showing.
        if (statusView == null) {
            return;
        }
        // Protocol 3 gets its own label; any other id goes through nameOf, which throws for ids
        // outside 1 to 3.
        String mode = protocol == 3 ? "Белые списки" : ProtocolHelper.nameOf(protocol);
        // State 3 reads as connected and 2 as connecting, and every other value reads as
        // disconnected; the button is locked only while the state is 2.
        statusView.setText(state == 3 ? "Подключено: " + mode : state == 2 ? "Подключение…" : "Отключено");
        connectButton.setText(state == 3 ? "Отключить" : "Подключить");
        setBusy(state == 2);
    }

    public void onConnectFailed(String message) {
        // Posted to the UI thread because this may be called from a background thread.
        runOnUiThread(() -> {
            setBusy(false);
            showError(message);
        });
    }

    public void setBusy(boolean busy) {
        // Null checks are needed because the login and settings screens have no connect button.
        if (progressBar != null) {
            progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        }
        if (connectButton != null) {
            connectButton.setEnabled(!busy);
        }
    }

    public void showError(String message) {
        // Before any footer has been built there is no error view, and the message is dropped.
        if (errorView != null) {
            errorView.setText(message);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void clearCachedData() {
        // Only the cached config is cleared; callers clear the token separately.
        app.configStore.clear();
    }

    // Queues the event and sends the queue in the background.
    public void logEvent(String event, int protocol, String connectionId, Long seconds) {
        try {
            // A null connectionId leaves the key out of the event; an unknown protocol makes
            // nameOf throw, and the event is dropped.
            JSONObject item = new JSONObject()
                    .put("event", event)
                    .put("protocol", ProtocolHelper.nameOf(protocol))
                    .put("connection_id", connectionId)
                    .put("install_id", VpnConfigHelper.getInstallId(this))
                    .put("ts", System.currentTimeMillis());
            if (seconds != null) {
                item.put("duration_seconds", seconds);
            }
            app.analytics.add(item);
        } catch (Exception ignored) {
        }
        // The send is queued even if adding failed, so events already stored still go out.
        executor.execute(new DispatchTask(9, app.analytics));
    }

    public void openUrl(String url) {
        try {
            // For example, an ActivityNotFoundException when no app handles the link is turned
            // into a toast.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            showToast("Не удалось открыть ссылку");
        }
    }

    // Opens the app link when the app is installed, otherwise the web page.
    public void openLinkInApp(String web, String appLink, String pkg, String title) {
        try {
            // Throws NameNotFoundException when the package is not installed, which leads to the
            // web link instead.
            getPackageManager().getPackageInfo(pkg, 0);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appLink)).setPackage(pkg));
        } catch (PackageManager.NameNotFoundException e) {
            openUrl(web);
        }
    }

    public void showSponsorDialog() {
        // The close button has a null listener, so it only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Спонсорство")
                .setMessage("Спонсорство поддерживает проект и позволяет использовать до 10 устройств с одного аккаунта.")
                .setNegativeButton("Закрыть", null)
                .setNeutralButton("Подробнее", new DialogActionListener(0, this))
                .setPositiveButton("Оплатить", new DialogActionListener(1, this))
                .show();
    }

    public EditText createEditField(String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setSingleLine(true);
        return field;
    }

    public LinearLayout createForm(EditText first, EditText second) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 16, 48, 0);
        layout.addView(first);
        layout.addView(second);
        // Posted, so the FocusRunnable runs later on the UI thread rather than while the form is
        // still being built.
        layout.post(new FocusRunnable(this, layout, 0));
        return layout;
    }
}
