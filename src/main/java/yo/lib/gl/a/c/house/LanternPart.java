/*
 * Makes a lantern swing with the wind and switch its light with darkness. On attach it builds a
 * VerticalStick on its display object and sets the stick's bias from the parent HousePart's
 * smoothed speed. The parent calls refresh on each wind change to reapply that bias. Light changes
 * show either on_mc or off_mc and tint it for distance 400.
 */
package yo.lib.gl.a.c.house;

import rs.lib.AppLog;
import rs.lib.display.DisplayObject;
import rs.lib.gl.pendulum.VerticalStick;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class LanternPart extends LandscapePart {
	private VerticalStick swinger;
	
	public LanternPart (String id) {
		super(id);
		add(new StaticObjectPart("body_mc", 400));
	}

	@Override
	protected void doAttach() {
		swinger = new VerticalStick(getDob());
		// Stiffness is 8 times a random factor from 0.7 to 1.0, so it falls between 5.6 and 8 for
		// each lantern.
		swinger.setStiffness((float)((0.7f + 0.3f * Math.random()) * 8));
		swinger.setDamping(0.98f);
		applyWind();
	}
	
	@Override
	protected void doDetach() {
		swinger.dispose();
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}
	
	private void applyWind() {
		if (swinger == null) return;
		// The bias is the negated smoothed speed, so the parent must be a HousePart.
		float bias = -((HousePart)myParent).getSmoothedSpeed();
		swinger.setBias(bias);
	}
	
	private void updateLight () {
		if (getDob() == null) {
			AppLog.logSevere("Lantern.updateLight(), mc missing");
			return;
		}
		boolean isDark = stageModel.light.isDarkForHuman();
		DisplayObject onMc = getContentContainer().getChildByName("on_mc");
		DisplayObject offMc = getContentContainer().getChildByName("off_mc");
		if (isDark) {
			onMc.setVisible(true);
			offMc.setVisible(false);
			setDistanceColorTransform(onMc, 400, "light");
		} else {
			onMc.setVisible(false);
			offMc.setVisible(true);
			setDistanceColorTransform(offMc, 400);
		}
	}

	public void refresh() {
		applyWind();
	}
}
