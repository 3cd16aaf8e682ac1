/*
 * Holds a man's appearance settings and builds his DragonBones armatures from the factory,
 * mirroring some of them horizontally. After each armature change the body notifies the Man and
 * reapplies the umbrella state. That step hides the hand bone on the umbrella side and shows the
 * umbrella bones when the man has the umbrella hand selected and canHoldUmbrella is set. The
 * drawing helpers here read the public fields hatColor, helmetVisor, helmetGlass, umbrellaStyle
 * and umbrellaBackground. randomise() sets invisibleMan and then calls randomiseSkin.
 */
package yo.lib.gl.town.man;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import rs.lib.AppLog;
import rs.lib.core.color.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.util.ObjectUtils;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.creature.ArmatureBody;

public class ManBody extends ArmatureBody {
	public static final String[] ARMATURE_NAMES = new String[] { "Profile", "Front", "Back" };
	public static final String[] ADULT_ARMATURE_NAMES = new String[] { "Profile", "Front", "Back", "SitFront" };
	public static final String BIKE_ARMATURE = "Bike";
	public static final String SIT_ARMATURE = "Sit";
	protected static int HAND_BEHAVIOR_COUNT = 0;
	/**
	 * Static initialisers run in order, so HAND_MOTION is 0, HAND_DOWN is 1, and
	 * HAND_BEHAVIOR_COUNT is left at 2.
	 */
	public static final int HAND_MOTION = HAND_BEHAVIOR_COUNT++;
	public static final int HAND_DOWN = HAND_BEHAVIOR_COUNT++;
	protected Man myMan;
	/**
	 * MUTABLE
	 */
	public float[] colorTransform = ColorTransform.instance.identity();
	public boolean backpack = false;
	protected boolean myHasHelmet = false;
	public boolean helmetVisor = false;
	public boolean helmetGlass = false;
	public int skinTone = -1;
	public int skinColor = 0xffffff;
	public int hairColor = 0xffffff;
	public int hatIndex = -1;
	public int hatColor = -1;
	public int coatColor = 0xffffff;
	public int shirtColor = 0xffffff;
	public int shoeColor = 0xffffff;
	public int umbrellaBackground = 0xffffff;
	public int umbrellaForeground = 0xffffff;
	public String umbrellaStyle = "plain";
	public int primaryHandBehavior = -1;
	public boolean invisibleMan = false;
	public int sitFrontPostureCount = 0;
	protected String myPrimaryHandSide;

	public ManBody(Man man, ArmatureFactory armatureFactory) {
		super(man, armatureFactory);
		myMan = man;
		myArmatureFactory = armatureFactory;
	}

	@Override
	public Armature buildArmature(String name) {
		Armature armature = myArmatureFactory.buildArmature(name);
		if (armature == null) {
			AppLog.logSevere("armature missing, name=" + name);
		}
		// Recomputed on every build: "Right" for the Front armature and "Left" for every other
		// one.
		myPrimaryHandSide = getPrimaryHandSide(armature);
		
		// Every armature other than Front, Back and SitFront (for example Profile, Bike or Sit)
		// has its root display's X scale negated, so a scale of 1 becomes -1.
		if(!ObjectUtils.equal(name, "Front") && !ObjectUtils.equal(name, "Back") && !ObjectUtils.equal(name, "SitFront")){			
			DisplayObjectContainer rootContainer = armature.getDisplay();
			rootContainer.setScaleX(rootContainer.getScaleX() * -1);
		}
		
		return armature;
	}	

	@Override
	protected void doAfterArmatureChange() {
		myMan.onArmatureChange();
		if (myArmature == null) throw new RuntimeException("Armature is null");
		reflectUmbrellaState();
	}

	public void selectHelmet() {
		hatIndex = 0;
		myHasHelmet = true;
	}

	public boolean hasHelmet() {
		return myHasHelmet;
	}

	protected void updateHelmet(DisplayObjectContainer bodyContainer) {
		// A body without a "helmet" child is left untouched. If the child exists, it is removed
		// when myHasHelmet is false; otherwise its "color", "visor" and "glass" children are
		// updated.
		DisplayObjectContainer helmetContainer = (DisplayObjectContainer) bodyContainer.getChildByName("helmet");
		if (helmetContainer == null) return;
		if (!myHasHelmet) {
			bodyContainer.removeChild(helmetContainer);
		} else {
			helmetContainer.getChildByName("color").setColorLight(hatColor);
			helmetContainer.getChildByName("visor").setVisible(helmetVisor);
			helmetContainer.getChildByName("glass").setVisible(helmetGlass);
		}
	}

