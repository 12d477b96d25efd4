/*
 * Stand-in for a library internal (obfuscated name) that only androidx.activity.DispatchTask names: holds
 * the object a posted task works on.
 */
package a0;

public final class i_2 {
    public Object a;
}
