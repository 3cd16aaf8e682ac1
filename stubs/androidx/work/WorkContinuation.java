// Stand-in for androidx.work (an AAR, not served as a jar): a chain of one-time works, each run after the
// one before it succeeded.
package androidx.work;

import java.util.ArrayList;
import java.util.List;

public class WorkContinuation {
    private final WorkManager manager;
    private final String uniqueName;
    private final ExistingWorkPolicy policy;
    private final List<OneTimeWorkRequest> chain = new ArrayList<>();

    WorkContinuation(WorkManager manager, String uniqueName, ExistingWorkPolicy policy, OneTimeWorkRequest first) {
        this.manager = manager;
        this.uniqueName = uniqueName;
        this.policy = policy;
        chain.add(first);
    }

    /**
     * Appends to this same object and returns it; androidx.work returns a new continuation and
     * leaves this one unchanged.
     */
    public WorkContinuation then(OneTimeWorkRequest work) {
        chain.add(work);
        return this;
    }

    public Operation enqueue() {
        return manager.enqueueChain(uniqueName, policy, new ArrayList<>(chain));
    }
}
