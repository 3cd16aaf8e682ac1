/*
 * Checks stage interpolators keyed by sun elevation in degrees, with no stage built. Sunlight is
 * fixed at the night color up to -10 and white from 7. Between those, its luminance never falls
 * more than 0.02 per half-degree step and ends more than twice as high. Sky gradients are compared
 * by mean stop luminance at -20, -6 and 40, and their stops must run ordered from 0 to 255. The
 * sun's diameter is 60 at 45 degrees and over twice that at 0, and overcast brightness is higher
 * at 30 than at -15.
 */
package yo.lib.gl.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.color.ColorUtils;
import rs.lib.color.gradient.GradientStop;

import yo.lib.gl.stage.model.light.OvercastSheetBrightnessInterpolator;
import yo.lib.gl.stage.model.light.SunlightColorInterpolator;
import yo.lib.gl.stage.sky.model.SunDiameterInterpolator;
import yo.lib.gl.stage.sky.model.SunLevelToSkyGradientInterpolator;

/**
 * The landscape is lit and the sky painted by the sun's elevation: night light below the horizon,
 * white daylight from 7 degrees up, light growing through the twilight, a dark sky at night and a
 * bright one at noon, a large sun near the horizon.
 */
@RunWith(RobolectricTestRunner.class)
public class SkyLightBySunElevationTest {

	private static int sunlight(float elevation) {
		// The interpolator answers with an Object; the cast expects a packed RGB int such as
		// 0xffffff.
		return (Integer) new SunlightColorInterpolator().get(elevation);
	}

	@Test
	public void sunlightIsNightLightBelowTwilightAndWhiteInTheDay() {
		assertEquals(SunlightColorInterpolator.NIGHT_LIGHT_COLOR, sunlight(-30));
		assertEquals(SunlightColorInterpolator.NIGHT_LIGHT_COLOR, sunlight(-10));
		assertEquals(0xffffff, sunlight(7));
		assertEquals(0xffffff, sunlight(60));
	}

	@Test
	public void sunlightGrowsThroughTheTwilight() {
		float previous = -1;
		// Steps by 0.5 over [-10, 7], 35 samples; 0.5 is exact in binary floating point, so e
		// reaches 7 exactly.
		for (float e = -10; e <= 7; e += 0.5f) {
			float l = ColorUtils.luminance(sunlight(e));
			// The 0.02 slack allows small dips between neighbouring steps; previous starts at -1,
			// so the first sample always passes.
			assertTrue("light falls at elevation " + e, l >= previous - 0.02f);
			previous = l;
		}
		assertTrue(ColorUtils.luminance(sunlight(7)) > 2 * ColorUtils.luminance(sunlight(-10)));
	}

	@Test
	public void skyIsDarkAtNightAndBrightAtNoon() {
		SunLevelToSkyGradientInterpolator sky = new SunLevelToSkyGradientInterpolator();
		// The mean weights every stop equally, whatever its position in the gradient.
		float night = meanLuminance(sky.getCopy(-20));
		float twilight = meanLuminance(sky.getCopy(-6));
		float noon = meanLuminance(sky.getCopy(40));
		assertTrue(night < twilight);
		assertTrue(twilight < noon);
		assertTrue(noon > 0.5f);
	}

	@Test
	public void skyGradientRunsFromTopToHorizon() {
		SunLevelToSkyGradientInterpolator sky = new SunLevelToSkyGradientInterpolator();
		for (float e : new float[] {-20, -6, 0, 4, 40}) {
			ArrayList<GradientStop> stops = sky.getCopy(e);
			// The first stop sits at 0 and the last at 255, within 0.001, for every elevation
			// tried.
			assertEquals(0, stops.get(0).position, 0.001f);
			assertEquals(255, stops.get(stops.size() - 1).position, 0.001f);
			for (int i = 1; i < stops.size(); i++) {
				assertTrue(stops.get(i).position >= stops.get(i - 1).position);
			}
		}
	}

	@Test
	public void sunIsLargeAtTheHorizonAndSmallHigh() {
		float horizon = (Float) SunDiameterInterpolator.instance.get(0);
		float high = (Float) SunDiameterInterpolator.instance.get(45);
		// At 45 degrees the diameter must be exactly 60 within 0.001, and the horizon value more
		// than 120.
		assertEquals(60, high, 0.001f);
		assertTrue(horizon > 2 * high);
	}

	@Test
	public void overcastIsBrighterInTheDay() {
		OvercastSheetBrightnessInterpolator overcast = new OvercastSheetBrightnessInterpolator();
		assertTrue((Float) overcast.get(30) > (Float) overcast.get(-15));
	}

	private static float meanLuminance(ArrayList<GradientStop> stops) {
		float sum = 0;
		for (GradientStop s : stops) sum += ColorUtils.luminance(s.color);
		// The sum of per-stop luminances over the stop count; every gradient passed here has
		// stops, as the ordering test reads the first one at the same elevations.
		return sum / stops.size();
	}
}
