/*
 * Sends one JSON request over HttpURLConnection and parses the reply into a JSONObject. The login,
 * profile and device methods each make one call through request and copy reply fields into a
 * result object. Any failure, whether network, HTTP status or JSON, reaches the caller as an
 * exception.
 */
package ru.dorvara.app;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mobile API client. The base URL comes from the system property "dorvara.api"; a non-2xx reply
 * throws ApiException with the reply's "error" text and the HTTP status.
 */
public abstract class ApiClient {
    public static JSONObject request(String method, String path, String token, JSONObject body) throws Exception {
        // The path is appended to the base as it stands, so callers pass it with a leading slash,
        // for example "/devices".
        HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("dorvara.api", "https://app.example/api") + path).openConnection();
        try {
            conn.setRequestMethod(method);
            // A timeout is thrown as a SocketTimeoutException, which is an IOException, so
            // MainActivity.errorMessage reports it as a lost connection.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            // With a null token no Authorization header is sent, which is how login makes its
            // call.
            if (token != null) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // try-with-resources closes the body stream before getResponseCode, so the request
                // is complete before the reply is read.
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            // getErrorStream may return null when the failed reply has no body; the text then
            // stays empty.
            InputStream in = ok ? conn.getInputStream() : conn.getErrorStream();
            String text = in == null ? "" : UpdateUtils.readStreamText(in);
            if (!ok) {
                // A reply that is not JSON keeps the generic message.
                String message = "Ошибка сервера (HTTP " + status + ")";
                try {
                    // optString keeps the generic message when the JSON has no "error" key.
                    message = new JSONObject(text).optString("error", message);
                } catch (JSONException ignored) {
                }
                throw new ApiException(message, status);
            }
            // An empty or blank 2xx body gives an empty object, so a later getString on it throws
            // JSONException.
            return text.isBlank() ? new JSONObject() : new JSONObject(text);
        } finally {
            // Runs after both a normal return and a throw.
            conn.disconnect();
        }
    }

    // The login reply's keys in constructor order: token, login, active, expires_at, sponsor.
    public static ConfigSnapshot login(String login, String password, String installId) throws Exception {
        JSONObject reply = request("POST", "/auth/login", null, new JSONObject().put("login", login).put("password", password).put("install_id", installId));
        // Only "token" is required and throws if absent; the login falls back to the one that was
        // sent, and the flags default to false.
        return new ConfigSnapshot(reply.getString("token"), reply.optString("login", login), reply.optBoolean("active"), reply.optString("expires_at"), reply.optBoolean("sponsor"));
    }

    public static ServerConfig fetchProfile(String token) throws Exception {
        JSONObject p = request("GET", "/profile", token, null);
        // The last two constructor arguments are always 0 here.
        return new ServerConfig(p.optString("login"), p.optString("expires_at"), p.optInt("devices_limit"), p.optString("email"), p.optString("telegram"), p.optBoolean("active"), p.optBoolean("sponsor"), 0, 0);
    }

    public static DeviceListResult fetchDevices(String token) throws Exception {
        JSONObject reply = request("GET", "/devices", token, null);
        // A missing "devices" array, or an entry without an integer "id", throws JSONException and
        // fails the whole call.
        JSONArray devices = reply.getJSONArray("devices");
        ArrayList list = new ArrayList();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            list.add(new ProfileData(d.getInt("id"), d.optString("name"), d.optBoolean("allow_new_devices"), d.optString("endpoint"), d.optString("wg")));
        }
        // The limit is 0 when the reply leaves it out.
        return new DeviceListResult(list, reply.optInt("limit"));
    }
}
