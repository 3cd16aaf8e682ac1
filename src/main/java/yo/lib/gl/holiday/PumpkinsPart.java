/*
 * Shows two pumpkins on the street while the stage day satisfies isNotableDate(1) and removes them
 * otherwise. The date is checked on attach and again on each stage model change that touches the
 * day. The pumpkins use the street life's projector from HolidayLandscape.
 */
package yo.lib.gl.holiday;

import java.util.ArrayList;

import rs.lib.Projector;
import rs.lib.util.RandomUtil;

import yo.lib.gl.effects.halloween.Pumpkin;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class PumpkinsPart extends LandscapePart {
	private ArrayList<Pumpkin> pumpkins;
	/**
	 * Tracks whether the pumpkins are present. The list is created on the first add, so
	 * removePumpkins, reached only when active is true, always finds it allocated.
	 */
	private boolean active = false;

	public PumpkinsPart() {
	}

	@Override
	protected void doAttach() {
		updateForDate();
	}

	@Override
	protected void doDetach() {
		if (active) {
			active = false;
			removePumpkins();
		}
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day) updateForDate();
	}

	private void updateForDate() {
		boolean canBeActive = myLandscape.getStageModel().getDay().isNotableDate(1);
		// Acts only when the state flips, so repeated day updates never add a second pair of
		// pumpkins.
		if (active == canBeActive) return;
		active = canBeActive;
		if (canBeActive) addPumpkins();
		else removePumpkins();
	}

	private void addPumpkins() {
		if (pumpkins == null) pumpkins = new ArrayList<Pumpkin>();
		Pumpkin pumpkin = createPumpkin();
		pumpkin.setScreenX(441 * getVectorScale());
		// A random angle from -10 to 10 degrees converted to radians, e.g. 10° gives about 0.1745.
		pumpkin.setRotation((float)(RandomUtil.random(-10, 10) * Math.PI/180));
		// The world Z is derived from a screen y through the projector, so the pumpkin lands on
		// the street row at that height.
		pumpkin.setWorldZ(pumpkin.getProjector().screenYToWorldZ(1132 * getVectorScale()));
		pumpkin.setScale(0.6f);
		addPumpkin(pumpkin);
		pumpkin = createPumpkin();
		pumpkin.setScreenX(856 * getVectorScale());
		pumpkin.setRotation((float)(RandomUtil.random(-10, 10) * Math.PI/180));
		pumpkin.setWorldZ(pumpkin.getProjector().screenYToWorldZ(1125 * getVectorScale()));
		pumpkin.setScale(0.5f);
		addPumpkin(pumpkin);
	}

	private void removePumpkins() {
		int n = pumpkins.size();
		for (int i = 0; i < n; i++) {
			pumpkins.get(i).dispose();
		}
		pumpkins.clear();
	}

	private void addPumpkin(Pumpkin pumpkin) {
		getContentContainer().addChild(pumpkin);
		pumpkins.add(pumpkin);
	}

	private Pumpkin createPumpkin() {
		// The cast needs the landscape to be a HolidayLandscape whose streetLife field is already
		// set.
		Projector projector = ((HolidayLandscape)getLandscapeView().getLandscape()).streetLife.projector;
		Pumpkin result = new Pumpkin(getLandscapeView());
		result.setZOrderUpdateEnabled(true);
		result.setProjector(projector);
		return result;
	}

}
