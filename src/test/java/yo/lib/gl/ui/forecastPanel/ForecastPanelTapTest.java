/*
 * writeDocuments serves six days of three-hourly forecast for the place and records the first UTC
 * day. The first test derives each tile's expected name and high/low from that same start, so the
 * written forecast and the assertion stay in step. Tiles are found by walking the panel's display
 * tree on the GL thread and are polled until laid out. Taps go through the main view's component,
 * so they take the screen's own touch path to the stage. The moment model's live flag and local
 * day show where a tap took the time; the second test checks that a new day limit leaves the tile
 * count unchanged.
 */
package yo.lib.gl.ui.forecastPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.texture.text.TextField;
import rs.lib.time.TimeUtils;

import yo.activity.MainScreenJobSetup;
import yo.host.ui.HostScreensTestSupport;
import yo.lib.model.location.moment.MomentModel;

/**
 * The forecast panel of the main screen: its day tiles show each day's name and high / low from
 * the served forecast; a tap on tomorrow's day tile, handed on as the screen's surface view hands
 * touches to the stage, takes the screen's time to tomorrow; a tap on today's tile brings it back
 * to live.
 */
@RunWith(RobolectricTestRunner.class)
public class ForecastPanelTapTest extends MainScreenJobSetup {
	@Test
	public void dayTilesShowTheForecastAndATapShowsThatDay() {
		MomentModel model = app.getModel().getMoment();
		ArrayList<DayTile> tiles = new ArrayList<>();
		// the wait screen has faded out and uncovered the screen
		HostScreensTestSupport.waitFor(() -> app.getView().waitScreen == null || !app.getView().waitScreen.isVisible());
		HostScreensTestSupport.waitFor(() -> {
			onGlThread(() -> {
				tiles.clear();
				collectTiles(app.getView().mainView.getHud().getForecastController().peekPanel(), tiles);
			});
			// Tile 1 must have a width before it is tapped, since tap aims at its middle.
			return tiles.size() >= 2 && tiles.get(1).getWidth() > 0;
		});
		// each day its short name and its high / low (°F) of the served forecast, from the place's today
		LocalDate localToday = LocalDate.ofEpochDay(TimeUtils.floorToDay(model.moment.getLocalTimeMs()) / (24 * 3600000L));
		List<String> expected = new ArrayList<>();
		for (int k = 0; k < 5; k++) {
			LocalDate day = localToday.plusDays(k);
			int d = (int) (day.toEpochDay() - forecastStart.toEpochDay());
			// The tiles show °F: the high of 15 + 5d °C is 59 + 9d °F and the low of -15 + 5d °C
			// is 5 + 9d °F. For example, d = 2 gives 25 °C = 77° and -5 °C = 23°.
			expected.add(day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US) + " " + (59 + 9 * d) + "° / " + (5 + 9 * d) + "°");
		}
		List<String> shown = new ArrayList<>();
		// Its own deadline ends the wait, so assertEquals shows the mismatch instead of a bare
		// timeout.
		long end = System.currentTimeMillis() + 10000;
		HostScreensTestSupport.waitFor(() -> {
			onGlThread(() -> {
				shown.clear();
				// Only the first five tiles are checked; with six UTC days served, five local days
				// still fit when the place's today is one day past forecastStart (d from 1 to 5).
				for (DayTile tile : tiles.subList(0, 5)) shown.add(text(tile, "name") + " " + text(tile, "temperature"));
			});
			return shown.equals(expected) || System.currentTimeMillis() > end;
		});
		assertEquals(expected, shown);

		long[] tomorrow = new long[1];
		// Tomorrow's day is taken from the tile itself and floored to the day before the tap.
		onGlThread(() -> tomorrow[0] = TimeUtils.floorToDay(tiles.get(1).getMoment().getLocalTimeMs()));

		tap(tiles.get(1));
		HostScreensTestSupport.waitFor(() -> !model.moment.isLive());
		// After the tap the screen is no longer live and shows a time on that same local day.
		assertEquals(tomorrow[0], TimeUtils.floorToDay(model.moment.getLocalTimeMs()));

