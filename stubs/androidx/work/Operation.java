// Stand-in for androidx.work (an AAR, not served as a jar): the answer to an enqueue; here the work is
// queued at once.
package androidx.work;

/**
 * Empty here, whereas the androidx Operation offers getState and getResult.
 */
public interface Operation {
}
