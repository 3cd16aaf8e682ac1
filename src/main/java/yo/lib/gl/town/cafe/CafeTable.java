/*
 * A named table whose chair list callers fill; Cafe.getChairPair looks only at its first two
 * chairs.
 */
package yo.lib.gl.town.cafe;

import java.util.ArrayList;

/**
 * A table of the street cafe and the chairs at it.
 */
public class CafeTable {
	public final String name;
	public final ArrayList<CafeChairLocation> chairs = new ArrayList<CafeChairLocation>();

	public CafeTable(String name) {
		this.name = name;
	}
}
