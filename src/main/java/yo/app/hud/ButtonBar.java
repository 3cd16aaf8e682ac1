/*
 * Lays out a horizontal bar with up to four parts. An optional header view is stretched over the
 * whole bar as its bottom child, and an optional trailing icon sits at the leading edge. The
 * buttons are packed inward from the trailing edge, and an optional title view fills the gap left
 * between them. When LocaleManager.mirrorLayout is set, both packs run in the opposite direction.
 * The constructor creates two transparent skinned buttons held in buttons, and setInteractive
 * forwards the flag to the trailing icon and to each of those buttons.
 */
package yo.app.hud;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.display.DisplayObject;
import rs.lib.core.display.font.FontStyle;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.locale.LocaleManager;

import app.AppController;

public class ButtonBar extends Control {
	public SkinnedButton leftButton;
	public SkinnedButton rightButton;
	public FontStyle lowerButton;
	public SkinnedButton[] buttons;
	public float sideInset = 0;
	public int buttonSize;
	private SkinnedButton trailingIcon;
	private DisplayObject headerView;
	private Control titleView;

	public ButtonBar(AppController app) {
		float density = app.getView().mainView.getStage().getViewController().getScale();
		// Button size is 48 units scaled by the stage density, or 70 on tablets; at density 2 that
		// is 96 or 140 pixels.
		buttonSize = (int)(48 * density);
		if (DisplayConfig.isTablet) {
			buttonSize = (int)(70 * density);
		}
		leftButton = new SkinnedButton();
		leftButton.name = "yo-transparent-button";
		addChild(leftButton);

		rightButton = new SkinnedButton();
		rightButton.name = "yo-transparent-button";
		addChild(rightButton);

		// Layout walks this array from last to first, so its order decides which button ends up
		// nearest the trailing edge.
		buttons = new SkinnedButton[]{leftButton, rightButton};
	}

	@Override
	protected void doInit () {
	}

	@Override
	protected void doLayout() {
		// Layout needs the stage's view controller for density, so nothing is positioned until the
		// bar is on a stage.
		if (this.getStage() == null) {
			return;
		}
		boolean isRtl = LocaleManager.mirrorLayout;
		float density = getStage().getViewController().getScale();
		if (this.headerView != null) {
			DisplayObject redHeader = this.headerView;
			redHeader.setX(0);
			redHeader.setY(0);
			DisplayUtil.INSTANCE.setSize2(redHeader, getWidth(), getHeight());
		}
		float dir = isRtl ? -1 : 1;
		// Marks where the leading content starts: sideInset from the left edge, or width minus
		// sideInset when mirrored; width 400 and inset 16 give 16 or 384.
		int leftSeparatorX = (int)(isRtl ? getWidth() - this.sideInset : Math.floor(this.sideInset));
		if (this.trailingIcon != null && this.trailingIcon.isVisible()) {
			this.trailingIcon.validate();
			this.trailingIcon.setHeight(getHeight());
			this.trailingIcon.setX(leftSeparatorX);
			this.trailingIcon.setY((float) Math.floor(getHeight() / 2f - this.trailingIcon.getHeight() / 2f));
			// The cursor moves past the icon in reading direction, because dir is +1 normally and
			// -1 when mirrored.
			leftSeparatorX = (int)(leftSeparatorX + this.trailingIcon.getWidth() * dir);
		}
		int xEnd = leftSeparatorX;
		int xStart = (int)(isRtl ? 0 : getWidth());
		// Multiplying by zero makes the spacing between buttons zero at any density.
		int spacing = (int)(0 * density);
		int len = this.buttons.length;

		// Each button is placed against a cursor starting at the trailing edge; unmirrored, x is
		// the cursor minus the button width, so width 400 with two 96-wide buttons puts
		// rightButton at 304 and leftButton at 208. Null or hidden entries take no space.
		for (int buttonIndex = 0; buttonIndex < len; ++buttonIndex) {
			Control button = this.buttons[len - 1 - buttonIndex];
			if (button != null && button.isVisible()) {
				button.validate();
				button.setHeight(getHeight());
				if (!isRtl) {
					xStart = (int)(xStart - button.getWidth());
				}
				button.setX(xStart);
				if (isRtl) {
					xStart = (int)(xStart + button.getWidth());
				}
				xStart = (int) (xStart - spacing * dir);
				button.setY(0);
			}
		}
		if (this.titleView != null) {

			Control titleView = this.titleView;
			titleView.validate();
			// The title spans the gap between xEnd and xStart; abs and min make this work in both
			// directions, so xEnd 16 and xStart 208 give x 16 and width 192.
			titleView.setWidth(Math.abs(xStart - xEnd));
			titleView.setHeight(getHeight());
			// Validating again after resizing makes getHeight reflect the new size before the
			// title is centred.
			titleView.validate();
			titleView.setX(Math.min(xStart, xEnd));
			titleView.setY((float) Math.floor(getHeight() / 2f - titleView.getHeight() / 2f));
		}
	}

	@Override
	public void setInteractive(boolean value) {
		super.setInteractive(value);
		if (this.trailingIcon != null) {
			this.trailingIcon.setInteractive(value);
		}
		int len = this.buttons.length;
		for (int i = 0; i < len; ++i) {
			this.buttons[i].setInteractive(value);
		}
	}

	public void setHeaderView(DisplayObject value) {
		if (this.headerView != null) {
			removeChild(this.headerView);
		}
		headerView = value;
		// Index 0 keeps the header beneath all other children, acting as the bar's background.
		this.addChildAt(value, 0);
		invalidate();
	}

	public void setTitleView(Control titleView) {
		if (this.titleView != null) {
			// Only one title view is accepted; a second call logs and keeps the first.
			AppLog.logSevere("title is already added");
		} else {
			this.titleView = titleView;
			addChild(titleView);
			invalidate();
		}
	}
}
