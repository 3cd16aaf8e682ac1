/*
 * Has no content of its own. Each layout gives every child box the container's size.
 */
package yo.lib.gl.stage.sky.planes;

import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;

/**
 * Holds the plane boxes of a sky and keeps each at the sky's size.
 */
public class PlaneBoxContainer extends SkyPartBox {
	public PlaneBoxContainer(Sky sky) {
		super(sky);
		name = "planes";
	}

	@Override
	protected void doLayout() {
		layoutExpandChildren();
	}
}
