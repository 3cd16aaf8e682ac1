package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import yo.host.job.DownloadLocationInfoJobService;
import yo.host.job.WeatherJobService;
import yo.host.settings.GmtCorrectionStore;
import yo.host.ui.HostScreensTestSupport;
import yo.host.worker.CheckShowcaseVersionWorker;
import yo.stub.server.StubServer;

/**
 * Background work: the host schedules the periodic weather job with the job scheduler; a
 * showcase check queued with WorkManager runs the worker, which asks the server and schedules the
 * new-landscapes check; a location download asked twice is one job.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void weatherRefreshJobIsScheduled() throws Exception {
        StubServer server = HostScreensTestSupport.startServer(folder.newFolder());
        try {
            HostScreensTestSupport.loadHost();
            // As the app does when the locations or the settings change.
            Host.getInstance().getJobManager().rescheduleJobs();
            Context context = RuntimeEnvironment.getApplication();
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            boolean found = false;
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                if (WeatherJobService.class.getName().equals(job.getService().getClassName()) && job.isPeriodic()) found = true;
            }
            assertTrue(found);
        } finally {
            server.stop();
        }
    }

    @Test
    public void showcaseWorkerRunsAndSchedulesTheNewLandscapesCheck() throws Exception {
        StubServer server = HostScreensTestSupport.startServer(folder.newFolder());
        try {
            HostScreensTestSupport.loadHost();
            Context context = RuntimeEnvironment.getApplication();
            CheckShowcaseVersionWorker.enqueueWithDelay(1000L, context);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            HostScreensTestSupport.waitFor(() -> GmtCorrectionStore.getLong("new_landscapes_check_gmt", 0L) != 0L);
            assertNotEquals(0L, GmtCorrectionStore.getLong("new_landscapes_check_gmt", 0L));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aLocationDownloadAskedTwiceIsScheduledOnce() throws Exception {
        StubServer server = HostScreensTestSupport.startServer(folder.newFolder());
        try {
            HostScreensTestSupport.loadHost();
            String homeId = Host.getInstance().getModel().getLocationManager().resolveHomeId();
            Host.getInstance().getJobManager().downloadLocationInfo2(homeId, "test");
            Host.getInstance().getJobManager().downloadLocationInfo2(homeId, "test");
            JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
            int count = 0;
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                if (DownloadLocationInfoJobService.class.getName().equals(job.getService().getClassName())
                        && homeId.equals(job.getExtras().getString("resolvedId"))) count++;
            }
            assertEquals(1, count);
        } finally {
            server.stop();
        }
    }
}
