/*
 * Road whose ends have their own widths. It interpolates an x position for a given z along the
 * line from (x1, z1) to (x2, z2).
 */
package yo.lib.gl.town.street;

import java.util.List;

public class Avenue extends Road {
	public float width1 = 0;
	public float width2 = 0;
	public List<StreetLocation> pois;

	public Avenue(float px1, float pz1, float pwidth1, float pwidth2, float px2, float pz2) {
		super(px1, pz1, px2, pz2);
		width1 = pwidth1;
		width2 = pwidth2;
	}

	public float getXForZ(float z) {
		return getXForZ(z, -1);
	}

	/**
	 * Lane 4 shifts both ends left by a quarter of their width, lane 3 shifts them right, and any
	 * other value uses the centre line. Example: x1=0, x2=100, z1=0, z2=10, both widths 40, z=5,
	 * to=3 gives 60.
	 */
	public float getXForZ(float z, int to) {
		float startX = x1;
		float endX = x2;
		if(to == 4) {
			startX = x1 - width1 / 4;
			endX = x2 - width2 / 4;
		}
		else if(to == 3) {
			startX = x1 + width1 / 4;
			endX = x2 + width2 / 4;
		}

		return (endX - startX) * (z - z1) / (z2 - z1) + startX;
	}
	
}
