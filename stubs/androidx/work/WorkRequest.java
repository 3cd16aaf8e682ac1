// Stand-in for androidx.work (an AAR, not served as a jar): WorkRequest, the worker class and how and
// when to run it.
package androidx.work;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public abstract class WorkRequest {
    public static final long DEFAULT_BACKOFF_DELAY_MILLIS = 30000L;

    final UUID id = UUID.randomUUID();
    final Class<? extends ListenableWorker> workerClass;
    final Set<String> tags;
    final Constraints constraints;
    final Data inputData;
    final long initialDelayMs;
    final long backoffDelayMs;

    WorkRequest(Builder<?, ?> b) {
        workerClass = b.workerClass;
        tags = new HashSet<>(b.tags);
        tags.add(b.workerClass.getName());
        constraints = b.constraints;
        inputData = b.inputData;
        initialDelayMs = b.initialDelayMs;
        backoffDelayMs = b.backoffDelayMs;
    }

    public UUID getId() {
        return id;
    }

    public Set<String> getTags() {
        return tags;
    }

    long periodMs() {
        return 0;
    }

    public abstract static class Builder<B extends Builder<?, ?>, W extends WorkRequest> {
        final Class<? extends ListenableWorker> workerClass;
        final Set<String> tags = new HashSet<>();
        Constraints constraints = Constraints.NONE;
        Data inputData = Data.EMPTY;
        long initialDelayMs;
        long backoffDelayMs = DEFAULT_BACKOFF_DELAY_MILLIS;

        Builder(Class<? extends ListenableWorker> workerClass) {
            this.workerClass = workerClass;
        }

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        public B addTag(String tag) {
            tags.add(tag);
            return self();
        }

        public B setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return self();
        }

        public B setInputData(Data inputData) {
            this.inputData = inputData;
            return self();
        }

        public B setInitialDelay(long duration, TimeUnit timeUnit) {
            initialDelayMs = timeUnit.toMillis(duration);
            return self();
        }

        public B setBackoffCriteria(BackoffPolicy policy, long backoffDelay, TimeUnit timeUnit) {
            // The policy argument is ignored, and the delay is not clamped; androidx.work honors
            // LINEAR and keeps the delay between ten seconds and five hours.
            backoffDelayMs = timeUnit.toMillis(backoffDelay);
            return self();
        }

        public abstract W build();
    }
}
