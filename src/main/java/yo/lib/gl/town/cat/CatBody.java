/*
 * An armature body that tints each armature it builds with the light colour of its fur style and
 * flips that armature horizontally. It also recolours the current armature whenever the style
 * changes.
 */
package yo.lib.gl.town.cat;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;

import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.town.creature.ArmatureBody;

/**
 * The body of a cat ("cat" armatures: Profile, Sit...), in one of the fur styles.
 */
public class CatBody extends ArmatureBody {
	public static final int GINGER = 0;
	public static final int GRAY = 1;
	public static final int BLACK = 2;
	public static final int WHITE = 3;
	public static final int[] STYLE_COLORS = new int[] {0xe39b4b, 0x9a9a9a, 0x303030, 0xf0f0f0};

	/**
	 * Must be 0 to 3, since it indexes STYLE_COLORS.
	 */
	private int myStyle = GINGER;

	public CatBody(Cat cat, ArmatureFactory factory) {
		super(cat, factory);
	}

	public void setStyle(int style) {
		myStyle = style;
		// Recolours an armature that is already shown; armatures built later are tinted in
		// buildArmature.
		if (myArmature != null) applyStyle(myArmature);
	}

	public int getStyle() {
		return myStyle;
	}

	@Override
	public Armature buildArmature(String name) {
		Armature a = myArmatureFactory.buildArmature(name);
		DisplayObjectContainer display = a.getDisplay();
		// the armatures are drawn facing left
		display.setScaleX(display.getScaleX() * -1);
		applyStyle(a);
		return a;
	}

	private void applyStyle(Armature a) {
		a.getDisplay().setColorLight(STYLE_COLORS[myStyle]);
	}

	public void randomise() {
		// Math.random() is below 1, so the index always falls between 0 and 3.
		setStyle((int) (Math.random() * STYLE_COLORS.length));
	}
}
