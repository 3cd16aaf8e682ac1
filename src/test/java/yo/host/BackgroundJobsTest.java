package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import androidx.work.WorkManager;

import yo.host.job.DownloadLocationInfoJobService;
import yo.host.job.WeatherJobService;
import yo.host.ui.HostScreensTestSupport;
import yo.stub.server.StubServer;

/**
 * Background work: the host schedules the periodic weather job with the job scheduler and the
 * periodic work with WorkManager; a location download asked twice is one job.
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
            // ...and the periodic cache purge and showcase check with WorkManager.
            assertTrue(WorkManager.getInstance(context).hasUniqueWork("weather_cache"));
            assertTrue(WorkManager.getInstance(context).hasUniqueWork("showcase"));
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
