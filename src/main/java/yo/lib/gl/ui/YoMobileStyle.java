/*
 * Holds one shared static shadow parameter set, which starts as null.
 */
package yo.lib.gl.ui;

import rs.lib.gl.display.ScaleParams;

public class YoMobileStyle {

	public static ScaleParams shadow;

}
