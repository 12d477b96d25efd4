package androidx.emoji2.text;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pair holder; as the analytics queue, a is the SharedPreferences that keep the events under
 * "events" and b is the SecureStore holding the session token.
 */
public final class w_2 {
    public final Object a;
    public final Object b;

    public w_2(Object a, Object b) {
        this.a = a;
        this.b = b;
    }

    // Appends one event under the same lock that the sender holds while rewriting the queue.
    public final synchronized void f(JSONObject event) {
        JSONArray events = g();
        events.put(event);
        ((SharedPreferences) this.a).edit().putString("events", events.toString()).commit();
    }

    // An unreadable queue counts as empty.
    public final JSONArray g() {
        try {
            return new JSONArray(((SharedPreferences) this.a).getString("events", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