	public void reflectUmbrellaState() {
		if (myArmature == null) return;
		// hasUmbrella drives both sides: the plain hand bone is hidden exactly when the umbrella
		// bones are shown.
		boolean hasUmbrella = myMan.isUmbrellaHandSelected() && myMan.canHoldUmbrella;
		String umbrellaSideHandName = getUmbrellaSideHandName(myArmature);
		Bone umbrellaSideHandBone = myArmature.findBone(umbrellaSideHandName);
		Bone umbrellaBone;
		DisplayObjectContainer umbrella;
		if (umbrellaSideHandBone != null) {
			umbrellaSideHandBone.setVisible(!hasUmbrella);
		}
		umbrellaBone = myArmature.findBone("HandUmbrella");
		if (umbrellaBone != null) {
			umbrellaBone.setVisible(hasUmbrella);
			// The umbrella display comes from the "Umbrella" bone when the armature has one.
			// Otherwise it is the "umbrella" child of the HandUmbrella bone's display. An inner
			// "umbrella" child is then preferred if present, and its "body" child gets the style.
			Bone ub = myArmature.findBone("Umbrella");
			if (ub != null) {
				ub.setVisible(hasUmbrella);
				umbrella = (DisplayObjectContainer) ub.getDisplay();
			} else {
				umbrella = (DisplayObjectContainer) umbrellaBone.getDisplay();
				umbrella = (DisplayObjectContainer) umbrella.getChildByName("umbrella");
			}
			DisplayObjectContainer uc = (DisplayObjectContainer) umbrella.getChildByName("umbrella");
			if (uc == null) uc = umbrella;
			doUpdateUmbrellaContent(umbrella, uc);
		}
	}

	protected void doUpdateUmbrellaContent(DisplayObjectContainer umbrella, DisplayObjectContainer uc) {
		DisplayObjectContainer ubc = (DisplayObjectContainer) uc.getChildByName("body");
		if (ubc != null) {
			updateUmbrellaBody(ubc);
		}
	}

	protected void updateUmbrellaBody(DisplayObjectContainer ubc) {
		boolean isPlainStyle = ObjectUtils.equal(umbrellaStyle, "plain");
		DisplayObject plain = ubc.getChildByName("plain");
		if (plain != null) {
			plain.setVisible(isPlainStyle);
		}
		if (isPlainStyle && plain != null) {
			// This runs only when a "plain" child was found, since that child is optional.
			ColorTransform.setMultiply(plain.requestColorTransform(), umbrellaBackground);
			plain.applyColorTransform();
		}
	}

	public void randomise() {
		// 0.001 + 0.004 / 1 is 0.005, so about one man in two hundred is invisible.
		invisibleMan = Math.random() < (0.001 + (0.004) / 1);

		randomiseSkin();
	}

	protected void randomiseSkin() {
		// A tone is picked only when none is set yet (the default -1); a chosen tone is kept.
		if (skinTone == -1) {
			skinTone = RandomUtil.pick(ManColor.SKIN_TONES);
		}
	}

	protected String getPrimaryHandSide(Armature armature) {
		return ObjectUtils.equal(armature.name, "Front") ? "Right" : "Left";
	}

	protected String getPrimaryHandName(Armature armature) {
		return "Hand" + getPrimaryHandSide(armature);
	}

	protected String getUmbrellaSideHandName(Armature armature) {
		String hand;
		// Profile uses its primary hand, which is HandLeft. Other armatures use the hand opposite
		// the primary side of myArmature, the current armature: Front (primary Right) gives
		// HandLeft, and Back (primary Left) gives HandRight.
		if (ObjectUtils.equal(armature.name, "Profile")) {
			hand = getPrimaryHandName(armature);
		} else {
			hand = "Hand" + (ObjectUtils.equal(getPrimaryHandSide(myArmature), "Left") ? "Right" : "Left");
		}
		return hand;
	}
}
