/*
 * Binds one lantern clip to a LanternPart that does the drawing. On attach it builds that part,
 * then pushes the wind bias and the colour transforms into it. Later changes to the stage model or
 * the wind refresh the same part. The egg given through setEgg is stored on this object and copied
 * into the LanternPart whenever one exists.
 */
package yo.lib.gl.landscape;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * One street lantern (the content child named path): it swings in the wind of its parent
 * LanternWindPart and lights up while it is dark for people; on special days a heart lantern or
 * an egg of the hunt takes its place.
 */
public class Lantern extends LandscapePart {
	/**
	 * Lean of the lantern per unit of the parent's wind speed, in the swing's bias units.
	 */
	public static final float BIAS_PER_SPEED = 1f;

	private LanternPart myLantern;
	private Egg myEgg;
	/**
	 * Filled in place by findColorTransform on each update and handed to LanternPart, so no new
	 * arrays are made per change.
	 */
	private float[] myRegularCt = new float[8];
	private float[] myDarkCt = new float[8];

	public Lantern(float distance, String path) {
		super(path);
		setDistance(distance);
	}

	@Override
	protected void doAttach() {
		// A clip with no children gets no LanternPart. updateWind and update then do nothing.
		if (!(myDob instanceof DisplayObjectContainer)) return;
		// the lamp swings on the lantern's post ("body"), under which its light falls
		DisplayObject lamp = ((DisplayObjectContainer) myDob).getChildByName("lamp");
		// Uses the "lamp" child when it is a container, and otherwise the whole clip.
		myLantern = new LanternPart(this, lamp instanceof DisplayObjectContainer ? (DisplayObjectContainer) lamp : (DisplayObjectContainer) myDob, myDistance);
		// The egg is set before the first update so the first colouring already sees it.
		myLantern.myEgg = myEgg;
		updateWind();
		update();
	}

	@Override
	protected void doDetach() {
		if (myLantern != null) {
			myLantern.detach();
			myLantern = null;
		}
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// Only changes to light, day, air or fun recolour. Wind goes through updateWind instead.
		if (delta.all || delta.light || delta.day || delta.air || delta.fun) update();
	}

	/**
	 * The egg of the hunt that hides in this lantern on Easter.
	 */
	public void setEgg(Egg egg) {
		// Stored even while detached. doAttach copies it into the new LanternPart.
		myEgg = egg;
		if (myLantern != null) {
			myLantern.myEgg = egg;
			update();
		}
	}

	/**
	 * The wind changed: the lantern leans by the parent's wind speed.
	 */
	public void updateWind() {
		if (myLantern == null || myLantern.lightEffect == null) return;
		// Outside a LanternWindPart the stage's 2D wind is used. Example: wind speed 3 gives a
		// bias of 3.
		float speed = myParent instanceof LanternWindPart ? ((LanternWindPart) myParent).getWindSpeed() : stageModel.getWindSpeed2d();
		myLantern.lightEffect.setBias(speed * BIAS_PER_SPEED);
	}

	private void update() {
		if (myLantern == null) return;
		stageModel.findColorTransform(myRegularCt, myDistance);
		// The same distance with the "light" variant. LanternPart.applyColors receives both.
		stageModel.findColorTransform(myDarkCt, myDistance, "light");
		myLantern.applyColors(myRegularCt, myDarkCt);
	}
}
