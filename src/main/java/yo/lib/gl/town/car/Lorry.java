/*
 * A lorry whose box shows exactly one named decoration child. The decoration is picked from
 * weighted random odds unless set through setDecorationAndStyle, and a light or dark style and a
 * SEDAN colour are filled in the same way. Both randomise and doInitVehicle call randomiseStyle,
 * which fills only fields still unset, so explicit choices survive.
 */
package yo.lib.gl.town.car;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.street.StreetLife;

/**
 * A delivery lorry; its box shows one decoration (bread, milk, hot dogs, furniture), picked by
 * styleProbabilities unless set, and a colour style.
 */
public class Lorry extends Car {
	/**
	 * Indexes into DECORATION_NAMES and styleProbabilities; these constants and both arrays must
	 * stay in the same order.
	 */
	public static final int BREAD = 0;
	public static final int MILK = 1;
	public static final int HOT_DOG = 2;
	public static final int FURNITURE = 3;
	public static final String[] DECORATION_NAMES = {"bread", "milk", "hotDog", "furniture"};

	public final float[] styleProbabilities = new float[] {0.3f, 0.3f, 0.1f, 0.3f};
	/**
	 * -1 means not chosen yet, which makes doInitVehicle call randomiseStyle.
	 */
	private int myDecoration = -1;
	private String myStyle = null;

	public Lorry(StreetLife streetLife) {
		super(streetLife, "LorrySymbol");
		setIdentityWidth(260);
		setWheelRadius(20);
		setSpeedRange(0.08f, 0.15f);
		addHeadlight(125, -30);
		honkSoundNames = CarSound.TRUCK;
	}

	/**
	 * The decoration; style names a colour style of it (null: chosen by randomiseStyle()).
	 */
	public void setDecorationAndStyle(int decoration, String style) {
		myDecoration = decoration;
		myStyle = style;
	}

	public int getDecoration() {
		return myDecoration;
	}

	/**
	 * The decoration a random number r in [0, 1) picks by the probabilities (weights need not add
	 * up to 1).
	 */
	public static int pickDecoration(float[] probabilities, float r) {
		float total = 0;
		for (float p : probabilities) total += p;
		// Scales r by the weights' total so they need not sum to 1; e.g. weights {0.3, 0.3, 0.1,
		// 0.3} with r = 0.65 give x = 0.65, and the running sums 0.3, 0.6, 0.7 select index 2 (hot
		// dog).
		float x = r * total;
		float sum = 0;
		for (int i = 0; i < probabilities.length; i++) {
			sum += probabilities[i];
			if (x < sum) return i;
		}
		// Reached when x is not below the final sum, for instance through float rounding or r = 1,
		// and returns the last index; an empty array gives -1.
		return probabilities.length - 1;
	}

	public void randomiseStyle() {
		if (myDecoration == -1) myDecoration = pickDecoration(styleProbabilities, (float) Math.random());
		if (myStyle == null) myStyle = Math.random() < 0.5 ? "light" : "dark";
		if (myColor == -1) setColor(RandomUtil.pick(CarColor.SEDAN));
	}

	@Override
	public void randomise() {
		super.randomise();
		randomiseStyle();
	}

	@Override
	protected void doInitVehicle() {
		// Fills unset choices before the decoration children are toggled, so an index has been
		// picked by the time they are shown or hidden.
		if (myDecoration == -1) randomiseStyle();
		DisplayObject box = getContainer().getChildByName("box");
		if (box instanceof DisplayObjectContainer) {
			for (int i = 0; i < DECORATION_NAMES.length; i++) {
				DisplayObject d = ((DisplayObjectContainer) box).getChildByName(DECORATION_NAMES[i]);
				// Hides every named decoration except the chosen one and skips children that are
				// missing.
				if (d != null) d.setVisible(i == myDecoration);
			}
		}
		super.doInitVehicle();
	}
}
