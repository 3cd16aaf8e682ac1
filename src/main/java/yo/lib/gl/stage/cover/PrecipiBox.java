/*
 * Holds the two weather cover boxes, rain and snow, as children that span the whole box and share
 * its play state. selectCover is the one rule both boxes use to decide from the precipitation
 * which of them shows its fall. The boxes are made in the constructor, so the getters never return
 * null.
 */
package yo.lib.gl.stage.cover;

import rs.lib.gl.display.Box;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.cover.rain.RainBox;
import yo.lib.gl.stage.cover.snow.SnowBox;
import yo.lib.model.weather.model.part.Precipitation;

/**
 * The weather cover over a landscape: rain or snow falling, chosen from the precipitation of the
 * stage's moment weather. Each cover box watches the weather and shows its fall only for its kind.
 */
public class PrecipiBox extends Box {
	public static final String COVER_RAIN = "rain";
	public static final String COVER_SNOW = "snow";

	private YoStage myYoStage;
	private RainBox myRainBox;
	private SnowBox mySnowBox;

	public PrecipiBox(YoStage stage) {
		myYoStage = stage;
		name = "precipi";
		myRainBox = new RainBox(stage);
		// Snow is added after rain, so it sits later in the child list.
		addChild(myRainBox);
		mySnowBox = new SnowBox(stage);
		addChild(mySnowBox);
	}

	/**
	 * Which cover falls for the given precipitation: "rain" for rain (drizzle, showers and sleet
	 * included), "snow" for snow, nothing for hail or for no precipitation.
	 */
	public static String selectCover(Precipitation p) {
		// A null precipitation counts the same as no precipitation.
		if (p == null || !p.have()) return null;
		if (p.isRain()) return COVER_RAIN;
		if (p.isSnow()) return COVER_SNOW;
		// Any precipitation that is neither rain nor snow also gets no cover.
		return null;
	}

	@Override
	protected void doLayout() {
		// Both boxes always cover the full area; each one decides on its own whether to show
		// anything.
		myRainBox.setSize(getWidth(), getHeight());
		mySnowBox.setSize(getWidth(), getHeight());
	}

	@Override
	protected void doContentPlay(boolean value) {
		// Play goes to both boxes whatever the weather; each box then starts ticking only if its
		// own kind is falling.
		myRainBox.setPlay(value);
		mySnowBox.setPlay(value);
	}

	public RainBox getRainBox() {
		return myRainBox;
	}

	public SnowBox getSnowBox() {
		return mySnowBox;
	}

	public YoStage getYoStage() {
		return myYoStage;
	}
}
