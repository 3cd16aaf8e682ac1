/*
 * A cursor marker on the time bar, built from body, dot, glow and shadow objects supplied through
 * setters. updateView clears the container and refills it: on special devices with the glow and
 * then the body, and otherwise with the body and a dot scaled to 60% and centred on it. It then
 * recolours, sizes the control to the body and invalidates. The body and dot must be set before
 * the cursor reaches the stage, because updateView uses both. Colours come from the view
 * controller's minorColor and are refreshed whenever the view controller reports a change while
 * the cursor is on stage.
 */
package yo.lib.gl.ui.timeBar;

import rs.lib.DisplayConfig;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.l.c.host.ViewController;
import rs.lib.gl.control.Control;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.texture.TextureSprite2;

public class TimeBarCursor extends Control {
	private TimeBar myHost;
	private DisplayObject myShadow;
	private DisplayObject myBody;
	private DisplayObjectContainer myContainer;
	private DisplayObject myDot;
	private DisplayObject myGlow;
	private Boolean myIsLive = false;
	/**
	 * Applied as the control's alpha in updateColor; a value of 0 also hides the cursor.
	 */
	private float myAlphaPhase = 1;

	public TimeBarCursor(TimeBar host) {
		super();
		myHost = host;
		name = "cursor";
		myContainer = new DisplayObjectContainer();
		addChild(myContainer);
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		updateView();
		ViewController vc = getStage().getViewController();
		vc.getChanged().add(onSchemeChange);
	}

	@Override
	protected void doStageRemoved() {
		ViewController vc = getStage().getViewController();
		vc.getChanged().remove(onSchemeChange);
		super.doStageRemoved();
	}

	@Override
	protected void doLayout() {

		// Centres the pivot on the body, once a body is set.
		if (getStage() == null || myBody == null) return;

		setPivotX(DisplayUtil.INSTANCE.getWidth2(myBody) / 2);
		setPivotY(DisplayUtil.INSTANCE.getHeight2(myBody) / 2);
	}

	public void setLive(boolean value) {
		if (myIsLive == value) return;
		myIsLive = value;
		updateView();
	}

	private void updateView() {
		float scale = getStage().getViewController().getScale();

		DisplayObject bodyIcon = myBody;
		myContainer.removeChildren();

		// For example, a 40 px body with a 24 px dot places the dot at x 8.
		myDot.setScaleX(0.6f * myBody.getScaleX());
		myDot.setScaleY(0.6f * myBody.getScaleY());

		float w = DisplayUtil.INSTANCE.getWidth2(myBody);
		float h = DisplayUtil.INSTANCE.getHeight2(myBody);

		myDot.setX(w / 2 - DisplayUtil.INSTANCE.getWidth2(myDot) / 2);
		myDot.setY(h / 2 - DisplayUtil.INSTANCE.getHeight2(myDot) / 2);
		if (DisplayConfig.isSpecialDevice) {
			if (myIsLive) {
				myContainer.addChild(myGlow);
				myContainer.addChild(myBody);
			} else {
				myContainer.addChild(myGlow);
				myContainer.addChild(myBody);
			}
		} else {
			myContainer.addChild(myBody);
			myContainer.addChild(myDot);
		}

		updateColor();
		setSizeInternal(DisplayUtil.INSTANCE.getWidth2(bodyIcon), DisplayUtil.INSTANCE.getHeight2(bodyIcon), false);

		invalidateAll();
	}

	private void updateColor() {
		ViewController vc = getStage().getViewController();
		int color = vc.getIntValue("minorColor");
		float alpha = vc.getFloatValue("alpha");
		setColorLight(color);
		setAlpha(myAlphaPhase);
		if (myIsLive) {
			// A live cursor's dot gets a fixed colour, while the body keeps minorColor.
			myDot.setColor(0x70A7C3);
			myBody.setColor(color);
		} else {
			myDot.setColor(color);
			myBody.setColor(color);
		}

		// On special devices the body and glow use one colour for the focused state and white when
		// unfocused.
		if (DisplayConfig.isSpecialDevice) {
			int glowColor = 0xA9E6FF;
			if (!myIsFocused) {
				glowColor = 0xFFFFFF;
			}

			myBody.setColor(glowColor);
			myGlow.setColor(glowColor);
		}
	}


	public void setBody(TextureSprite2 value) {
		myBody = value;
		invalidateAll();
	}


	public void setShadow(DisplayObjectContainer value) {
		myShadow = value;
		invalidateAll();
	}


	public void setDot(DisplayObjectContainer value) {
		myDot = value;
		invalidateAll();
	}

	public void setGlow(TextureSprite2 value) {
		myGlow = value;
		invalidateAll();
	}

	@Override
	public void setFocused(boolean value) {
		super.setFocused(value);
		myHost.afterCursorFocused(value);
		// The host is told first, then the view is rebuilt so the focus colour applies.
		updateView();
	}

	private Listener<Event> onSchemeChange = (e)->
	{
		updateColor();
	};

	public void setAlphaPhase(float value) {
		if (myAlphaPhase == value) return;
		myAlphaPhase = value;
		updateColor();
		// Only an exact 0 hides the cursor; any other value shows it.
		if (value == 0) {
			setVisible(false);
		} else {
			setVisible(true);
		}
	}
}
