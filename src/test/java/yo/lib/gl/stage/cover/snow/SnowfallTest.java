/*
 * Drives the main screen's snow through the weather documents the job setup serves. writeDocuments
 * seeds the current weather with light snow before the screen starts, and serve rewrites that
 * document and triggers a refresh from the overflow menu. waitForShownFlakes polls on the GL
 * thread and counts visible children of the snow box only while the box's content is visible, so a
 * hidden box counts as zero flakes. The count to expect comes from SnowBox.flakeCount rather than
 * from a fixed number.
 */
package yo.lib.gl.stage.cover.snow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.R;
import rs.lib.display.DisplayObject;
import yo.activity.MainScreenJobSetup;
import yo.host.ui.HostScreensTestSupport;
import yo.lib.gl.stage.cover.PrecipiBox;
import yo.widget.HomeScreenTestSupport;

/**
 * The main screen opened on a place where light snow falls: the landscape shows the snow's flakes,
 * moving; when a refresh brings dry weather they go, and they come back with the snow.
 */
@RunWith(RobolectricTestRunner.class)
public class SnowfallTest extends MainScreenJobSetup {
	/**
	 * Light snow is written both at setup and when the snow returns, so both waits expect the same
	 * flake count.
	 */
	private static final String SNOW = "{\"mode\": \"snow\", \"intensity\": \"light\"}";
	/**
	 * Set by writeDocuments during setup; writeCurrent depends on it, so serve only works after
	 * setup.
	 */
	private File documents;

	@Test
	public void lightSnowFallsAndFollowsTheWeather() throws Exception {
		int light = SnowBox.flakeCount("light");
		waitForShownFlakes(light);
		// a flake falls within the box while the stage plays
		float[] start = new float[1];
		// The first flake's y is read on the GL thread, where the stage changes it, and the
		// one-element array carries it out of the lambda.
		onGlThread(() -> start[0] = snowBox().getChildAt(0).getY());
		HostScreensTestSupport.waitFor(() -> {
			boolean[] fell = new boolean[1];
			onGlThread(() -> {
				float y = snowBox().getChildAt(0).getY();
				// The flake must have moved from its start and still lie between 0 and the box's
				// height.
				fell[0] = y != start[0] && y >= 0 && y <= snowBox().getHeight();
			});
			return fell[0];
		});

		serve("{\"mode\": \"no\"}");
		waitForShownFlakes(0);
		serve(SNOW);
		waitForShownFlakes(light);
	}

	/** Serves the place's current weather with the precipitation and asks for it from the overflow menu. */
	private void serve(String precipitation) throws Exception {
		writeCurrent(precipitation);
		// The refresh item lives in the popup that the menu opens, so showMenu must come first;
		// that popup is then the latest popup window.
		fragment.getClockController().showMenu();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.refresh).performClick();
	}

	private void waitForShownFlakes(int n) {
		int[] shown = new int[1];
		// A 10 s deadline ends the wait with the last count, so the assertion reports the number
		// actually shown.
		long end = System.currentTimeMillis() + 10000;
		HostScreensTestSupport.waitFor(() -> {
			onGlThread(() -> {
				SnowBox box = snowBox();
				// The count is reset on every poll, since the lambda runs again on each pass.
				shown[0] = 0;
				if (box.isContentVisible()) for (DisplayObject flake : box.getChildren()) if (flake.isVisible()) shown[0]++;
			});
			return shown[0] == n || System.currentTimeMillis() > end;
		});
		assertEquals("flakes shown", n, shown[0]);
	}

	private SnowBox snowBox() {
		return ((PrecipiBox) app.getView().mainView.yoStage.getLandscape().getChildByName("precipi")).getSnowBox();
	}

	@Override
	protected void writeDocuments(File dir) throws Exception {
		documents = dir;
		// Seeds the first start with snow, so the first wait in the test expects the light count.
		writeCurrent(SNOW);
	}

	private void writeCurrent(String precipitation) throws Exception {
		HomeScreenTestSupport.serveCurrent(documents, "-2", "overcast", precipitation, "1800");
	}
}
