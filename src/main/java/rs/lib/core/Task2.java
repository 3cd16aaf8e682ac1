/*
 * A callback that takes no arguments and returns nothing.
 */
package rs.lib.core;

public interface Task2 {
    void run();
}
