/*
 * Weather for one moment, made of part objects (temperature, sky, wind, water, humidity, pressure,
 * visibility, UV index). It also has dew point, feels-like temperature and visibility parts, which
 * are built on those parts. Every mutator calls invalidate, and a later apply revalidates the
 * built parts and dispatches onChange once, so callers change values first and call apply after.
 * readJson and writeJson map the parts to json keys of the same names. originalWeather keeps saved
 * values, and a non-null source there marks the weather as substituted.
 */
package yo.lib.model.weather.model;

import java.util.Iterator;

import org.json.JSONObject;

import rs.lib.TaskError;
import rs.lib.text.Indenter;
import rs.lib.event.EventDispatcher;
import rs.lib.json.JsonUtil;

import yo.lib.model.weather.model.part.DewPoint;
import yo.lib.model.weather.model.part.FeelsLikeTemperature;
import yo.lib.model.weather.model.part.Pressure;
import yo.lib.model.weather.model.part.SmartVisibility;
import yo.lib.model.weather.model.part.Water;
import yo.lib.model.weather.model.part.WeatherLink;
import yo.lib.model.weather.model.part.WeatherSky;
import yo.lib.model.weather.model.part.Wind;
import yo.lib.model.yodata.YoDate;
import yo.lib.model.yodata.YoInt;
import yo.lib.model.yodata.YoNumber;
import yo.lib.model.yodata.YoValue;

public final class MomentWeather {
	public static float DEFAULT_CLOUD_TRANSITION_TIME_HOURS = 0.5f;
	
	public static float CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS = 0.5f;

	public WeatherLink link;

	/**
	 * True when the last json had any keys; with an error node present, true only when some other
	 * key was present too.
	 */
	public boolean have = false;
	
	private boolean myExpired = false;

    private boolean myLimited = false;

    public MomentWeatherOriginal originalWeather = new MomentWeatherOriginal();

	/**
	 * If true cached re-calculated values like dew point and feels like temperatures are considered to be valid.
     * <p>The flag is controlled by apply().</p>
	 */
	private boolean myIsValid = true;

    // Listeners

    /**
     * Dispatches with null on {@link #apply()} if after {@link #invalidate()}
     */
    public EventDispatcher onChange = new EventDispatcher();

    // Weather values

    /**
     * In case of current weather for example this is temperature now.
     */
    public YoNumber temperature;

    /**
     * Regular weather information like super cloud, few clouds, light snow etc
     */
    public WeatherSky sky;

    public Wind wind;

    /**
     * Water temperature
     */
    public Water water;

    public YoNumber humidity;

    public Pressure pressure;

    /**
     * Built on the temperature and humidity objects given to it in the constructor.
     */
    public DewPoint dewPoint;

    public FeelsLikeTemperature feelsLikeTemperature;

    /**
     * Visibility of the sky.
     */
    public SmartVisibility visibility;

    /**
     * Ultraviolet index.
     */
    public YoInt ultraVioletIndex;

    public YoDate updateTime;

    public String providerId = null;

    public String stationId = null;

    private TaskError myError;

    private String mySource;
	
    
    public void dispose() {
        // right now we rely on GC
    }

    /**
     * Dew point, feels-like temperature and visibility are given the part objects created just
     * above. setContent and readJson fill these same objects instead of assigning new ones.
     */
    public MomentWeather() {
        temperature = new YoNumber();
        sky = new WeatherSky();
        wind = new Wind();
        water = new Water();
        humidity = new YoNumber();
        pressure = new Pressure();
        dewPoint = new DewPoint(temperature, humidity);
        feelsLikeTemperature = new FeelsLikeTemperature(temperature, humidity, wind);
        visibility = new SmartVisibility(sky);
        ultraVioletIndex = new YoInt();
        updateTime = new YoDate();
    }

    public void clear() {
        // Invalidating first makes the next apply revalidate and notify. providerId, stationId,
        // link, error and dewPoint are left as they are, and visibility loses only its raw value.
        invalidate();
        temperature.clear();
        feelsLikeTemperature.clear();
        sky.clear();
        wind.clear();
        water.clear();
        humidity.clear();
        pressure.clear();
        visibility.raw.clear();
        ultraVioletIndex.clear();
        mySource = null;
        updateTime.clear();
        have = false;
        originalWeather.clear();
    }

