// Stand-in for androidx.work (an AAR, not served as a jar): WorkManager. Work really runs: each request
// is timed on the main looper (initial delay, period, backoff), waits for the network it asks for, and
// its worker is built by reflection and started on the main thread; a chain goes on after a success.
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WorkManager {
    private static final long NETWORK_WAIT_MS = 30000L;
    private static WorkManager instance;

    private final Context appContext;
    private final Configuration configuration;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService background = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "WorkManager");
        t.setDaemon(true);
        return t;
    });
    /**
     * Jobs are kept only in this in-memory list, so queued work is lost with the process;
     * androidx.work stores its work in a database and survives restarts.
     */
    private final List<Job> jobs = new ArrayList<>();

    private static final class Job {
        final WorkRequest request;
        final List<OneTimeWorkRequest> rest;
        final String uniqueName;
        int attempt;
        boolean cancelled;
        Runnable timer;
        ListenableWorker worker;

        Job(WorkRequest request, List<OneTimeWorkRequest> rest, String uniqueName) {
            this.request = request;
            this.rest = rest;
            this.uniqueName = uniqueName;
        }
    }

    private WorkManager(Context context, Configuration configuration) {
        Context app = context.getApplicationContext();
        this.appContext = app != null ? app : context;
        this.configuration = configuration;
    }

    public static synchronized void initialize(Context context, Configuration configuration) {
        // A second call quietly replaces the instance here; androidx.work throws
        // IllegalStateException when it is already initialized.
        instance = new WorkManager(context, configuration);
    }

    public static synchronized WorkManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != app) {
            instance = new WorkManager(context, new Configuration.Builder().build());
        }
        return instance;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    // --- enqueue ---

    public Operation enqueue(WorkRequest request) {
        start(new Job(request, new ArrayList<>(), null));
        return new Operation() {
        };
    }

    public Operation enqueue(List<? extends WorkRequest> requests) {
        for (WorkRequest r : requests) enqueue(r);
        return new Operation() {
        };
    }

    public WorkContinuation beginWith(OneTimeWorkRequest work) {
        return new WorkContinuation(this, null, ExistingWorkPolicy.APPEND, work);
    }

    public WorkContinuation beginUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest work) {
        return new WorkContinuation(this, uniqueWorkName, policy, work);
    }

    public Operation enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest work) {
        return beginUniqueWork(uniqueWorkName, policy, work).enqueue();
    }

    public Operation enqueueUniquePeriodicWork(String uniqueWorkName, ExistingPeriodicWorkPolicy policy, PeriodicWorkRequest work) {
        List<Job> existing = byName(uniqueWorkName);
        if (!existing.isEmpty()) {
            if (policy == ExistingPeriodicWorkPolicy.KEEP) return new Operation() {
            };
            for (Job j : existing) cancel(j);
        }
        start(new Job(work, new ArrayList<>(), uniqueWorkName));
        return new Operation() {
        };
    }

    Operation enqueueChain(String uniqueName, ExistingWorkPolicy policy, List<OneTimeWorkRequest> chain) {
        if (uniqueName != null) {
            List<Job> existing = byName(uniqueName);
            if (!existing.isEmpty()) {
                switch (policy) {
                    case KEEP:
                        return new Operation() {
                        };
                    case APPEND:
                        existing.get(existing.size() - 1).rest.addAll(chain);
                        return new Operation() {
                        };
                    case REPLACE:
                        for (Job j : existing) cancel(j);
                        break;
                }
            }
        }
        start(new Job(chain.get(0), new ArrayList<>(chain.subList(1, chain.size())), uniqueName));
        return new Operation() {
        };
    }

    // --- cancel ---

    public Operation cancelUniqueWork(String uniqueWorkName) {
        for (Job j : byName(uniqueWorkName)) cancel(j);
        return new Operation() {
        };
    }

    public Operation cancelAllWorkByTag(String tag) {
        for (Job j : new ArrayList<>(jobs)) if (j.request.getTags().contains(tag)) cancel(j);
        return new Operation() {
        };
    }

    public Operation cancelWorkById(UUID id) {
        for (Job j : new ArrayList<>(jobs)) if (j.request.getId().equals(id)) cancel(j);
        return new Operation() {
        };
    }

    public Operation cancelAllWork() {
        for (Job j : new ArrayList<>(jobs)) cancel(j);
        return new Operation() {
        };
    }

    /** Whether work of this unique name is queued or running. */
    public boolean hasUniqueWork(String uniqueWorkName) {
        return !byName(uniqueWorkName).isEmpty();
    }

    private List<Job> byName(String name) {
        List<Job> out = new ArrayList<>();
        for (Job j : jobs) if (name.equals(j.uniqueName) && !j.cancelled) out.add(j);
        return out;
    }

    private void cancel(Job job) {
        job.cancelled = true;
        jobs.remove(job);
        if (job.timer != null) handler.removeCallbacks(job.timer);
        if (job.worker != null) job.worker.stop();
    }

    // --- running ---

    private void start(Job job) {
        jobs.add(job);
        schedule(job, job.request.initialDelayMs);
    }

    private void schedule(Job job, long delayMs) {
        job.timer = () -> run(job);
        handler.postDelayed(job.timer, Math.max(0, delayMs));
    }

    /**
     * Only the network type is checked, and any type but NOT_REQUIRED just needs some connected
     * network, checked again every 30 seconds; androidx.work also tells unmetered, not-roaming and
     * metered networks apart.
     */
    private boolean networkOk(Constraints c) {
        if (c.getRequiredNetworkType() == NetworkType.NOT_REQUIRED) return true;
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private void run(Job job) {
        job.timer = null;
        if (job.cancelled) return;
        if (!networkOk(job.request.constraints)) {
            schedule(job, NETWORK_WAIT_MS);
            return;
        }
        WorkerParameters params = new WorkerParameters(job.request.getId(), job.request.inputData, job.request.getTags(),
                job.attempt, background);
        ListenableFuture<ListenableWorker.Result> future;
        try {
            ListenableWorker worker = job.request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(appContext, params);
            job.worker = worker;
            future = worker.startWork();
        } catch (ReflectiveOperationException e) {
            android.util.Log.e("WorkManager", "Could not create worker " + job.request.workerClass.getName(), e);
            jobs.remove(job);
            return;
        }
        future.addListener(() -> finished(job, future), handler::post);
    }

    private void finished(Job job, ListenableFuture<ListenableWorker.Result> future) {
        job.worker = null;
        if (job.cancelled) return;
        ListenableWorker.Result result;
        try {
            result = future.get();
        } catch (Exception e) {
            result = ListenableWorker.Result.failure();
        }
        if (result instanceof ListenableWorker.Result.Retry) {
            job.attempt++;
            // Every retry doubles the delay, whatever BackoffPolicy was set, and the shift stops
            // at 10. With the default 30000 ms, attempts 1, 2 and 3 wait 30000, 60000 and 120000
            // ms, and attempt 11 onward waits 30720000 ms; androidx.work also offers linear
            // backoff and caps any delay at five hours.
            schedule(job, job.request.backoffDelayMs << Math.min(job.attempt - 1, 10));
            return;
        }
        long period = job.request.periodMs();
        if (period > 0) {
            job.attempt = 0;
            schedule(job, period);
            return;
        }
        jobs.remove(job);
        // When a step fails, the rest of its chain is dropped without a trace; androidx.work marks
        // the dependent work as failed instead.
        if (result instanceof ListenableWorker.Result.Success && !job.rest.isEmpty()) {
            OneTimeWorkRequest next = job.rest.get(0);
            start(new Job(next, new ArrayList<>(job.rest.subList(1, job.rest.size())), job.uniqueName));
        }
    }
}
