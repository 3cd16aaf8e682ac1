/*
 * Places one egg from the shared egg hunt model on the front land when the part is attached, and
 * disposes that egg's actor when it is detached; doDetach relies on doAttach having stored the
 * actor first.
 */
package yo.lib.gl.mediterranean;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.display.DisplayUtil;

import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggActor;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.landscape.LandscapePart;

public class EggHuntPart extends LandscapePart {
	private EggActor myEggActor;

	public EggHuntPart() {
		super();
	}

	protected void doAttach() {
		EggHuntModel ehm = stageModel.eggHuntModel;


		float vectorScale = getVectorScale();
		DisplayObjectContainer groundContainer = (DisplayObjectContainer) DisplayUtil.INSTANCE.findByPath(getContentContainer(), "frontLand_mc/ground_mc");


		Egg egg;
		EggActor eggActor;
		// Egg index 2 is taken from the model; the actor is positioned in vector coordinates
		// inside the ground container and scaled by the view's vector scale, e.g. 0.65 at vector
		// scale 1 and 1.3 at vector scale 2.
		egg = ehm.getEgg(2); 
		eggActor = new EggActor(egg, getLandscapeView());
		eggActor.setLandscapeVectorCoordinates(groundContainer, 503.7f, 891.35f); // vector coords
		eggActor.setScale(0.65f * vectorScale);
		eggActor.setRotation(0);
		eggActor.distance = 200.0f;
		// Index 0 puts the egg first in the ground container's child list, ahead of the ground's
		// existing children.
		groundContainer.addChildAt(eggActor, 0);
		myEggActor = eggActor;

	}

	protected void doDetach() {	
		myEggActor.dispose();
		
	}
	
	
	
}
