/*
 * Lists of horn sound names that car classes assign to honkSoundNames; e.g. Lorry uses TRUCK and
 * WvBug uses CUTE.
 */
package yo.lib.gl.town.car;

/**
 * Horn sounds of cars (under the sound pool's "yolib/" folder).
 */
public final class CarSound {
	public static final String[] CUTE = new String[] {"honk-cute-1", "honk-cute-2"};
	public static final String[] SEDAN = new String[] {"honk-1", "honk-2"};
	public static final String[] TRUCK = new String[] {"honk-truck"};

	private CarSound() {
	}
}
