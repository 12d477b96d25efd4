/*
 * Stand-in for the lifecycle library's event enum (obfuscated name) that only
 * androidx.activity.DispatchTask names.
 */
package androidx.lifecycle;

public enum k_2 {
    ON_PAUSE,
    ON_STOP
}
