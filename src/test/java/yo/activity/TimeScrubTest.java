package yo.activity;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.time.Moment;
import yo.app.hud.LandscapeHud;
import yo.host.ui.HostScreensTestSupport;
import yo.lib.gl.ui.timeBar.TimeBar;

/** Scrubbing through time on the time bar, and the LIVE button. */
@RunWith(RobolectricTestRunner.class)
public class TimeScrubTest extends MainScreenJobSetup {
    @Test
    public void scrubbingTheTimeBarLeavesLiveAndTheLiveButtonComesBack() {
        LandscapeHud hud = app.getView().mainView.getHud();
        float[] nowX = {0};
        onGlThread(() -> {
            // What a drag on the time bar does: three hours ahead.
            TimeBar timeBar = hud.getToolbar().ensureTimeBar();
            nowX[0] = timeBar.getXForTime(timeBar.getMoment().getLocalTimeMs());
            Moment bar = timeBar.getMoment();
            bar.setLocalTimeMs(bar.getLocalTimeMs() + 3 * 3600000L);
            bar.notifyChanged();
        });
        assertFalse("x of now on the live bar", Float.isNaN(nowX[0]));
        assertFalse(app.getModel().getMoment().moment.isLive());
        onGlThread(() -> hud.getSceneView().getButton().pressEvent.dispatch(null));
        HostScreensTestSupport.waitFor(() -> app.getModel().getMoment().moment.isLive());
    }
}
