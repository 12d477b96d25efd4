/*
 * Stand-in for the emoji library's font loader (obfuscated name) that only androidx.activity.DispatchTask
 * names: fetches the emoji font for a context and reports to a callback. There is no font
 * provider on the stand-in, so the fetch always answers "not found".
 */
package androidx.emoji2.text;

import android.content.Context;

public final class t_2 {
    public Context a;
    /** Lock for {@link #h}. */
    public final Object d = new Object();
    /** The callback told of the result; null when nobody waits. */
    public a0.j_2 h;

    // Result code 1: no font found.
    public w.h_2 b() {
        return new w.h_2(null, 1);
    }

    // Called after every load: the callback has been told, so it is dropped.
    public void a() {
        synchronized (d) {
            h = null;
        }
    }
}
