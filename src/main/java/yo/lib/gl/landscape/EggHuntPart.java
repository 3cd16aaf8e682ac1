/*
 * Places two of the shared hunt eggs into this part's content container when the part attaches,
 * and disposes of them when it detaches. Each egg gets an EggActor at fixed vector coordinates,
 * scaled by the landscape's vector scale.
 */
package yo.lib.gl.landscape;

import java.util.ArrayList;

import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggActor;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * The town's eggs of the Easter egg hunt: one under the park bench and one by the booth.
 */
public class EggHuntPart extends LandscapePart {
	/**
	 * Indexes into EggHuntModel. Entries 1 and 6 of LANDSCAPE_IDS carry the same town id.
	 */
	public static final int EGG_BY_BENCH = 1;
	public static final int EGG_BY_BOOTH = 6;

	private final ArrayList<EggActor> myActors = new ArrayList<EggActor>();

	public EggHuntPart() {
	}

	@Override
	protected void doAttach() {
		EggHuntModel model = stageModel.eggHuntModel;
		DisplayObjectContainer c = getContentContainer();
		// Without a content container no egg is shown, and detaching finds an empty list.
		if (c == null) return;
		float vs = getVectorScale();
		// Vector coordinates go in unscaled, while the actor's scale is 0.65 times vs. Example:
		// with vs 0.5 the egg is drawn at scale 0.325.
		addEgg(c, model.getEgg(EGG_BY_BENCH), 300, 1120, vs);
		addEgg(c, model.getEgg(EGG_BY_BOOTH), 820, 1135, vs);
	}

	private void addEgg(DisplayObjectContainer c, Egg egg, float vx, float vy, float vs) {
		EggActor actor = new EggActor(egg, getLandscapeView());
		actor.setLandscapeVectorCoordinates(c, vx, vy);
		actor.setScale(0.65f * vs);
		actor.distance = 225;
		c.addChild(actor);
		myActors.add(actor);
	}

	@Override
	protected void doDetach() {
		// The list is cleared so that a later attach starts from an empty set.
		for (EggActor actor : myActors) actor.dispose();
		myActors.clear();
	}
}
