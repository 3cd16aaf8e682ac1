/*
 * A SkinControl with an empty content control that switches to selectedSkin while its flag is set;
 * both the flag and the skin are set from outside.
 */
package yo.lib.gl.ui.forecastPanel;

import rs.lib.display.DisplayObject;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.SkinControl;

/**
 * The thin gap between two day tiles; next to the selected tile it takes the selected skin.
 */
public class DayTileSeparator extends SkinControl {
	public DisplayObject selectedSkin;
	private boolean myIsSelected = false;

	public DayTileSeparator() {
		super(new Control());
		name = "separator";
	}

	public void setSelected(boolean value) {
		// Returns early when nothing changes, so the skin is picked again only when the flag
		// flips.
		if (myIsSelected == value) return;
		myIsSelected = value;
		myIsInvalidSkin = true;
		invalidate();
	}

	public boolean isSelected() {
		return myIsSelected;
	}

	@Override
	protected DisplayObject doPickSkin() {
		if (myIsSelected && selectedSkin != null) return selectedSkin;
		return super.doPickSkin();
	}
}
