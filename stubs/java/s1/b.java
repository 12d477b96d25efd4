/*
 * Stand-in for a library internal (obfuscated name) that only androidx.activity.DispatchTask names: work
 * with a "scheduled" flag, which the posted task clears before running the work.
 */
package s1;

public abstract class b {
    public boolean b;

    public abstract void a();
}
