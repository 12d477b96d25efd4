/*
 * Stand-in for a library callback interface (obfuscated name) that androidx.activity.e_2
 * implements: a call that may give back a value.
 */
package a2;

public interface a_2 {
    Object a();
}