    public void setContent(MomentWeather source) {
        // Copies values into this instance's own part objects. link, expired, limited and
        // originalWeather are not taken from source.
        invalidate();
        temperature.setNumber(source.temperature);
        feelsLikeTemperature.setContent(source.feelsLikeTemperature);
        sky.setContent(source.sky);
        wind.setContent(source.wind);
        water.setContent(source.water);
        humidity.setNumber(source.humidity);
        pressure.setContent(source.pressure);
        // Visibility is reset, given the source's raw value and validated at once, while the other
        // built parts wait for apply.
        visibility.clear();
        visibility.raw.set(source.visibility.raw);
        visibility.validate();
        ultraVioletIndex.setNumber(source.ultraVioletIndex);
        mySource = source.getSource();
        providerId = source.providerId;
        stationId = source.stationId;
        updateTime.setDate(source.updateTime);
        have = source.have;
        // The error is copied into a new TaskError, so the two weathers do not share it.
        myError = source.myError == null ? null : new TaskError(source.myError);
    }

    /**
     * Loads weather from json.
     */
    public void readJson(JSONObject json) {
        invalidate();
        // A null json clears every value listed in clear instead of leaving old ones in place.
        if (json == null) {
            clear();
            return;
        }

        temperature.reflectJson(JsonUtil.getObject(json, "temperature"));
        // Only the custom feels-like value is read; the computed one is rebuilt on apply.
        feelsLikeTemperature.getCustomValue().reflectJson(JsonUtil.getObject(json, "feelsLike"));
        sky.reflectJson(JsonUtil.getObject(json, "sky"));
        wind.reflectJson(JsonUtil.getObject(json, "wind"));
        water.reflectJson(JsonUtil.getObject(json, "water"));
        humidity.reflectJson(JsonUtil.getObject(json, "humidity"));
        pressure.reflectJson(JsonUtil.getObject(json, "pressure"));
        visibility.raw.reflectJson(JsonUtil.getObject(json, "visibility"));
        ultraVioletIndex.reflectJson(JsonUtil.getObject(json, "ultraVioletIndex"));
        updateTime.reflectJson(JsonUtil.getObject(json, "updateTime"));
        providerId = JsonUtil.getString(JsonUtil.getObject(json, "provider"), "id");
        stationId = JsonUtil.getString(JsonUtil.getObject(json, "station"), "id");

        // hasKeys returns a Boolean that may be null, and null counts as no weather.
        Boolean ok = JsonUtil.hasKeys(json);
        have = ok == null ? false : ok.booleanValue();

        myError = null;
        // With an error node, have is recomputed by counting keys up to two. A json holding only
        // error gives false, while error plus temperature reaches a count of 2 and gives true.
        if (json.has("error")) {
			int n = 0;
            have = false;
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				keys.next();
				n++;
				if (n > 1) {
					have = true;
					break;
				}
			}

            JSONObject errorNode = JsonUtil.getObject(json, "error");
            // The error node's id and message become the TaskError code and message.
            String code = JsonUtil.getString(errorNode, "id");
            String message = JsonUtil.getString(errorNode, "message");
            myError = new TaskError(code, message);
        }
    }

    /**
     * Converts weather to json.
     */
    public void writeJson(JSONObject json) {
        // link and sky are written only when non-null. Error, source, have, expired and limited
        // are not written, so they do not survive a write and read cycle.
        if (link != null) {
            JsonUtil.putObject(json, "link", link.toJson());
        }
        if (sky != null) {
            JsonUtil.putObject(json, "sky", sky.toJson());
        }
        JsonUtil.putObject(json, "temperature", temperature.toJson());
        JsonUtil.putObject(json, "feelsLike", feelsLikeTemperature.getCustomValue().toJson());
        JsonUtil.putObject(json, "wind", wind.toJson());
        JsonUtil.putObject(json, "water", water.toJson());
        JsonUtil.putObject(json, "humidity", humidity.toJson());
        JsonUtil.putObject(json, "pressure", pressure.toJson());
        // only the raw visibility value is written
        JsonUtil.putObject(json, "visibility", visibility.raw.toJson());
        JsonUtil.putObject(json, "ultraVioletIndex", ultraVioletIndex.toJson());
        JsonUtil.putObject(json, "updateTime", updateTime.toJson());
        // Provider and station are wrapped as objects with an id key, matching the provider and
        // station id lookups in readJson.
        JsonUtil.putObject(json, "provider", new YoValue(providerId, "id").toJson());
		JsonUtil.putObject(json, "station", new YoValue(stationId, "id").toJson());
    }

    /**
     * Marks the weather as limited.
     */
    public void setLimited(boolean value) {
        myLimited = value;
        invalidate();
    }

    public boolean getLimited() {
        return myLimited;
    }

    /**
     * Validates cached values
     */
    public void apply() {
        // Does nothing while values are valid, so onChange fires at most once per invalidate
        // however often apply is called.
        if (!myIsValid) {
            validate();
            onChange.dispatch(null);
        }
    }

    private void validate() {
        // The flag is set before the parts validate, in the order feels-like, visibility, then dew
        // point.
        myIsValid = true;
        feelsLikeTemperature.validate();
        visibility.validate();
        dewPoint.validate();
    }

    /**
     * Marks cached calculated values as unreliable.
     */
    public void invalidate() {
        myIsValid = false;
    }

    public void setSource(String value) {
        mySource = value;
        invalidate();
    }

    public String getSource() {
        return mySource;
    }

    public void setError(TaskError value) {
        // Stores a copy of the given error, not the caller's object.
        myError = new TaskError(value);
        invalidate();
    }

    public TaskError getError() {
        return myError;
    }

	public void setExpired(boolean value) {
		myExpired = value;
		invalidate();
	}

	public boolean isExpired() {
		return myExpired;
	}

    /**
     * Substitution is judged only by a saved original source, not by the other saved fields.
     */
    public boolean isSubstituted() {
        return originalWeather.source != null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Only parts that report themselves provided are listed, along with error, source and
        // update time when present.
        if (!have) {
            sb.append("no weather").append("\n");
        }
        if (temperature.isProvided()) {
            sb.append("temperature: " + Math.round(temperature.getValue())).append("\n");
        }
		if (feelsLikeTemperature.isProvided()) {
			sb.append("feels like: " + Math.round(feelsLikeTemperature.getValue())).append("\n");
		}
        if (sky.isProvided()) {
            sb.append("sky:\n" + Indenter.instance.indent("" + sky)).append("\n");
        }
        if (wind.isProvided()) {
            sb.append("wind:\n" + Indenter.instance.indent("" + wind)).append("\n");
        }
        if (water.isProvided()) {
            sb.append("water: " + water).append("\n");
        }
        if (humidity.isProvided()) {
            sb.append("humidity: " + humidity).append("\n");
        }
        if (pressure.isProvided()) {
            sb.append("pressure: " + pressure).append("\n");
        }
        if (dewPoint.isProvided()) {
            sb.append("dew point: " + dewPoint).append("\n");
        }
        if (visibility.raw.isProvided()) {
            sb.append("visibility: " + visibility.raw).append("\n");
        }
        if (ultraVioletIndex.isProvided()) {
            sb.append("uv:" + ultraVioletIndex).append("\n");
        }
		if (myError != null) {
			sb.append("error: " + myError).append("\n");
		}
        if (mySource != null) {
            sb.append("source: " + mySource).append("\n");
        }
        if (updateTime.isProvided()) {
			sb.append("update time:" + updateTime).append("\n");
		}
        sb.append("\n");
        return sb.toString();
    }

    @Override
    public Object clone() {
        // The clone gets a new onChange dispatcher and a cloned originalWeather. It shares every
        // part object, the error, the link and the update time with this weather, so a change to a
        // part through one is seen by both. The validity flag is copied, so apply on the clone
        // acts only if this weather was invalid.
        MomentWeather clne = new MomentWeather();
        clne.temperature = temperature;
        clne.feelsLikeTemperature = feelsLikeTemperature;
        clne.sky = sky;
        clne.wind = wind;
        clne.water = water;
        clne.humidity = humidity;
        clne.pressure = pressure;
        clne.dewPoint = dewPoint;
        clne.visibility = visibility;
        clne.ultraVioletIndex = ultraVioletIndex;
        clne.mySource = mySource;
        clne.updateTime = updateTime;
        clne.myError = myError;
        clne.providerId = providerId;
        clne.stationId = stationId;
        clne.link = link;

        clne.have = have;
		clne.myExpired = myExpired;
        clne.myLimited = myLimited;
        clne.myIsValid = myIsValid;

        clne.originalWeather = (MomentWeatherOriginal)originalWeather.clone();
		return clne;
	}
}
