/*
 * Maps a wind speed to a bounded swing speed using exponential easing.
 */
package rs.lib.gl.pendulum;

/**
 * Wind to pendulum swing: speeds are eased so that a light wind already moves a hanging thing,
 * while a strong one saturates towards the limit.
 */
public final class PendulumMath {
	private PendulumMath() {
	}

	/**
	 * The speed eased into -limit..limit: limit * (1 - e^(-|speed|/limit)), with the sign of the
	 * speed. Small speeds pass almost unchanged (1 gives 0.85 with limit 3), large ones approach
	 * the limit (8 gives 2.79).
	 */
	public static float smooth(float speed, float limit) {
		// A limit of zero or less gives 0 whatever the speed.
		if (limit <= 0) return 0;
		float v = (float) (limit * (1 - Math.exp(-Math.abs(speed) / limit)));
		// The sign is put back after easing the size, so -3 with limit 3 gives -1.90.
		return speed < 0 ? -v : v;
	}
}
