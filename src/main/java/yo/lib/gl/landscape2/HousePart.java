/*
 * Colours the village house clip for its distance at 800. The "body" child gets the plain distance
 * tint. The "windows" child gets a warm light tint while it is dark for people, and the body's
 * tint otherwise. The constructor also attaches a chimney smoke part through
 * Landscape.addHouseSmokePart. Colours are reapplied on attach and on light or air changes.
 */
package yo.lib.gl.landscape2;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * The village house: its body tinted by the light and the air of its distance, its windows lit
 * while it is dark for people, and smoke from the chimney.
 */
public class HousePart extends LandscapePart {
	/**
	 * Distance (and parallax distance) of the house and what stands around it, meters.
	 */
	public static final float DEFAULT_PARALLAX_DISTANCE = 800;
	/**
	 * Packed 0xRRGGBB colour passed to findColorTransform for lit windows.
	 */
	public static final int WINDOW_LIGHT_COLOR = 0xffe08a;

	/**
	 * Reused for every lit-window update instead of allocating a new array.
	 */
	private float[] myWindowCt = new float[8];

	public HousePart(String path) {
		super(path);
		setDistance(DEFAULT_PARALLAX_DISTANCE);
		// The smoke is added as part of construction, with the house's distance as its last
		// argument.
		Landscape.addHouseSmokePart(this, 60, 0, DEFAULT_PARALLAX_DISTANCE);
	}

	@Override
	protected void doAttach() {
		update();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light || delta.air) update();
	}

	/**
	 * Windows are lit while the ambient light is dark for people.
	 */
	public boolean isWindowLightOn() {
		return stageModel.light.isDarkForHuman();
	}

	private void update() {
		DisplayObjectContainer c = getContentContainer();
		if (c == null) return;
		DisplayObject body = c.getChildByName("body");
		DisplayObject windows = c.getChildByName("windows");
		// A clip with neither named child is tinted as a whole.
		if (body == null && windows == null) {
			if (myDob != null) setDistanceColorTransform(myDob, myDistance);
			return;
		}
		if (body != null) setDistanceColorTransform(body, myDistance);
		if (windows != null) {
			boolean lit = isWindowLightOn();
			if (lit) {
				// The "light" variant with the window colour replaces the distance tint while lit.
				stageModel.findColorTransform(myWindowCt, myDistance, "light", WINDOW_LIGHT_COLOR);
				windows.setColorTransform(myWindowCt);
			} else {
				setDistanceColorTransform(windows, myDistance);
			}
		}
	}
}
