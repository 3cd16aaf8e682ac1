/*
 * Checks how the host schedules background work under Robolectric. Each test starts the stub
 * server in a fresh temporary folder, loads the host, drives the job manager and then reads the
 * pending jobs from the platform JobScheduler. The weather test also runs the job it finds by
 * hand: it builds JobParameters reflectively, starts the service and counts the server requests
 * that carry the job's request id. Every test stops the server in a finally block, so a failed
 * assertion does not leave it serving into the next test.
 */
package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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
 * Background work: the host schedules the periodic weather job with the job scheduler (and the job
 * loads its location's weather when run) and the periodic work with WorkManager; a location
 * download asked twice is one job.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * JUnit gives each test a new directory and deletes it afterwards, so server documents copied
     * into it never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void weatherRefreshJobIsScheduled() throws Exception {
        // The server starts before loadHost so that anything the host asks for while loading
        // already reaches it.
        StubServer server = HostScreensTestSupport.startServer(folder.newFolder());
        try {
            HostScreensTestSupport.loadHost();
            // As the app does when the locations or the settings change.
            Host.getInstance().getJobManager().rescheduleJobs();
            Context context = RuntimeEnvironment.getApplication();
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            JobInfo found = null;
            // The loop keeps the last match, and isPeriodic skips one-off jobs of the same
            // service, so found stays null only when no periodic weather job is pending.
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                if (WeatherJobService.class.getName().equals(job.getService().getClassName()) && job.isPeriodic()) found = job;
            }
            assertNotNull(found);
            // The system runs the job: the service asks the server for the location's weather, then finishes.
            String request = "request=" + found.getExtras().getString("requestId");
            int before = server.countRequests(request);
            // JobParameters has no public constructor, so it is built through reflection. The
            // argument types must match the hidden constructor of the Robolectric SDK exactly.
            // Only the job id and the extras carry real values.
            JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                    ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                    ClassParameter.from(int.class, found.getId()), ClassParameter.from(PersistableBundle.class, found.getExtras()),
                    ClassParameter.from(Bundle.class, null), ClassParameter.from(ClipData.class, null),
                    ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                    ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                    ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                    ClassParameter.from(Network.class, null));
            // create() runs the service's onCreate before onStartJob, as the system does.
            WeatherJobService service = Robolectric.buildService(WeatherJobService.class).create().get();
            // A true result means the work goes on asynchronously, so the test waits for the
            // shadow's finished flag instead of checking at once.
            assertTrue(service.onStartJob(params));
            HostScreensTestSupport.waitFor(() -> shadowOf(service).getIsJobFinished());
            assertTrue(server.countRequests(request) > before);
            // The shadow records the reschedule flag passed to jobFinished; false means the run
            // did not ask to be retried.
            assertFalse(shadowOf(service).getIsRescheduleNeeded());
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
            // The same id and reason are requested twice. The test checks only the outcome, one
            // pending job for homeId, and not whether the second call replaced the first or was
            // dropped.
            Host.getInstance().getJobManager().downloadLocationInfo2(homeId, "test");
            Host.getInstance().getJobManager().downloadLocationInfo2(homeId, "test");
            JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
            int count = 0;
            // Only download jobs whose resolvedId extra is the home id are counted, so jobs for
            // other ids that were scheduled during loading do not change the result.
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
