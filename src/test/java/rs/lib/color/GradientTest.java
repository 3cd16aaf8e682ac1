/*
 * Checks colour sampling of a stop list at a position, and the blending of whole stop lists
 * between key frames by position. Each test builds its stops inline and reads results back through
 * a shared AlphaColor or a returned list.
 */
package rs.lib.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import rs.lib.KeyFrame;
import rs.lib.color.gradient.GradientStop;
import rs.lib.color.gradient.GradientUtils;
import rs.lib.color.gradient.Interpolator;

/**
 * Sky gradients: sampling a gradient at a height, and the gradient between two sun levels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GradientTest {

	@Test
	public void sampleBlendsBetweenStopsAndKeepsHardEdges() {
		// The 0.5 passed to the last stop is what the sample at 255 reports as alpha.
		ArrayList<GradientStop> g = new ArrayList<>(Arrays.asList(
			new GradientStop(0x000000, 0),
			new GradientStop(0xffffff, 100),
			// the same position twice: a hard edge to red
			new GradientStop(0xff0000, 100),
			new GradientStop(0xff0000, 255, 0.5f)));
		AlphaColor c = new AlphaColor();
		GradientUtils.sampleGradient(g, 50, c);
		// Position 50 is half way from black at 0 to white at 100, so each channel lands on 0x7f
		// or 0x80; the tolerance 0x010101 is exactly the gap between 0x7f7f7f and 0x808080.
		assertEquals(0x7f7f7f, c.color & 0xffffff, 0x010101);
		GradientUtils.sampleGradient(g, 101, c);
		// Past the hard edge the span runs from the red stop at 100 to the red stop at 255, so the
		// result is pure red with no white mixed in.
		assertEquals(0xff0000, c.color & 0xffffff);
		GradientUtils.sampleGradient(g, 255, c);
		assertEquals(0.5f, c.alpha, 1e-6);
		// outside the stops: the end colours
		GradientUtils.sampleGradient(g, -10, c);
		assertEquals(0x000000, c.color & 0xffffff);
	}

	@Test
	public void interpolatorGivesACopyBetweenKeyFrames() {
		ArrayList<GradientStop> night = new ArrayList<>(Arrays.asList(new GradientStop(0x000000, 0), new GradientStop(0x000000, 255)));
		ArrayList<GradientStop> day = new ArrayList<>(Arrays.asList(new GradientStop(0x0000ff, 0), new GradientStop(0xffffff, 255)));
		Interpolator interpolator = new Interpolator(new KeyFrame[] {new KeyFrame(-10, night), new KeyFrame(10, day)});
		// Position 0 is half way between the key frames at -10 and 10, so the first stop blends
		// 0x000000 with 0x0000ff to about 0x00007f.
		ArrayList<GradientStop> dusk = interpolator.getCopy(0);
		assertEquals(2, dusk.size());
		assertEquals(0x00007f, dusk.get(0).color & 0xffffff, 1);
		// beyond the last key frame: the day gradient itself, copied so callers may recolour it
		ArrayList<GradientStop> noon = interpolator.getCopy(30);
		assertNotSame(day.get(0), noon.get(0));
		noon.get(0).color = 0x123456;
		assertEquals(0x0000ff, day.get(0).color);
	}
}
