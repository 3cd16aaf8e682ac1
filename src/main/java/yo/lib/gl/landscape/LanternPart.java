/*
 * Drives one lantern display object: a pendulum stick swings it, and a ground light mask is placed
 * under its parent's body. applyColors swaps the lantern for a heart lantern or an egg actor,
 * depending on the day and egg hunt state, and then switches the light-on and light-off visuals
 * for darkness. The constructor attaches the mask. detach resets rotation, disposes the stick and
 * removes the mask, so applyColors must not run after detach because it uses lightEffect.
 */
package yo.lib.gl.landscape;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.pendulum.VerticalStick;
import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggActor;

public class LanternPart {
	private Lantern myStage;
	private float myDistance;
	public DisplayObjectContainer dob;
	private DisplayObject heartLantern;
	private Point2 myBounds = new Point2();
	public VerticalStick lightEffect;

	public DisplayObject groundLightMask;

	public Egg myEgg;

	private EggActor myEggActor;
	

	public LanternPart(Lantern stage, DisplayObjectContainer dob, float distance) {
		myStage = stage;
		this.dob = dob;
		this.myDistance = distance;

		lightEffect = new VerticalStick(dob);
		// k lies in [0.7, 1.0), giving a stiffness between 5.6 and 8.0, so lanterns swing out of
		// step.
		float k = (float)(0.7f + Math.random() * 0.3f);
		lightEffect.setStiffness(8.0f * k);
		lightEffect.setDamping(0.98f);

		attachGroundLightMask();
	}

	public void detach () {
		dob.setRotation(0);
		lightEffect.dispose();
		lightEffect = null;
		removeGroundLightMask();
	}
	
	private void attachGroundLightMask () {
		groundLightMask = myStage.buildDobForKey("LanternGroundLightMask");
		if (groundLightMask != null) {
			groundLightMask.setAlpha(0.3f);
			groundLightMask.name = "ground_light_mask_" + dob.name;
			DisplayObjectContainer parent = dob.parent;
			DisplayObject body = parent.getChildByName("body");
			// measureSize writes the body's width and height into myBounds; a body at x 10 and 40
			// wide, with distance 225, puts the mask at x 255.
			DisplayUtil.INSTANCE.measureSize(body, myBounds);
			groundLightMask.setX(body.getX() + myBounds.getX() / 2.0f + myDistance);
			groundLightMask.setY(myBounds.getY());
			// Index 0 places the mask behind every other child of the parent.
			parent.addChildAt(groundLightMask, 0);
		}
	}
	
	private void removeGroundLightMask () {
		// The mask is null when the key built nothing, so there is nothing to remove.
		if (groundLightMask == null) return;
		DisplayObjectContainer parent = groundLightMask.parent;
		parent.removeChild(groundLightMask);
		groundLightMask = null;
	}

	public void applyColors (float[] regular, float[] dark) {
		boolean isHeartDay = myStage.stageModel.getDay().isNotableDate(2);
		// Egg hunt mode needs the model enabled, haveFun true and an egg assigned to this lantern.
		boolean isEggHunt = myStage.stageModel.eggHuntModel.isEnabled() && myStage.stageModel.haveFun() && myEgg != null;
		// The plain lantern is hidden whenever the heart lantern or the egg replaces it.
		dob.setVisible(!isHeartDay && !isEggHunt);

		DisplayObject target = dob;
		if (isHeartDay) {
			// The heart lantern is built once, lazily, and is moved to the lantern's position on
			// each call.
			if (heartLantern == null) {
				heartLantern = myStage.buildDobForKey("HeartLantern");
				dob.parent.addChild(heartLantern);
			}
			target = heartLantern;
			heartLantern.setX(dob.getX());
			heartLantern.setY(dob.getY());
		}
		
		// Off that date the heart lantern is removed and dropped, so it is rebuilt next time.
		if (heartLantern != null && !isHeartDay) {
			if (heartLantern.parent != null) {
				dob.parent.removeChild(heartLantern);
			}
			heartLantern = null;
		}
		
		if (isEggHunt) {
			if (myEggActor == null) {
				myEggActor = new EggActor(myEgg, myStage.getLandscapeView());
				// The egg actor is wrapped in its own container, which gets positioned at the lantern
				DisplayObjectContainer parent = new DisplayObjectContainer();
				parent.addChild(myEggActor);
				dob.parent.addChild(parent);
				myEggActor.setScale(0.65f * myStage.getVectorScale());
				// Half a turn flips the egg upside down.
				myEggActor.setRotation((float) (Math.PI));
				myEggActor.distance = myStage.getDistance();
			}
			DisplayObjectContainer eggContainer = myEggActor.parent;
			eggContainer.setX(dob.getX());
			// The egg sits 2 vector-scale units lower than the lantern.
			eggContainer.setY(dob.getY() + 2 * myStage.getVectorScale());
		} else
		if (myEggActor != null) {
			dob.parent.removeChild(myEggActor.parent);
			myEggActor = null;
		}

		// The pendulum swings whichever object is shown: the heart lantern on its date, otherwise
		// the lantern.
		lightEffect.setTarget(target);

		boolean isDark = myStage.stageModel.light.isDarkForHuman();

		// body, light_on and light_off must exist; glow is optional.
		DisplayObject body = dob.getChildByName("body");
		DisplayObject glow = dob.getChildByName("glow");
		DisplayObject lightOn = dob.getChildByName("light_on");
		DisplayObject lightOff = dob.getChildByName("light_off");

		lightOn.setVisible(isDark);
		lightOff.setVisible(!isDark);
		body.setColorTransform(regular);
		if (glow != null) {
			glow.setVisible(isDark);
		}

		if (isDark) {
			lightOn.setColorTransform(dark);
			if (glow != null) {
				glow.setColorTransform(dark);
			}
		} else {
			lightOff.setColorTransform(regular);
		}
		
		if (groundLightMask != null) {
			// The mask shows only in darkness and not on the heart lantern date.
			groundLightMask.setVisible(isDark && !isHeartDay);
		}
	}

}
