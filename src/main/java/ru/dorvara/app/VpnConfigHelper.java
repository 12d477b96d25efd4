/*
 * Builds the local Xray client config from a converter result plus raw subscription text, rewrites
 * vless links, keeps a per-install id and schedules subscription expiry reminders.
 * setSubscriptionExpiry parses the expiry, always cancels the existing reminder alarms, then
 * either forgets the expiry or stores it and schedules one alarm for each lead time still in the
 * future. Cancelling works only because cancelReminders and scheduleReminders build the same
 * receiver intent with the same request codes, 8_100 plus the offset index; the extras differ, but
 * extras are not part of PendingIntent matching.
 */
package ru.dorvara.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.StringJoiner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VpnConfigHelper {
    // Reminder lead times before subscription expiry, in milliseconds.
    public static final long[] reminderOffsets = {
            3L * 24 * 3_600_000L,
            2L * 24 * 3_600_000L,
            24L * 3_600_000L,
            3L * 3_600_000L,
            2L * 3_600_000L,
            3_600_000L
    };

    /**
     * Cancels every slot whether or not it was scheduled; the remaining_millis value of 0 does not
     * affect which alarm matches.
     */
    public static void cancelReminders(Context context) {
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int index = 0; index < reminderOffsets.length; ++index) {
            alarmManager.cancel(PendingIntent.getBroadcast(
                    context,
                    8_100 + index,
                    new Intent(context, SubscriptionReminderReceiver.class)
                            .putExtra("remaining_millis", 0L),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    /**
     * Only the first converted outbound is used, and it is deep-copied through a toString round
     * trip so the converter's object is left unchanged. An absent or empty outbounds array throws
     * IllegalArgumentException.
     */
    public static String buildXrayConfig(JSONObject converted, String rawConfig) throws JSONException {
        JSONArray convertedOutbounds = converted.optJSONArray("outbounds");
        if (convertedOutbounds == null || convertedOutbounds.length() == 0) {
            throw new IllegalArgumentException("Xray converter returned no outbound");
        }

        JSONObject proxyOutbound = new JSONObject(convertedOutbounds.getJSONObject(0).toString())
                .put("tag", "proxy");
        String vlessLink = "";
        if (rawConfig != null) {
            for (String candidate : rawConfig.split("\\R")) {
                candidate = candidate.trim();
                if (candidate.startsWith("vless://")) {
                    vlessLink = candidate;
                    break;
                }
            }
            if (!vlessLink.isBlank()) {
                String sni = Uri.parse(vlessLink).getQueryParameter("sni");
                if (sni != null && !sni.isBlank()) {
                    JSONObject streamSettings = proxyOutbound.optJSONObject("streamSettings");
                    // The SNI override applies only to REALITY outbounds; it drops the target,
                    // dest, serverNames and privateKey fields and sets serverName to the link's
                    // sni value. Any exception is swallowed, which can leave the settings partly
                    // edited.
                    if (streamSettings != null && "reality".equals(streamSettings.optString("security"))) {
                        try {
                            JSONObject realitySettings = streamSettings.optJSONObject("realitySettings");
                            if (realitySettings == null) {
                                realitySettings = new JSONObject();
                                streamSettings.put("realitySettings", realitySettings);
                            }
                            realitySettings.remove("target");
                            realitySettings.remove("dest");
                            realitySettings.remove("serverNames");
                            realitySettings.remove("privateKey");
                            realitySettings.put("serverName", sni);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }

        // For REALITY outbounds, drop every "flow" setting from the copied outbound.
        JSONObject proxyStreamSettings = proxyOutbound.optJSONObject("streamSettings");
        if (proxyStreamSettings != null && "reality".equals(proxyStreamSettings.optString("security"))) {
            JSONObject proxySettings = proxyOutbound.optJSONObject("settings");
            if (proxySettings != null) {
                // Flow is removed both from the top-level settings and from every user of every
                // vnext server; non-object entries are skipped.
                proxySettings.remove("flow");
                JSONArray vnext = proxySettings.optJSONArray("vnext");
                if (vnext != null) {
                    for (int serverIndex = 0; serverIndex < vnext.length(); ++serverIndex) {
                        JSONObject server = vnext.optJSONObject(serverIndex);
                        JSONArray users = server == null ? null : server.optJSONArray("users");
                        if (users == null) {
                            continue;
                        }
                        for (int userIndex = 0; userIndex < users.length(); ++userIndex) {
                            JSONObject user = users.optJSONObject(userIndex);
                            if (user != null) {
                                user.remove("flow");
                            }
                        }
                    }
                }
            }
        }
        proxyOutbound.remove("sendThrough");
        // A SOCKS inbound on loopback port 10808 with no authentication and UDP enabled, tagged
        // socks-in so the routing rules can match it.
        JSONObject inbound = new JSONObject()
                .put("tag", "socks-in")
                .put("listen", "127.0.0.1")
                .put("port", 10808)
                .put("protocol", "socks")
                .put("settings", new JSONObject().put("auth", "noauth").put("udp", true));

        // Rule order matters: UDP port 53 from socks-in goes to dns-out first, and all other
        // socks-in traffic goes to proxy. Swapping them would send DNS queries through the proxy.
        JSONArray rules = new JSONArray()
                .put(new JSONObject()
                        .put("type", "field")
                        .put("inboundTag", new JSONArray().put("socks-in"))
                        .put("network", "udp")
                        .put("port", "53")
                        .put("outboundTag", "dns-out"))
                .put(new JSONObject()
                        .put("type", "field")
                        .put("inboundTag", new JSONArray().put("socks-in"))
                        .put("outboundTag", "proxy"));

        // The dns outbound's single hijack rule makes it handle the DNS queries it receives.
        JSONObject dnsOutbound = new JSONObject()
                .put("tag", "dns-out")
                .put("protocol", "dns")
                .put("settings", new JSONObject().put("rules",
                        new JSONArray().put(new JSONObject().put("action", "hijack"))));

        // The proxy outbound is first, which Xray treats as the default when no rule matches.
        JSONArray outbounds = new JSONArray()
                .put(proxyOutbound)
                .put(dnsOutbound)
                .put(new JSONObject().put("tag", "direct").put("protocol", "freedom"));

        // Only IPv4 answers are requested, and the https+local form makes the two DoH servers be
        // queried directly instead of through the routing rules.
        JSONObject config = new JSONObject()
                .put("log", new JSONObject().put("loglevel", "warning"))
                .put("dns", new JSONObject()
                        .put("queryStrategy", "UseIPv4")
                        .put("servers", new JSONArray()
                                .put("https+local://1.1.1.1/dns-query")
                                .put("https+local://8.8.8.8/dns-query")))
                .put("inbounds", new JSONArray().put(inbound))
                .put("outbounds", outbounds)
                .put("routing", new JSONObject()
                        .put("domainStrategy", "IPIfNonMatch")
                        .put("rules", rules));
        return config.toString();
    }

    /**
     * Synchronized so that two first calls cannot each generate and store a different id; a blank
     * stored value is treated as missing.
     */
    public static synchronized String getInstallId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("dorvara_install", Context.MODE_PRIVATE);
        String installId = preferences.getString("install_id", null);
        if (installId == null || installId.isBlank()) {
            installId = UUID.randomUUID().toString();
            preferences.edit().putString("install_id", installId).apply();
        }
        return installId;
    }

    /**
     * Parsing tries an offset timestamp, then an instant ending in Z, then a date-time without a
     * zone read as UTC; text that fits none of them counts as no expiry.
     */
    public static void setSubscriptionExpiry(Context context, String value) {
        Long expiresAt = null;
        if (value != null && !value.isBlank()) {
            try {
                expiresAt = OffsetDateTime.parse(value).toInstant().toEpochMilli();
            } catch (Exception ignored) {
                try {
                    expiresAt = Instant.parse(value).toEpochMilli();
                } catch (Exception ignoredInstant) {
                    try {
                        expiresAt = LocalDateTime.parse(value).toInstant(ZoneOffset.UTC).toEpochMilli();
                    } catch (Exception ignoredNaive) {
                        expiresAt = null;
                    }
                }
            }
        }

        // Cancelling comes first, so old alarms go away even when the new expiry is missing or
        // already past.
        cancelReminders(context);
        if (expiresAt == null || expiresAt <= System.currentTimeMillis()) {
            context.getSharedPreferences("subscription_reminders", Context.MODE_PRIVATE)
                    .edit()
                    .remove("expiry_millis")
                    .apply();
            return;
        }
        context.getSharedPreferences("subscription_reminders", Context.MODE_PRIVATE)
                .edit()
                .putLong("expiry_millis", expiresAt)
                .apply();
        scheduleReminders(context, expiresAt);
    }

    /**
     * triggerAt is expiresAt minus each lead time, and times not in the future are skipped. With
     * expiry 30 hours away, the 72 h and 48 h slots are skipped while 24 h, 3 h, 2 h and 1 h fire
     * 6, 27, 28 and 29 hours from now. FLAG_UPDATE_CURRENT lets a slot's extras be replaced, and
     * setAndAllowWhileIdle lets the alarm fire in Doze, but its timing may be inexact.
     */
    public static void scheduleReminders(Context context, long expiresAt) {
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        for (int index = 0; index < reminderOffsets.length; ++index) {
            long offset = reminderOffsets[index];
            long triggerAt = expiresAt - offset;
            if (triggerAt <= now) {
                continue;
            }
            PendingIntent reminderIntent = PendingIntent.getBroadcast(
                    context,
                    8_100 + index,
                    new Intent(context, SubscriptionReminderReceiver.class)
                            .putExtra("remaining_millis", offset),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, reminderIntent);
        }
    }

    /**
     * Null or blank input is returned unchanged. Splitting with limit -1 keeps trailing empty
     * lines, and lines are rejoined with \n, so CRLF line endings become LF. Lines that are not
     * vless links are kept untrimmed.
     */
    public static String rewriteVlessLinks(String value) {
        if (value == null || value.isBlank()) {
            return value;
        }
        StringJoiner result = new StringJoiner("\n");
        for (String line : value.split("\\R", -1)) {
            String trimmed = line.trim();
            if (trimmed.startsWith("vless://")) {
                Uri original = Uri.parse(trimmed);
                // Keeps the encoded user info and host but forces the port to 8443, whatever port
                // the link had.
                String authority = original.getEncodedUserInfo() + "@" + original.getHost() + ":8443";
                Uri.Builder builder = original.buildUpon()
                        .encodedAuthority(authority)
                        .clearQuery();
                // The query is rebuilt without flow, and every value of a repeated parameter is
                // appended again. Values are decoded and then re-encoded, so their escaping may
                // change; the path and fragment stay the same.
                for (String name : original.getQueryParameterNames()) {
                    if ("flow".equals(name)) {
                        continue;
                    }
                    for (String queryValue : original.getQueryParameters(name)) {
                        builder.appendQueryParameter(name, queryValue);
                    }
                }
                line = builder.build().toString();
            }
            result.add(line);
        }
        return result.toString();
    }
}
