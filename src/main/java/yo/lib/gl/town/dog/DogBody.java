/*
 * Gives a dog armature a tint. The first body built fills a shared table of two styles. randomise
 * copies one style's colour into color only while color still holds the default 0xffffffff.
 * Building "Profile" mirrors the armature horizontally and applies color to the BodyAll bone and
 * twelve leg bones.
 */
package yo.lib.gl.town.dog;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.creature.ArmatureBody;

public class DogBody extends ArmatureBody {

	public static final String SIT = "Sit";
	/**
	 * The default 0xffffffff marks the colour as unset, so randomise replaces it once and later
	 * calls leave it alone.
	 */
	public int color = 0xffffffff;

	private static DogStyle[] ourStyles = null;
	
	public static final String[] ARMATURE_NAMES = new String[] {
         	"Profile",
		};

    /**
     * Each style constant takes the next counter value in declaration order, so WHITE is 0 and
     * BLACK is 1. STYLE_COUNT ends at 2, which is the size of ourStyles.
     */
    @SuppressWarnings("UnusedAssignment")
	private static int STYLE_COUNT = 0;
	private static final int WHITE = STYLE_COUNT++;
	private static final int BLACK = STYLE_COUNT++;


	public DogBody(Dog dog, ArmatureFactory source) {
		super(dog, source);
		if (ourStyles == null) {
			ourStyles = new DogStyle[STYLE_COUNT];
			ourStyles[WHITE] = new DogStyle(0xeeeeee);
			ourStyles[BLACK] = new DogStyle(0x303030);
		}

	}

	@Override
	public Armature buildArmature(String identifier) {
		Armature a = myArmatureFactory.buildArmature(identifier);
		DisplayObjectContainer display = a.getDisplay();
		// mirror the armature horizontally
		display.setScaleX(display.getScaleX() * -1);
		if (identifier == "Profile") updateProfile(a);
		return a;
	}


	private void updateProfile(Armature a) {
		updateProfileJoint(a, "BodyAll");
		updateProfileJoint(a, "L11");
		updateProfileJoint(a, "L12");
		updateProfileJoint(a, "L13");
		updateProfileJoint(a, "L21");
		updateProfileJoint(a, "L22");
		updateProfileJoint(a, "L23");
		updateProfileJoint(a, "L31");
		updateProfileJoint(a, "L32");
		updateProfileJoint(a, "L33");
		updateProfileJoint(a, "L41");
		updateProfileJoint(a, "L42");
		updateProfileJoint(a, "L43");
		
	}
	
	private void updateProfileJoint(Armature a, String name) {
		DisplayObject joint = (DisplayObject)a.findBone(name).getDisplay();
		joint.setColorLight(color);
	}	
	
	private void updateStaticPose(Armature a) {
		DisplayObject jointObject = (DisplayObject)(a.findBone("body").getDisplay());
	}
	
	public void randomise() {
		DogStyle style = (DogStyle)RandomUtil.pick(ourStyles);
		if (color == 0xffffffff) color = style.color;
	}

}
