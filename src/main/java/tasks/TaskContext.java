/*
 * Holds a single untyped owner object in a public field.
 */
package tasks;

public final class TaskContext {
    public Object owner;
}
