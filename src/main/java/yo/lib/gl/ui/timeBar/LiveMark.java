/*
 * A green rectangle marker whose width is three units times the stage view scale and whose height
 * is 20, sized when it joins the stage.
 */
package yo.lib.gl.ui.timeBar;

import rs.lib.texture.ColorRect;

public class LiveMark extends ColorRect {
	public static final float LINE_WIDTH = 3;

	public LiveMark(TimeBar timeBar) {
		setColor(0x2FA900);
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		setSize(getStage().getViewController().getScale() * LINE_WIDTH, 20);
	}

}
