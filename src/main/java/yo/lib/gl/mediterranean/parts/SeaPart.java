/*
 * Builds the sea part and its cutter child, and on attach makes a projector plus three side
 * containers that cutters are drawn into. The projector's parameters are given in vector units and
 * scaled to pixels by the vector scale, cutterY among them. Detach drops the containers and the
 * projector, so their getters return nulls until the next attach. Light and air changes retint the
 * water for the middle distance.
 */
package yo.lib.gl.mediterranean.parts;

import rs.lib.Projector;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * The sea of the seaside landscape: the water tinted for its distance, three sides where cutters
 * sail (left bay, open sea, right bay), each with a container the cutters are drawn in, and the
 * projector that puts a cutter's depth on the screen.
 */
public class SeaPart extends LandscapePart {
	/**
	 * Distances (meters) things on the sea are tinted for: near water, middle, the far side.
	 */
	public static float[] colorTransforms = new float[] {500, 1000, 2000};
	/**
	 * Three sides, each sharing its index with mySideContainers: the first spans x 0 to 1200 at z
	 * 1500 to 3000, and the other two split the x range at depth 3000 to 5000.
	 */
	public static CutterPosition[] cutterPositions = new CutterPosition[] {
			new CutterPosition(0, 1200, 1500, 3000),
			new CutterPosition(0, 500, 3000, 5000),
			new CutterPosition(700, 1200, 3000, 5000)
	};
	/**
	 * Sea level the cutters float on, vector units.
	 */
	public static float cutterY = 870;

	/**
	 * The entries are null until doAttach and again after doDetach.
	 */
	private final DisplayObjectContainer[] mySideContainers = new DisplayObjectContainer[3];
	private Projector myProjector;

	public SeaPart() {
		super("sea_mc");
		// The part itself counts as near water, while the water sprite is tinted separately in
		// updateLight.
		setDistance(colorTransforms[0]);
		add(new CuttersPart());
	}

	@Override
	protected void doAttach() {
		float vs = getVectorScale();
		myProjector = new Projector();
		// Scaling every argument by vs keeps the projector in pixels. With vs 2, for example,
		// cutterY 870 becomes 1740. The projector is rebuilt on each attach.
		myProjector.setup(1061 * vs, cutterY * vs, 1179 * vs, 775 * vs);
		DisplayObjectContainer c = getContentContainer();
		for (int i = 0; i < mySideContainers.length; i++) {
			DisplayObjectContainer side = new DisplayObjectContainer();
			side.name = "side" + i;
			// Sides are still made and stored when there is no content container. They are then
			// just not on screen, so getSideContainers holds no nulls while attached.
			if (c != null) c.addChild(side);
			mySideContainers[i] = side;
		}
		updateLight();
	}

	@Override
	protected void doDetach() {
		for (int i = 0; i < mySideContainers.length; i++) {
			DisplayObjectContainer side = mySideContainers[i];
			// Removes each side from whatever parent it has now, which need not be the content
			// container.
			if (side != null && side.parent != null) side.parent.removeChild(side);
			mySideContainers[i] = null;
		}
		myProjector = null;
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light || delta.air) updateLight();
	}

	private void updateLight() {
		DisplayObjectContainer c = getContentContainer();
		DisplayObject water = c == null ? null : c.getChildByName("water_mc");
		// Without a child named "water_mc", the whole part display object is tinted instead.
		if (water == null) water = myDob;
		// The water uses the middle distance, colorTransforms[1], not the part's own distance set
		// in the constructor.
		if (water != null) setDistanceColorTransform(water, colorTransforms[1]);
	}

	public DisplayObjectContainer[] getSideContainers() {
		return mySideContainers;
	}

	public Projector getProjector() {
		return myProjector;
	}
}