		tap(tiles.get(0));
		HostScreensTestSupport.waitFor(() -> model.moment.isLive());
		// Live time lies on today, so its day must differ from tomorrow's.
		assertFalse(TimeUtils.floorToDay(model.moment.getLocalTimeMs()) == tomorrow[0]);
		// the panel's controls (and the time bar, which joins in its init) validated without a runaway pass
		assertTrue(ShadowLog.getLogsForTag("YoPrint").stream().noneMatch(l -> l.msg.contains("too many iterations")));
	}

	@Test
	public void aNewDayLimitKeepsTheDayTilesShown() {
		HostScreensTestSupport.waitFor(() -> app.getView().waitScreen == null || !app.getView().waitScreen.isVisible());
		int[] count = new int[2];
		HostScreensTestSupport.waitFor(() -> {
			// count[0] holds the tile count before the limit and count[1] the count after it.
			onGlThread(() -> count[0] = app.getView().mainView.getHud().getForecastController().peekPanel().getTileContainer().getChildren().size());
			return count[0] >= 2;
		});
		// what a license that gets locked does: the panel is limited to the trial days left
		onGlThread(() -> {
			ForecastPanel panel = app.getView().mainView.getHud().getForecastController().peekPanel();
			// validate applies the limit at once, so the count read next already reflects it.
			panel.setLimitedDayCount(2);
			panel.validate();
			count[1] = panel.getTileContainer().getChildren().size();
		});
		assertEquals(count[0], count[1]);
	}

	/**
	 * Searches the tree depth-first for a TextField with the given name; the first match wins, and
	 * the result is null when there is none.
	 */
	private static String text(DisplayObject d, String name) {
		if (d instanceof TextField && name.equals(d.name)) return ((TextField) d).getText();
		if (d instanceof DisplayObjectContainer) {
			for (DisplayObject child : ((DisplayObjectContainer) d).getChildren()) {
				String text = text(child, name);
				if (text != null) return text;
			}
		}
		return null;
	}

	/**
	 * Set in writeDocuments, which the setup runs before the test: the UTC day of the first
	 * interval.
	 */
	private LocalDate forecastStart;

	/**
	 * Six days of forecast from today (UTC) every three hours: 10 °C, but on day d -15 + 5d °C at
	 * 03:00 and 06:00 and 15 + 5d °C at 12:00 and 15:00, so that a day's high and low stand whether
	 * the place's zone is UTC or an hour off it (the day tiles sample local hours).
	 */
	@Override
	protected void writeDocuments(File dir) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		long hour = 3600000L;
		// Integer division drops the time of day, so for example 10:30 UTC becomes 00:00 UTC of
		// the same day.
		long today = System.currentTimeMillis() / (24 * hour) * (24 * hour);
		forecastStart = LocalDate.ofEpochDay(today / (24 * hour));
		StringBuilder intervals = new StringBuilder();
		// 48 intervals, eight per day: i / 8 is the day, and slots 1 and 2 (03:00, 06:00) carry
		// the low, slots 4 and 5 (12:00, 15:00) the high, and every other slot 10 °C.
		for (int i = 0; i < 6 * 8; i++) {
			int d = i / 8;
			// Only the last interval gets a finish, at the end of the sixth day, which matches the
			// finish of the whole list.
			intervals.append(i == 0 ? "" : ",").append("{\"start\":\"").append(f.format(today + i * 3 * hour)).append("\",")
					.append(i == 6 * 8 - 1 ? "\"finish\":\"" + f.format(today + 6 * 24 * hour) + "\"," : "")
					.append("\"temperature\":{\"value\":\"").append(i % 8 == 1 || i % 8 == 2 ? -15 + 5 * d : i % 8 == 4 || i % 8 == 5 ? 15 + 5 * d : 10)
					.append("\"},\"sky\":{\"clouds\":{\"value\":\"fair\"},\"precipitation\":{\"mode\":\"no\"}}}");
		}
		String forecast = "{\"httpHeaders\":{\"maxAge\":\"10800\"},\"weather\":{\"provider\":{\"id\":\"yrno\"},\"updateTime\":{\"value\":\"" + f.format(System.currentTimeMillis())
				+ "\"},\"intervals\":{\"finish\":\"" + f.format(today + 6 * 24 * hour) + "\",\"interval\":[" + intervals + "]}}}";
		Files.write(new File(dir, "weather/forecast/gn_2640729.json").toPath(), forecast.getBytes(StandardCharsets.UTF_8));
	}

	private static void collectTiles(DisplayObject d, ArrayList<DayTile> out) {
		// Collects in tree order and keeps descending into a tile's children as well.
		if (d instanceof DayTile) out.add((DayTile) d);
		if (d instanceof DisplayObjectContainer) {
			for (DisplayObject child : ((DisplayObjectContainer) d).getChildren()) collectTiles(child, out);
		}
	}

	/** Touches the middle of the tile through the main screen's surface view. */
	private void tap(DayTile tile) {
		Point2[] p = new Point2[1];
		// The tile's centre in global coordinates, computed on the GL thread where the layout
		// lives.
		onGlThread(() -> p[0] = tile.localToGlobal(new Point2(tile.getWidth() / 2, tile.getHeight() / 2)));
		long t = SystemClock.uptimeMillis();
		// The down and up events share one down time and are 50 ms apart, and they go through the
		// surface view like a real touch.
		app.getView().component.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0].getX(), p[0].getY(), 0));
		app.getView().component.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0].getX(), p[0].getY(), 0));
	}
}
