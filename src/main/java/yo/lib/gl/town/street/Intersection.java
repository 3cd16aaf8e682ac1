/*
 * Holds a street and avenue pair by index; StreetLife.initMap looks both indices up and fills in
 * the road references.
 */
package yo.lib.gl.town.street;

/**
 * Where a street (by index among the streets) crosses an avenue (by index among the avenues);
 * street and avenue are set when the map is built.
 */
public class Intersection {
	public final int streetIndex;
	public final int avenueIndex;
	/**
	 * Stays null when initMap finds either index out of range.
	 */
	public Street street;
	public Avenue avenue;

	public Intersection(int streetIndex, int avenueIndex) {
		this.streetIndex = streetIndex;
		this.avenueIndex = avenueIndex;
	}
}
