// Stand-in for androidx.work (an AAR, not served as a jar).
package androidx.work;

public enum ExistingWorkPolicy {
    REPLACE, KEEP, APPEND
}
