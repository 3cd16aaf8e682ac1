/*
 * Holds a weather sky made of a description, current and next clouds, precipitation, mist and
 * thunderstorm parts, each a YoDataEntity subclass that is cleared, copied, read from and written
 * to JSON in step. A clouds transition phase blends the current clouds toward cloudsNext. The
 * query methods read both cloud values and that phase to report how far the sky is in a given
 * cloud mode. cloudsNext and the phase travel through clear and setContent but never through
 * reflectJson or toJson.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.text.Indenter;
import rs.lib.util.ObjectUtils;

import yo.lib.model.yodata.YoDataEntity;

public final class WeatherSky extends YoDataEntity {
	private float myCloudsTransitionPhase = 0;
	public SkyDescription description = new SkyDescription();
	public Clouds clouds = new Clouds();
	/**
	 * Being transient and skipped by toJson, cloudsNext survives only in in-memory copies made by
	 * setContent.
	 */
	public transient Clouds cloudsNext = new Clouds();

	public Precipitation precipitation = new Precipitation();
	public Mist mist = new Mist();
	public Thunderstorm thunderstorm = new Thunderstorm();

	public WeatherSky() {
	}

	@Override
	public void clear() {
		super.clear();
		description.clear();
		clouds.clear();
		cloudsNext.clear();
		myCloudsTransitionPhase = 0;

		precipitation.clear();
		mist.clear();
		thunderstorm.clear();
	}

	public void setContent(WeatherSky source) {
		// The sky itself is marked provided by nulling error, whatever the source's error; each
		// part then copies its own error and source.
		this.error = null;
		this.description.setContent(source.description);
		this.clouds.setString(source.clouds);
		this.cloudsNext.setString(source.cloudsNext);
		this.setCloudsTransitionPhase(source.getCloudsTransitionPhase());
		this.precipitation.setContent(source.precipitation);
		this.mist.setContent(source.mist);
		this.thunderstorm.setContent(source.thunderstorm);
	}

	@Override
	public void reflectJson(JSONObject jsonObject) {
		super.reflectJson(jsonObject);

		description.reflectJson(JsonUtil.getObject(jsonObject, "description", false));
		clouds.reflectJson(JsonUtil.getObject(jsonObject, "clouds", false));
		// A clouds value of "2" aborts the read with an exception, after description and clouds
		// have already been overwritten.
		if (ObjectUtils.equal("2", clouds.getValue())) throw new RuntimeException("unexpected clouds value, value=" + clouds.getValue());

		precipitation.reflectJson(JsonUtil.getObject(jsonObject, "precipitation", false));
		mist.reflectJson(JsonUtil.getObject(jsonObject, "mist", false));
		thunderstorm.reflectJson(JsonUtil.getObject(jsonObject, "thunderstorm", false));
		// A reported thunderstorm forces clouds to "overcast" after reading, so isOvercast and the
		// phase methods treat a storm sky as fully overcast whatever the JSON said.
		if (thunderstorm.have()) {
			clouds.setValue("overcast");
		}
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = super.toJson();

		JsonUtil.putObject(jsonObject, "description", description.toJson());
		JsonUtil.putObject(jsonObject, "clouds", clouds.toJson());

		JsonUtil.putObject(jsonObject, "precipitation", precipitation.toJson());
		JsonUtil.putObject(jsonObject, "mist", mist.toJson());
		JsonUtil.putObject(jsonObject, "thunderstorm", thunderstorm.toJson());

		return jsonObject;
	}
	
	public boolean isOvercast () {
		return ObjectUtils.equal(clouds.getValue(), "overcast");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		YoDataEntity s;

		s = description;
		if (s.isProvided()) {
			sb.append("description  " + s + "\n");
		}
		s = clouds;
		if (s.isProvided()) {
			sb.append("clouds  " + s + "\n");
		}

		s = precipitation;
		if (s.isProvided()) {
			sb.append("precipitation \n" + Indenter.instance.indent(s.toString()) + "\n");
		}
		s = mist;
		if (s.isProvided()) {
			sb.append("mist  " + s.toString() + "\n");
		}
		s = thunderstorm;
		if (s.isProvided()) {
			sb.append("thunderstorm  " + s.toString() + "\n");
		}

		return sb.toString();
	}

	public void setCloudsTransitionPhase(float value) {
		myCloudsTransitionPhase = value;
	}

	public float getCloudsTransitionPhase() {
		return myCloudsTransitionPhase;
	}

	public float getOvercastTransitionPhase() {
		String cloudsCurrent = clouds.getValue();
		String cloudsTarget = cloudsNext.getValue();
		boolean currentOvercast = ObjectUtils.equal(cloudsCurrent, "overcast");
		boolean targetOvercast = ObjectUtils.equal(cloudsTarget, "overcast");
		float result = 0;
		// At phase 0 no transition is under way, so the result is 1 when the current clouds are
		// overcast and 0 otherwise.
		if (myCloudsTransitionPhase == 0) {
			if (currentOvercast) result = 1;
		} else {
			// During a transition the result is 1 - phase when only the current clouds are
			// overcast, and phase when the target is overcast, including when both are. For
			// example, target overcast at phase 0.3 gives 0.3, and neither overcast gives 0.
			if (currentOvercast || targetOvercast) {
				result = 1 - myCloudsTransitionPhase;
				if (targetOvercast) result = myCloudsTransitionPhase;
			}
		}
		return result;
	}

	public String getClosestCloudsMode() {
		String cloudsCurrent = clouds.getValue();
		String cloudsTarget = cloudsNext.getValue();
		String result;
		float phase = getCloudsTransitionPhase();
		// The nearer end wins: phase 0.4 returns the current clouds, while 0.5 or more returns the
		// cloudsNext value, which may be null.
		if (phase < 0.5) {
			result = cloudsCurrent;
		} else {
			result = cloudsTarget;
		}
		return result;
	}

	/**
	 * Matching the current clouds gives 1 - phase when a target exists and 1 without one; matching
	 * only the target gives phase; otherwise 0. For example, with current "clear", target
	 * "overcast" and phase 0.25, "clear" gets 0.75 and "overcast" gets 0.25.
	 */
	public float getCloudModePhase(String mode) {
		String cloudsCurrent = clouds.getValue();
		String cloudsTarget = cloudsNext.getValue();
		float f = getCloudsTransitionPhase();
		float result = 0;
		if (ObjectUtils.equal(cloudsCurrent, mode)) {
			result = 1;
			if (cloudsTarget != null) {
				result = 1 - f;
			}
		} else {
			if (ObjectUtils.equal(cloudsTarget, mode)) {
				result = f;
			}
		}
		return result;
	}
	
}
