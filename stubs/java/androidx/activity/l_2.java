/*
 * Stand-in for a library internal (obfuscated name) that only androidx.activity.DispatchTask names: holds
 * a pending task, cleared once it has run.
 */
package androidx.activity;

public final class l_2 {
    public Runnable b;
}
