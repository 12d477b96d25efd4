/*
 * Stand-in for a library internal (obfuscated name) that only androidx.activity.DispatchTask names: holds
 * the work a posted task runs.
 */
package s1;

public final class a_2 {
    public b a;
}
