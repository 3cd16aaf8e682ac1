/*
 * Drives the sway of one pine block: a trunk and a set of branches, each rotated by the sine of
 * its own phase. setWindSpeed maps the wind speed to amplitudes and phase rates, and update
 * advances every phase on each tick. Model changes reapply the wind or only the colors. Colors
 * tint the trunk and branches with the stage transform at distance 400, plus a snow transform in
 * winter.
 */
package yo.lib.gl.a.c.pine;

import java.util.ArrayList;

import rs.lib.AppLog;
import rs.lib.core.color.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.util.FloatFormatter;
import rs.lib.util.ObjectUtils;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.climate.SeasonMap;

public class PineWindSway {
	private ArrayList<PineBranch> branches;
	private YoStageModel stageModel;

	// factors for position vs. wind speed
	private float swayA = 0f; // trunk rotation amplitude in radians
	private float spreadA = 0f; // branch rotation amplitude in radians

	// factors for animation rate
	private float swayF = 1f;
	private float spreadF = 1f;

	private float scale = 1;
	
	public void dispose () {
		branches = null;
	}
	
	public void update() {
		
		// The phase step per tick is the wind speed in degrees times the frequency factor, divided
		// by AppLog.logScale. For example, wind 10 with swayF 0.75 and logScale 1 adds 7.5 degrees
		// to the trunk phase.
		float rate = Math.abs(windSpeed);
		
		rate /= AppLog.logScale;
		
		float angleAdd;
		
		trunk.angle += swayF * rate * Math.PI/180;
				
		angleAdd = (float)(Math.sin(trunk.angle) * swayA);

		trunk.setRotation(angleAdd);
		
		angleAdd = (float)(rate * spreadF * Math.PI/180);
		
		int count = branches.size();
		
		for (int i=0; i<count; i++) {
			PineBranch branch = branches.get(i);
			branch.angle += angleAdd;
			branch.setRotation((float)(Math.sin(branch.angle) * spreadA));
		}
	}
	
	public void onModelChange (YoStageModelDelta delta) {
		if (delta.all || delta.weather) updateWind(); else if (delta.light) applyColors();
	}
	
	private void updateWind() {
		setWindSpeed(stageModel.getWindSpeed2d());
		applyColors();
	}
	
	/**
	 * This transform is kept across calls and updated only in winter, so outside winter the snow
	 * layers get the last winter value or the identity.
	 */
	private float[] snowTransform = ColorTransform.instance.identity();
	
	private void applyColors () {
		float[] transform = ColorTransform.instance.identity();
		stageModel.findColorTransform(transform, 400);
		if (ObjectUtils.equal(stageModel.getDay().getSeasonId(), SeasonMap.SEASON_WINTER)) {
			stageModel.findColorTransform(snowTransform, 400, "snow");
		}
		
		trunk.applyColorTransforms(transform, snowTransform);
		
		int count = branches.size();
		for (int i=0; i<count; i++) branches.get(i).applyColorTransforms(transform, snowTransform);
	}
	
	public void setWindSpeed(float value) {

		// Returns early when the value is unchanged, because the amplitudes and rates below depend
		// only on this value and scale.
		if (windSpeed == value) return;

		windSpeed = value;

		float limit = 10;					// upper end of the wind speed range
		float minLimit = 5;					// below this speed the trunk does not sway
		float speedA = 0; 					// trunk amplitude at minLimit, in degrees
		float speedF = 0.5f;				// trunk frequency at minLimit

		float maxA = 2; 			// trunk amplitude at limit, in degrees
		float maxF = 0.75f; 		// trunk frequency at limit

		float windSpeed = Math.abs(value);

		float amplitude;

		// Below 5 the trunk amplitude is 0; otherwise it is mapped from the 5..10 speed band onto
		// 0..2 degrees.
		if (windSpeed < minLimit) {
			amplitude = speedA;
		} else {
			amplitude = FloatFormatter.mapRange(windSpeed, minLimit, limit, speedA, maxA);
		}

		this.swayA = (float)(amplitude * Math.PI/180 * scale);
			
		this.spreadA = (float)(5 * Math.PI/180 * scale); // branches stay always moving

		// Rates use the same 5..10 band, mapped onto 0.5..0.75 for the trunk and 1..1.5 for the
		// branches, then multiplied by scale.
		this.swayF = FloatFormatter.mapRange(windSpeed, minLimit, limit, speedF, maxF) * scale;
		this.spreadF = FloatFormatter.mapRange(windSpeed, minLimit, limit, 1, 1.5f) * scale;
	}

	public PineWindSway(YoStageModel stageModel, DisplayObjectContainer dob, float scale) {
		this.stageModel = stageModel;
		this.scale = scale;
		
		branches = new ArrayList<PineBranch>();
		
		DisplayObjectContainer trunk = null;
		DisplayObject duplicate = null;
		
		ArrayList<DisplayObject> dobBranches = new ArrayList<DisplayObject>();
		
		// A block_mc child, if present, becomes the trunk and is excluded from the branches, as
		// are p_mc and null children. Otherwise the whole container serves as the trunk.
		duplicate = dob.getChildByName("block_mc");
		
		int total = dob.getChildren().size();

		for (int i=0; i<total; i++) {
			DisplayObject branchDob = dob.getChildAt(i);
			if (branchDob == duplicate) continue;
			if (branchDob == null) continue;
			if (ObjectUtils.equal(branchDob.name, "p_mc")) continue;
			dobBranches.add(branchDob);
		}
		total = dobBranches.size();
		
		for (int i=0; i<total; i++) {
			DisplayObject branch = dobBranches.get(i);
			PineBranch pineBranch = new PineBranch(branch);
			// Each phase starts at a random angle from 0 to 2π.
			pineBranch.angle = (float)(Math.random() * Math.PI * 2);
			branches.add(pineBranch);
		}
		
		trunk = duplicate == null ? null : (DisplayObjectContainer)duplicate;
		if (trunk == null) {
			trunk = dob;
		}

		this.trunk = new PineBranch(trunk);
		this.trunk.angle = (float)(Math.random() * Math.PI * 2);
		// updateWind runs last because applyColors needs the trunk and branches to exist.
		updateWind();
	}
	
	private PineBranch trunk;

	private float windSpeed = 0;
}
