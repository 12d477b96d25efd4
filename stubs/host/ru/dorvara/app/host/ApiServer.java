/*
 * Stand-in for the DorvaRa mobile API server, which cannot be had: an in-memory
 * JDK HttpServer on 127.0.0.1 keeping accounts, sessions (one device per account, up to 10 for
 * sponsors), contacts, analytics events, whitelist configs and a billing stand-in (unpaid unless
 * a test calls setPaid). Started and stopped from Java by the tests and the start command.
 */
package ru.dorvara.app.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    /** host:port of the whitelist relay handed out in /vpn/config and /devices. */
    public static final String RELAY = "relay.app.example:443";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Account {
        final String login, publicKey, address;
        String password, expiresAt, email = "", telegram = "";
        boolean sponsor, paid;

        Account(String login, String password, String expiresAt, String address) {
            this.login = login;
            this.password = password;
            this.expiresAt = expiresAt;
            this.address = address;
            this.publicKey = key();
        }
    }

    private static final class Session {
        final Account account;
        final String installId, name, wg = key();
        final int id;
        String token;

        Session(Account account, String installId, int id, String name) {
            this.account = account;
            this.installId = installId;
            this.id = id;
            this.name = name;
        }
    }

    /** An API error: {"error": message} with the given status. */
    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Object lock = new Object();
    private final Map<String, Account> accounts = new HashMap<>();
    private final List<Session> sessions = new ArrayList<>(); // oldest login first
    private final List<JSONObject> events = new ArrayList<>();
    private int nextDevice = 1, nextAddress = 2;
    private HttpServer server;

    /** Listens on 127.0.0.1:port (0 = any free port). */
    public synchronized ApiServer start(int port) throws IOException {
        if (server != null) throw new IllegalStateException("ApiServer already started");
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        server = HttpServer.create(address, 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public synchronized int port() {
        return server.getAddress().getPort();
    }

    /** The value for system property dorvara.api, e.g. "http://127.0.0.1:PORT". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** expiresAt: ISO-8601 date-time with offset, e.g. "2030-01-01T00:00:00Z". */
    public void addAccount(String login, String password, String expiresAt) {
        OffsetDateTime.parse(expiresAt);
        synchronized (lock) {
            int n = nextAddress++;
            accounts.put(login, new Account(login, password, expiresAt,
                    "10.66." + (n / 250) + "." + (n % 250 + 2) + "/32"));
        }
    }

    public void setSponsor(String login, boolean sponsor) {
        synchronized (lock) {
            account(login).sponsor = sponsor;
        }
    }

    /** Billing stand-in: when true, /payments/* are paid from the balance. */
    public void setPaid(String login, boolean paid) {
        synchronized (lock) {
            account(login).paid = paid;
        }
    }

    public String expiresAt(String login) {
        synchronized (lock) {
            return account(login).expiresAt;
        }
    }

    public boolean hasAccount(String login) {
        synchronized (lock) {
            return accounts.containsKey(login);
        }
    }

    /** Number of active sessions (devices) of the account. */
    public int sessionCount(String login) {
        synchronized (lock) {
            return own(account(login)).size();
        }
    }

    /** Analytics events received so far, in order. */
    public List<JSONObject> events() {
        synchronized (lock) {
            return new ArrayList<>(events);
        }
    }

    private Account account(String login) {
        Account a = accounts.get(login);
        if (a == null) throw new IllegalArgumentException("no account " + login);
        return a;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String reply;
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            synchronized (lock) {
                reply = route(ex.getRequestMethod(), ex.getRequestURI(),
                        ex.getRequestHeaders().getFirst("Authorization"), body).toString();
            }
        } catch (Fail f) {
            status = f.status;
            reply = json("error", f.getMessage()).toString();
        } catch (JSONException e) {
            status = 400;
            reply = json("error", "Некорректный запрос").toString();
        } catch (RuntimeException e) {
            status = 500;
            reply = json("error", "Внутренняя ошибка сервера").toString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String method, URI uri, String auth, JSONObject b) {
        String path = uri.getPath();
        if (path.equals("/auth/login")) {
            need(method, "POST");
            return login(b);
        }
        Session s = null;
        if (auth != null && auth.startsWith("Bearer ")) {
            String token = auth.substring(7).trim();
            for (Session x : sessions) if (x.token.equals(token)) s = x;
        }
        if (s == null) throw new Fail(401, "Требуется вход");
        Account a = s.account;
        if (path.startsWith("/devices/")) {
            need(method, "DELETE");
            for (Session x : own(a)) {
                if (path.equals("/devices/" + x.id)) {
                    sessions.remove(x);
                    return new JSONObject();
                }
            }
            throw new Fail(404, "Устройство не найдено");
        }
        switch (path) {
            case "/auth/logout":
                need(method, "POST");
                sessions.remove(s);
                return new JSONObject();
            case "/profile":
                need(method, "GET");
                return json("login", a.login, "expires_at", a.expiresAt, "email", a.email,
                        "telegram", a.telegram, "sponsor", a.sponsor, "devices_limit", limit(a),
                        "active", active(a));
            case "/profile/contacts": {
                need(method, "POST");
                String email = b.optString("email").trim();
                String telegram = b.optString("telegram").trim();
                if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw new Fail(400, "Некорректный email");
                }
                if (!telegram.isEmpty() && !telegram.matches("@?[A-Za-z0-9_]{3,32}")) {
                    throw new Fail(400, "Некорректное имя пользователя Telegram");
                }
                a.email = email;
                a.telegram = telegram;
                return new JSONObject();
            }
            case "/auth/password": {
                need(method, "POST");
                if (!a.password.equals(b.optString("current_password"))) {
                    throw new Fail(403, "Неверный текущий пароль");
                }
                String password = b.optString("new_password");
                if (password.length() < 6) {
                    throw new Fail(400, "Новый пароль должен быть не короче 6 символов");
                }
                a.password = password;
                sessions.removeIf(x -> x.account == a);
                return new JSONObject();
            }
            case "/account/delete":
                need(method, "POST");
                if (!a.password.equals(b.optString("password"))) {
                    throw new Fail(403, "Неверный пароль");
                }
                accounts.remove(a.login);
                sessions.removeIf(x -> x.account == a);
                return new JSONObject();
            case "/devices": {
                need(method, "GET");
                JSONArray list = new JSONArray();
                for (Session x : own(a)) {
                    list.put(json("id", x.id, "name", x.name, "allow_new_devices", a.sponsor,
                            "endpoint", RELAY, "wg", x.wg));
                }
                return json("devices", list, "limit", limit(a));
            }
            case "/invites":
                need(method, "POST");
                return json("invite_link", "https://app.example/invite/" + code());
            case "/profile/vk-link":
                need(method, "POST");
                return json("vk_bot_link", "https://vk.com/example_bot?start=" + code());
            case "/payments/sponsor":
            case "/payments/renew":
                need(method, "POST");
                if (!a.paid) {
                    return json("paid_from_balance", false,
                            "confirmation_url", "https://pay.example/confirm/" + code());
                }
                if (path.endsWith("/renew")) {
                    OffsetDateTime from = OffsetDateTime.parse(a.expiresAt);
                    OffsetDateTime now =
                            OffsetDateTime.now(from.getOffset()).truncatedTo(ChronoUnit.SECONDS);
                    a.expiresAt = DateTimeFormatter.ISO_OFFSET_DATE_TIME
                            .format((from.isAfter(now) ? from : now).plusDays(30));
                } else {
                    a.sponsor = true;
                }
                return json("paid_from_balance", true, "confirmation_url", "");
            case "/analytics/events":
                need(method, "POST");
                if (b.length() == 0) throw new Fail(400, "Пустое событие");
                events.add(b);
                return new JSONObject();
            case "/vpn/config": {
                need(method, "GET");
                String protocol = query(uri, "protocol");
                if (!"whitelist".equals(protocol)) {
                    throw new Fail(400, "Протокол не поддерживается");
                }
                if (!active(a)) {
                    throw new Fail(403, "Подписка истекла. Продлите её, чтобы подключиться.");
                }
                return json("config", json("server", RELAY, "public_key", a.publicKey,
                        "address", a.address, "allowed_ips", "0.0.0.0/0").toString());
            }
            default:
                throw new Fail(404, "Не найдено");
        }
    }

    private JSONObject login(JSONObject b) {
        String login = b.optString("login").trim(), password = b.optString("password");
        String install = b.optString("install_id").trim();
        if (login.isEmpty() || password.isEmpty()) throw new Fail(400, "Введите логин и пароль");
        if (install.isEmpty()) throw new Fail(400, "Не указан идентификатор установки");
        Account a = accounts.get(login);
        if (a == null || !a.password.equals(password)) {
            throw new Fail(401, "Неверный логин или пароль");
        }
        Session s = null;
        for (Session x : own(a)) if (x.installId.equals(install)) s = x;
        if (s != null) {
            sessions.remove(s); // same install: a new token, same device
        } else {
            List<Session> older = own(a); // the oldest sessions end to make room
            for (int i = 0; i <= older.size() - limit(a); i++) sessions.remove(older.get(i));
            int id = nextDevice++;
            s = new Session(a, install, id, b.optString("device_name", "Устройство " + id));
        }
        s.token = code() + code();
        sessions.add(s);
        return json("token", s.token, "login", a.login, "active", active(a),
                "expires_at", a.expiresAt, "sponsor", a.sponsor, "device_id", s.id);
    }

    private List<Session> own(Account a) {
        List<Session> list = new ArrayList<>();
        for (Session x : sessions) if (x.account == a) list.add(x);
        return list;
    }

    private static int limit(Account a) {
        return a.sponsor ? 10 : 1;
    }

    private static boolean active(Account a) {
        return OffsetDateTime.parse(a.expiresAt).isAfter(OffsetDateTime.now());
    }

    private static void need(String method, String expected) {
        if (!method.equals(expected)) throw new Fail(405, "Метод не поддерживается");
    }

    private static String query(URI uri, String name) {
        String raw = uri.getRawQuery();
        if (raw == null) return null;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (URLDecoder.decode(key, StandardCharsets.UTF_8).equals(name)) {
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                return URLDecoder.decode(value, StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** A fresh random url-safe code (16 random bytes). */
    private static String code() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A fresh WireGuard-style key: base64 of 32 random bytes. */
    private static String key() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static JSONObject json(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }
}
