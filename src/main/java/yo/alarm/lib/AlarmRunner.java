/*
 * Receives work to run; the implementation chooses when and on which thread.
 */
package yo.alarm.lib;

/**
 * Runs the alarm clock's work once its host is ready; the host passes its own runner.
 */
public interface AlarmRunner {
    void run(Runnable runnable);
}
