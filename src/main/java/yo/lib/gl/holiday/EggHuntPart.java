/*
 * Places two eggs from the stage model's egg hunt model into the landscape's "streetLife" and
 * "secondLine" containers when the part attaches. It disposes them when it detaches.
 */
package yo.lib.gl.holiday;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggActor;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.landscape.LandscapePart;

public class EggHuntPart extends LandscapePart {
	/**
	 * Holds only the actors made by doAttach, so doDetach disposes exactly those; it is cleared
	 * afterwards so a later attach starts from an empty list.
	 */
	private final ArrayList<EggActor> myActors = new ArrayList<EggActor>();

	public EggHuntPart() {

	}

	@Override
	protected void doAttach() {
		EggHuntModel model = stageModel.eggHuntModel;
		float vs = getVectorScale();
		DisplayObjectContainer dob = (DisplayObjectContainer)getContentContainer().getChildByName("streetLife");
		DisplayObject child = dob.getChildByName("shadow");
		int index = dob.getChildren().indexOf(child);
		Egg egg = model.getEgg(8);
		EggActor actor = new EggActor(egg, getLandscapeView());
		actor.setLandscapeVectorCoordinates(dob, 570.35f, 1078.7f);
		actor.setScale(vs * 0.65f);
		// A rotation of -0.5π is a quarter turn the other way; only this first egg is rotated.
		actor.setRotation(-0.5f * (float)Math.PI);
		actor.distance = 225f;
		// Inserting at the index of "shadow" puts the egg just before that child in the
		// container's child list, which fixes its stacking place relative to it; the second egg is
		// placed the same way against "second_line_house_2".
		dob.addChildAt(actor, index);
		myActors.add(actor);
		
		dob = (DisplayObjectContainer)getContentContainer().getChildByName("secondLine");
		child = dob.getChildByName("second_line_house_2");
		index = dob.getChildren().indexOf(child);
		egg = model.getEgg(9);
		actor = new EggActor(egg, getLandscapeView());
		actor.name = "egg2";
		actor.setLandscapeVectorCoordinates(dob, 385.15f, 926.4f);
		actor.setScale(vs * 0.65f);
		actor.distance = 225f;
		dob.addChildAt(actor, index);
		myActors.add(actor);
	}

	@Override
	protected void doDetach() {
		for (EggActor actor : myActors) actor.dispose();
		myActors.clear();
	}

}
