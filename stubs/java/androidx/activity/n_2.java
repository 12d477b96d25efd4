/*
 * Stand-in for a library internal (obfuscated name) that only androidx.activity.DispatchTask names.
 */
package androidx.activity;

public final class n_2 {
    // The caller gives no more than the target: the stand-in has nothing to do for it.
    public static void b(n_2 target) {
    }
}
