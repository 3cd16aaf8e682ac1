package yo.lib.gl.ui.forecastPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.time.TimeUtils;

import yo.activity.MainScreenJobSetup;
import yo.host.ui.HostScreensTestSupport;
import yo.lib.model.location.moment.MomentModel;

/**
 * The forecast panel of the main screen: a tap on tomorrow's day tile, handed on as the screen's
 * surface view hands touches to the stage, takes the screen's time to tomorrow; a tap on today's
 * tile brings it back to live.
 */
@RunWith(RobolectricTestRunner.class)
public class ForecastPanelTapTest extends MainScreenJobSetup {
	@Test
	public void tappingADayTileShowsThatDay() {
		MomentModel model = app.getModel().getMoment();
		ArrayList<DayTile> tiles = new ArrayList<>();
		// the wait screen has faded out and uncovered the screen
		HostScreensTestSupport.waitFor(() -> app.getView().waitScreen == null || !app.getView().waitScreen.isVisible());
		HostScreensTestSupport.waitFor(() -> {
			onGlThread(() -> {
				tiles.clear();
				collectTiles(app.getView().mainView.getHud().getForecastController().peekPanel(), tiles);
			});
			return tiles.size() >= 2 && tiles.get(1).getWidth() > 0;
		});
		long[] tomorrow = new long[1];
		onGlThread(() -> tomorrow[0] = TimeUtils.floorToDay(tiles.get(1).getMoment().getLocalTimeMs()));

		tap(tiles.get(1));
		HostScreensTestSupport.waitFor(() -> !model.moment.isLive());
		assertEquals(tomorrow[0], TimeUtils.floorToDay(model.moment.getLocalTimeMs()));

		tap(tiles.get(0));
		HostScreensTestSupport.waitFor(() -> model.moment.isLive());
		assertFalse(TimeUtils.floorToDay(model.moment.getLocalTimeMs()) == tomorrow[0]);
		// the panel's controls (and the time bar, which joins in its init) validated without a runaway pass
		assertTrue(ShadowLog.getLogsForTag("YoPrint").stream().noneMatch(l -> l.msg.contains("too many iterations")));
	}

	private static void collectTiles(DisplayObject d, ArrayList<DayTile> out) {
		if (d instanceof DayTile) out.add((DayTile) d);
		if (d instanceof DisplayObjectContainer) {
			for (DisplayObject child : ((DisplayObjectContainer) d).getChildren()) collectTiles(child, out);
		}
	}

	/** Touches the middle of the tile through the main screen's surface view. */
	private void tap(DayTile tile) {
		Point2[] p = new Point2[1];
		onGlThread(() -> p[0] = tile.localToGlobal(new Point2(tile.getWidth() / 2, tile.getHeight() / 2)));
		long t = SystemClock.uptimeMillis();
		app.getView().component.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0].getX(), p[0].getY(), 0));
		app.getView().component.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0].getX(), p[0].getY(), 0));
	}
}
