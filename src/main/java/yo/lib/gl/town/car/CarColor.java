/*
 * Palettes of RGB body colours that car classes pick from at random when no colour has been set.
 */
package yo.lib.gl.town.car;

/**
 * Body colours cars are painted in.
 */
public final class CarColor {
	/**
	 * Old small cars: beige, sky blue, red, cream, green, grey.
	 */
	public static final int[] BUG = new int[] {0xd8c8a0, 0x7acade, 0xc0392b, 0xf3e5ab, 0x5b8c5a, 0x9a9a9a};
	/**
	 * Cheerful colours.
	 */
	public static final int[] CUTE = new int[] {0xff8468, 0xffd166, 0x7acade, 0x9f6ba4, 0x73b56a, 0xf78fb3};
	/**
	 * Ordinary sedans.
	 */
	public static final int[] SEDAN = new int[] {0x202020, 0xe0e0e0, 0x3a5a8c, 0x8c2f2f, 0x4f6f4f, 0x786852};

	/**
	 * Private so the class is never instantiated.
	 */
	private CarColor() {
	}
}
