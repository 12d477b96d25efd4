package ru.dorvara.app;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pair holder; as the analytics queue, first is the SharedPreferences that keep the events under
 * "events" and second is the SecureStore holding the session token.
 */
public final class AnalyticsQueue {
    public final Object first;
    public final Object second;

    public AnalyticsQueue(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    // Appends one event under the same lock that the sender holds while rewriting the queue.
    public final synchronized void add(JSONObject event) {
        JSONArray events = events();
        events.put(event);
        ((SharedPreferences) this.first).edit().putString("events", events.toString()).commit();
    }

    // An unreadable queue counts as empty.
    public final JSONArray events() {
        try {
            return new JSONArray(((SharedPreferences) this.first).getString("events", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
