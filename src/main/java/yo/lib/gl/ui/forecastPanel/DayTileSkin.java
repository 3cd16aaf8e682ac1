/*
 * Stacks two display objects vertically on every layout pass, splitting the height by frontShare.
 */
package yo.lib.gl.ui.forecastPanel;

import rs.lib.display.DisplayObject;
import rs.lib.gl.control.Control;

/**
 * The skin of a selected (or focused) day tile: a front tab over the tile and an inverted back tab
 * below it, both stretched to the tile's width.
 */
public class DayTileSkin extends Control {
	public final DisplayObject front;
	public final DisplayObject back;
	/**
	 * Share of the height taken by the front tab.
	 */
	public float frontShare = 0.85f;

	public DayTileSkin(DisplayObject front, DisplayObject back) {
		this.front = front;
		this.back = back;
		// back is added first so that front is drawn over it.
		addChild(back);
		addChild(front);
	}

	@Override
	protected void doLayout() {
		float w = getWidth();
		float h = getHeight();
		// The floor keeps the front on whole pixels and gives the remainder to the back: a height
		// of 60 at 0.85 gives 51 and 9.
		float fh = (float) Math.floor(h * frontShare);
		setChildBounds(front, 0, 0, w, fh);
		setChildBounds(back, 0, fh, w, h - fh);
	}

	private static void setChildBounds(DisplayObject d, float x, float y, float w, float h) {
		d.setX(x);
		d.setY(y);
		// Objects that are not Controls are only moved and keep their own size.
		if (d instanceof Control) {
			((Control) d).setSize(w, h);
		}
	}
}
