/*
 * A road whose ends are put in order: x1 <= x2 and z1 <= z2 always hold after construction, which
 * the random and range methods rely on.
 */
package yo.lib.gl.town.street;

/**
 * A street across the landscape, from x1 to x2, whose walkway lies between the depths z1 (near
 * the horizon, the smaller) and z2.
 */
public class Street extends Road {
	public Street(float x1, float x2, float z) {
		this(x1, x2, z, z);
	}

	public Street(float x1, float x2, float za, float zb) {
		// Street(300, 100, 50, 20) gives x1=100, z1=20, x2=300, z2=50.
		super(Math.min(x1, x2), Math.min(za, zb), Math.max(x1, x2), Math.max(za, zb));
	}

	public float randomiseX() {
		return x1 + (float) Math.random() * (x2 - x1);
	}

	public float randomiseZ() {
		return z1 + (float) Math.random() * (z2 - z1);
	}

	/**
	 * Both ends count as inside.
	 */
	public boolean containsX(float x) {
		return x >= x1 && x <= x2;
	}
}
