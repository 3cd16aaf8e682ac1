package yo.lib.gl.landscape;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Street lanterns: every child of the content whose name starts with "lantern" becomes a
 * LanternPart that swings in the wind (leaning by the wind speed) and lights up while it is dark
 * for people.
 */
public class Lantern extends LandscapePart {
	/**
	 * Lean of the lanterns per m/s of wind, in the swing's bias units.
	 */
	public static final float BIAS_PER_MS = 0.5f;

	private final ArrayList<LanternPart> myLanterns = new ArrayList<LanternPart>();
	private float[] myRegularCt = new float[8];
	private float[] myDarkCt = new float[8];

	public Lantern(String path, float distance) {
		super(path);
		setDistance(distance);
	}

	@Override
	protected void doAttach() {
		DisplayObjectContainer c = getContentContainer();
		if (c == null) return;
		ArrayList<DisplayObject> found = new ArrayList<DisplayObject>();
		for (int i = 0, n = c.getChildren().size(); i < n; i++) {
			DisplayObject child = c.getChildAt(i);
			if (child.name != null && child.name.startsWith("lantern") && child instanceof DisplayObjectContainer) found.add(child);
		}
		for (DisplayObject d : found) {
			myLanterns.add(new LanternPart(this, (DisplayObjectContainer) d, myDistance));
		}
		update();
	}

	@Override
	protected void doDetach() {
		for (LanternPart part : myLanterns) part.detach();
		myLanterns.clear();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light || delta.weather || delta.day || delta.air) update();
	}

	/**
	 * The egg of the hunt that hides in lantern index, if any.
	 */
	public void setEgg(int index, yo.lib.gl.effects.eggHunt.Egg egg) {
		if (index >= 0 && index < myLanterns.size()) myLanterns.get(index).myEgg = egg;
		update();
	}

	public ArrayList<LanternPart> getLanterns() {
		return myLanterns;
	}

	private void update() {
		if (myLanterns.isEmpty()) return;
		stageModel.findColorTransform(myRegularCt, myDistance);
		stageModel.findColorTransform(myDarkCt, myDistance, "light");
		float bias = stageModel.getWindSpeed2d() * BIAS_PER_MS;
		for (LanternPart part : myLanterns) {
			part.applyColors(myRegularCt, myDarkCt);
			if (part.lightEffect != null) part.lightEffect.setBias(bias);
		}
	}
}
