// Stand-in for androidx.work (an AAR, not served as a jar): a work that runs again after each period
// (15 minutes at least).
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest extends WorkRequest {
    public static final long MIN_PERIODIC_INTERVAL_MILLIS = 15 * 60 * 1000L;

    private final long period;

    PeriodicWorkRequest(Builder b) {
        super(b);
        period = Math.max(MIN_PERIODIC_INTERVAL_MILLIS, b.period);
    }

    @Override
    long periodMs() {
        return period;
    }

    public static final class Builder extends WorkRequest.Builder<Builder, PeriodicWorkRequest> {
        private final long period;

        public Builder(Class<? extends ListenableWorker> workerClass, long repeatInterval, TimeUnit repeatIntervalTimeUnit) {
            super(workerClass);
            period = repeatIntervalTimeUnit.toMillis(repeatInterval);
        }

        @Override
        public PeriodicWorkRequest build() {
            return new PeriodicWorkRequest(this);
        }
    }
}
