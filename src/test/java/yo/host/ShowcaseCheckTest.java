/*
 * Runs the showcase check that the host queues while loading, then waits for its two effects in
 * GmtCorrectionStore: a non-zero new_landscapes_check_gmt, then
 * new_landscapes_notification_pending set to true.
 */
package yo.host;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import yo.host.settings.GmtCorrectionStore;
import yo.host.ui.HostScreensTestSupport;
import yo.stub.server.StubServer;

/**
 * The showcase check that the host's start queues runs the worker, which asks the server and
 * schedules the new-landscapes check (a class of its own: the host loads once a JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class ShowcaseCheckTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showcaseWorkerStartedByTheHostSchedulesTheNewLandscapesCheck() throws Exception {
        StubServer server = HostScreensTestSupport.startServer(folder.newFolder());
        try {
            HostScreensTestSupport.loadHost();
            // Moving the main looper's clock forward two seconds lets delayed tasks posted during
            // loading come due, which idle() alone would not do because it runs only what is
            // already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            HostScreensTestSupport.waitFor(() -> GmtCorrectionStore.getLong("new_landscapes_check_gmt", 0L) != 0L);
            assertNotEquals(0L, GmtCorrectionStore.getLong("new_landscapes_check_gmt", 0L));
            // The check then finds the served showcase's groups new, to be announced.
            HostScreensTestSupport.waitFor(() -> GmtCorrectionStore.getBoolean("new_landscapes_notification_pending", false));
        } finally {
            server.stop();
        }
    }
}
