/*
 * Records the shown place and landscape, then sends a location intent for an id the stub server
 * does not know through MainProxyActivity. The MainActivity intent it starts is delivered as a new
 * intent. Once the server has been asked, the test waits for the stage to show again or the GL
 * thread to end. It then checks that the GL thread draws and that the place, the selection and the
 * landscape are unchanged.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.gl.GlThread;
import yo.host.Host;
import yo.host.ui.HostScreensTestSupport;
import yo.lib.model.location.LocationManager;

/**
 * A notification or widget tap naming a place the app has no info for (the server knows it not
 * either) leaves the main screen running on the place it showed.
 */
@RunWith(RobolectricTestRunner.class)
public class UnknownPlaceTapTest extends MainScreenJobSetup {
    @Test
    public void tapOnAnUnknownPlaceKeepsTheScreenOnItsPlace() {
        String shown = app.getModel().getLocation().getResolvedId();
        String[] landscape = {null};
        // The landscape id is read on the GL thread and carried out in a one-element array.
        onGlThread(() -> landscape[0] = app.getView().mainView.yoStage.getLandscape().info.getId());
        Intent tap = ActivityIntents.createLocationIntent(RuntimeEnvironment.getApplication(), "gn:9999991", null, null);
        // The proxy handles the tap and starts MainActivity, whose intent is captured next.
        Robolectric.buildActivity(MainProxyActivity.class, tap).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Pause, newIntent, resume is how Android hands a new intent to an activity already in
        // front.
        controller.pause();
        controller.newIntent(started);
        controller.resume();
        // the selection has asked the server (which knows no such place) and finished: the stage
        // it hid is shown again, or the GL thread has ended
        HostScreensTestSupport.waitFor(() -> server.countRequests("9999991") > 0);
        // Kept so the wait can also stop on a GL thread that has ended, not only on a visible
        // stage.
        GlThread gl = (GlThread) app.getThreadController().getThread();
        boolean[] stageShown = {false};
        HostScreensTestSupport.waitFor(() -> {
            // A posted GL task reads the visibility, so a later poll sees the flag once that task
            // has run.
            app.getThreadController().post(() -> stageShown[0] = app.getView().mainView.yoStage.isVisible());
            return stageShown[0] || !gl.isAlive();
        });

        HostScreensTestSupport.assertGlThreadDraws(app.getThreadController());
        assertEquals(shown, app.getModel().getLocation().getResolvedId());
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        // The selected id, once resolved, must still be the shown place, so the failed selection
        // left no other place selected.
        assertEquals(shown, manager.resolveId(manager.getSelectedId()));
        onGlThread(() -> assertEquals(landscape[0], app.getView().mainView.yoStage.getLandscape().info.getId()));
    }
}
