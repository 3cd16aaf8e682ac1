/*
 * Contract with one method, build, that supplies a Task2 to its caller.
 */
package rs.lib.task;

public interface TaskFactory {
    Task2 build();
}
