/*
 * Static part at 400 that also holds a reference to a Cafe, swappable after construction.
 */
package yo.lib.gl.landscape;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.town.cafe.Cafe;

/**
 * The street cafe's furniture (tables, chairs, umbrellas) in front of the cafe; its chairs are the
 * cafe's chair locations.
 */
public class CafePart extends StaticObjectPart {
	/**
	 * Only stored and returned here. This class itself never reads it.
	 */
	private Cafe myCafe;

	public CafePart(String path, Cafe cafe) {
		super(path, 400);
		myCafe = cafe;
	}

	public void setCafe(Cafe cafe) {
		myCafe = cafe;
	}

	public Cafe getCafe() {
		return myCafe;
	}
}
