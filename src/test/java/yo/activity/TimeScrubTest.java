package yo.activity;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.time.Moment;
import yo.app.hud.LandscapeHud;
import yo.host.ui.HostScreensTestSupport;

/** Scrubbing through time on the time bar, and the LIVE button. */
@RunWith(RobolectricTestRunner.class)
public class TimeScrubTest extends MainScreenJobSetup {
    @Test
    public void scrubbingTheTimeBarLeavesLiveAndTheLiveButtonComesBack() {
        LandscapeHud hud = app.getView().mainView.getHud();
        onGlThread(() -> {
            // What a drag on the time bar does: three hours ahead.
            Moment bar = hud.getToolbar().ensureTimeBar().getMoment();
            bar.setLocalTimeMs(bar.getLocalTimeMs() + 3 * 3600000L);
            bar.notifyChanged();
        });
        assertFalse(app.getModel().getMoment().moment.isLive());
        onGlThread(() -> hud.getSceneView().getButton().pressEvent.dispatch(null));
        HostScreensTestSupport.waitFor(() -> app.getModel().getMoment().moment.isLive());
    }
}
