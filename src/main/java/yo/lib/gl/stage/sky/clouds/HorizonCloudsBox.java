/*
 * Adds one sprite from the ClassicSky atlas and refits it on each layout. It is shown only for
 * cloud values other than clear and overcast, stretched to the box width, placed at the bottom and
 * tinted by the clouds light colour. Layout is requested when the box becomes visible or when a
 * sky delta reports size, weather or light changes.
 */
package yo.lib.gl.stage.sky.clouds;

import rs.lib.core.color.ColorTransform;
import rs.lib.event.DataEvent;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.texture.TextureSprite2;

import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModelDelta;
import yo.lib.model.weather.model.part.WeatherSky;

/**
 * The band of far clouds along the horizon: shown while the sky has clouds but is not overcast,
 * stretched over the sky width at its bottom, lit like the other clouds.
 */
public class HorizonCloudsBox extends SkyPartBox {
	public static final String REGION_NAME = "horizon_clouds";

	private TextureSprite2 myBand;
	private float[] myColorTransform = new float[8];

	public HorizonCloudsBox(Sky sky) {
		super(sky);
		name = "horizonClouds";
		// Only a ClassicSky gives an atlas. Without it, or without the region, myBand stays null
		// and doLayout returns at once.
		SpriteAtlas atlas = sky instanceof ClassicSky ? ((ClassicSky) sky).getAtlas() : null;
		if (atlas != null && atlas.getRegion(REGION_NAME) != null) {
			myBand = new TextureSprite2(atlas.getRegion(REGION_NAME));
			addChild(myBand);
		}
	}

	@Override
	protected void doContentVisible(boolean value) {
		// Requests a layout on becoming visible, so the band reflects changes made while hidden.
		if (value) invalidate();
	}

	@Override
	protected void doSkyChange(DataEvent e) {
		SkyModelDelta delta = (SkyModelDelta) e.data;
		// Thunder changes are not listed, so flashes do not relayout the band.
		if (delta.all || delta.size || delta.stageDelta != null && (delta.stageDelta.all || delta.stageDelta.weather || delta.stageDelta.light)) {
			invalidate();
		}
	}

	/**
	 * Clouds other than clear and overcast leave a band on the horizon.
	 */
	public static boolean isBandVisible(WeatherSky sky) {
		String clouds = sky.clouds.getValue();
		// A null clouds value also hides the band.
		return clouds != null && !"clear".equals(clouds) && !"overcast".equals(clouds);
	}

	@Override
	protected void doLayout() {
		if (myBand == null) return;
		boolean visible = isBandVisible(getStageModel().momentModel.weather.sky);
		myBand.setVisible(visible);
		if (!visible) return;
		// Dividing by the current scale gives the unscaled width. For example, a 256-wide band in
		// a 1024-wide box gets scaleX 4, whatever scale it had before.
		float w = myBand.getWidth() / myBand.getScaleX();
		if (w > 0) myBand.setScaleX(myWidth / w);
		myBand.setX(0);
		// Aligns the band's bottom edge with the box's bottom edge.
		myBand.setY(myHeight - myBand.getHeight());
		ColorTransform.setMultiply(myColorTransform, getStageModel().light.getCloudsLightColor());
		myBand.setColorTransform(myColorTransform);
	}
}
