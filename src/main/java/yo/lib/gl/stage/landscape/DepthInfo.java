/*
 * Holds depth settings for a landscape, starting from static defaults that readJson overwrites
 * from a JSON object.
 */
package yo.lib.gl.stage.landscape;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class DepthInfo {
	private static float NEAR_METERS = 300;
	private static float FAR_METERS = 1500;
	private static float HORIZON_START_DEPTH = 0;
	private static float HORIZON_METERS = Float.NaN;
	private static float HORIZON_GRAPH_SHIFT_X = 5000;
	private float myNearMeters = NEAR_METERS;
	private float myFarMeters = FAR_METERS;
	private float myHorizonStartDepth = HORIZON_START_DEPTH;
	private float myHorizonMeters = HORIZON_METERS;
	private float myHorizonGraphShiftX = HORIZON_GRAPH_SHIFT_X;

	public float getNearMeters() {
		return myNearMeters;
	}

	public float getFarMeters() {
		return myFarMeters;
	}

	public float getHorizonStartDepth() {
		return myHorizonStartDepth;
	}

	public float getHorizonMeters() {
		return myHorizonMeters;
	}

	public float getHorizonGraphShiftX() {
		return myHorizonGraphShiftX;
	}

	/**
	 * Every field is reassigned, so a key absent from the JSON resets that field to its default
	 * rather than keeping an earlier value; horizonMeters stays NaN unless the JSON provides it.
	 */
	public void readJson(JSONObject json) {
		myNearMeters = JsonUtil.getFloat(json, "nearMeters", NEAR_METERS);
		myFarMeters = JsonUtil.getFloat(json, "farMeters", FAR_METERS);
		myHorizonMeters = JsonUtil.getFloat(json, "horizonMeters", HORIZON_METERS);
		myHorizonStartDepth = JsonUtil.getFloat(json, "horizonStartDepth", HORIZON_START_DEPTH);
		myHorizonGraphShiftX = JsonUtil.getFloat(json, "horizonGraphShiftX", HORIZON_GRAPH_SHIFT_X);
	}
}
