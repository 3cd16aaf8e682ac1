/*
 * Checks that a boot-completed broadcast alone brings the app up. The test starts the stub server
 * and confirms the host is not loaded yet. It then checks that BootReceiver is among the receivers
 * registered for the broadcast, sends the broadcast, waits until Host reports loaded, and expects
 * Host's widget part to be started. The server is stopped after every test, even one that fails.
 */
package yo.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.widget.HomeScreenTestSupport.waitFor;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yo.host.Host;
import yo.host.ui.HostScreensTestSupport;
import yo.stub.server.StubServer;

/**
 * After the device boots, the boot broadcast (through the manifest's filter) loads the host, and
 * its widget host starts, so the placed widgets resume.
 */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void bootLoadsTheHostAndStartsTheWidgets() throws Exception {
        server = HostScreensTestSupport.startServer(tmp.newFolder("server"));
        // Checking this first proves that the load awaited below comes from the broadcast and not
        // from starting the server.
        assertFalse(Host.getInstance().isLoaded());
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits the broadcast to this app's receivers, which is also the set that
        // getReceiversForIntent is asked about on the next line.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName());
        // This catches a manifest filter that no longer routes the broadcast to BootReceiver
        // before the broadcast is sent, so that case is not mistaken for a slow load.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(boot).stream().anyMatch(r -> r instanceof BootReceiver));
        context.sendBroadcast(boot);
        waitFor(() -> Host.getInstance().isLoaded());
        assertTrue(Host.getInstance().getWidget().getStarted());
    }
}
