/*
 * A single-method interface, so a lambda or an anonymous class can serve as one.
 */
package rs.lib.core;

/**
 * A callback with no arguments and no result; tasks and events run it when their work completes.
 */
public interface RsRunnable {
    void run();
}
