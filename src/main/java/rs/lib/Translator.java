/*
 * Subclasses decide what loading means and on which thread whenReady's callback runs.
 */
package rs.lib;

/**
 * A gate that work waits behind until something (translations, the host) is loaded: whenReady
 * runs the callback at once when ready, otherwise once loading has finished.
 */
public abstract class Translator {
    public abstract void whenReady(Runnable callback);

    public abstract boolean isReady();
}
