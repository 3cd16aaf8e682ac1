/*
 * Shows rain on the stage. The first time content becomes visible, it creates a RainSheet. On
 * weather changes it sets the sheet's visibility, wind speed and density and the looping sound
 * from the model's precipitation, and on light changes it rescales the sheet's alpha by ambient
 * brightness. Play and pause pass through to both the sheet and the sound. doStageChange,
 * doContentPlay and update use mySheet directly, so they assume content has already been shown
 * once.
 */
package yo.lib.gl.stage.cover.rain;

import rs.lib.AppLog;
import rs.lib.color.ColorUtils;
import rs.lib.event.DataEvent;
import rs.lib.sound.DebugFactory;
import rs.lib.sound.SoundLoop;
import rs.lib.util.ObjectUtils;

import yo.lib.gl.stage.StagePartBox;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.YoStyles;
import yo.lib.model.weather.model.part.Precipitation;

public class RainBox extends StagePartBox {
	public static final float VOLUME_FACTOR = 1f;
	private SoundLoop mySoundLoop;
	/**
	 * Intensity last applied to the sound, or null when the sound is off; updateSound compares
	 * against it to skip repeated work.
	 */
	private String myIntensitySoundId;
	private RainSheet mySheet;
	
	public RainBox(YoStage stage) {
		super(stage);
	}

	/**
	 * Releases the sound loop and the sheet and nulls both fields, so a second dispose finds
	 * nothing to release; the sheet is disposed only if it is not already disposed.
	 */
	protected void doDispose() {
		
		if (mySoundLoop != null) {
			mySoundLoop.dispose();
			mySoundLoop = null;
		}
		
		if (mySheet != null) {
			if (!mySheet.isDisposed()) mySheet.dispose();
			mySheet = null;
		}
		super.doDispose();
	}

	@Override
	protected void doStageChange(DataEvent e) {
		YoStageModelDelta delta = (YoStageModelDelta)e.data;
		// Only full or weather changes re-read the precipitation; a light-only change just
		// re-tints the sheet, and only while it is shown.
		if ((delta.all || delta.weather)) update();
		if(mySheet.isVisible() && delta.light) reflectLight();
	}

	@Override
	protected void doLayout() {
		mySheet.setSize((int)getWidth(), (int)getHeight());
		mySheet.setX(getWidth() / 2);
		mySheet.setY(getHeight() / 2);
	}

	@Override
	protected void doContentVisible(boolean b) {
		// Hiding only disables the sheet and keeps it for the next show.
		if(!b) {
			if(mySheet != null) {
				mySheet.setEnabled(false);
			}
			return;
		}

		// Created lazily on first show. It starts hidden until update decides from the
		// precipitation, and the wind starts at 5 m/s.
		if(mySheet == null) {
			mySheet = new RainSheet(myYoStage.getTextureController().rainTextureTask.getTexture());
			addChild(mySheet);
			mySheet.setVisible(false);
			mySheet.setEnabled(isContentVisible());
			mySheet.setWindSpeedMs(5);
			mySheet.setPlay(myIsContentPlay);
		}

		// Refreshes from the current model before enabling; enabling posts the sheet's deferred
		// buffer build.
		update();
		mySheet.setEnabled(true);
	}

	@Override
	protected void doContentPlay(boolean b) {
		mySheet.setPlay(b);
		if(mySoundLoop != null) mySoundLoop.setPlay(b);
	}

	public RainSheet getSheet() {
		return mySheet;
	}

	private void update() {
		Precipitation p = getModel().momentModel.weather.sky.precipitation;
		boolean isPrecipitation = p.isRain();
		mySheet.setVisible(isPrecipitation);
		// With no rain the sheet stays hidden and the sound is switched off through a null
		// intensity.
		if(!isPrecipitation) {
            updateSound(null);
			return;
		}

		String intensity = p.intensity;
		float windSpeed = getModel().getWindSpeed2d();
		// An unknown wind speed falls back to 5 m/s, the same value the sheet starts with.
		if(Float.isNaN(windSpeed)) {
			AppLog.logSevere("RainBox.findRainAngle(), wind speed is unknown.");
			windSpeed = 5;
		}
		
		mySheet.setWindSpeedMs(windSpeed);

        YoStyles.RainStyle style = YoStyles.RAIN.get(intensity);
        // An intensity with no style leaves the previous density in place.
        if(style != null) {
            float density = style.density;
            mySheet.setDensity(density);
        }

        updateSound(intensity);
		reflectLight();
	}

	private void reflectLight() {
		float ambientLum = ColorUtils.luminance(getModel().light.getAmbientLightColor());
		// The factor comes from the key frames, e.g. luminance 0 gives 0.3 and 1 gives 1; the
		// final alpha is the style alpha times this factor.
		float k = (Float)AmbientBrightnessToRainAlphaInterpolator.instance.get(ambientLum);
		String intensity = getModel().momentModel.weather.sky.precipitation.intensity;
		if(intensity == null) {
			AppLog.logSevere("RainBox, intensity = null, skipped");
			return;
		}
        YoStyles.RainStyle style = YoStyles.RAIN.get(intensity);
        if(style == null) {
            AppLog.assertFailed("Unexpected rain intensity:\"" + intensity + "\"");
            // An unknown intensity falls back to the "regular" style, so the alpha is still set.
            style = YoStyles.RAIN.get("regular");
        }
		mySheet.setAlpha(style.alpha * k);
	}

    private void updateSound(String intensity) {
        DebugFactory soundManager = getSoundManager();
        if(soundManager == null) return;

        // The same intensity as last time returns at once. Without a sound manager the stored id
        // is not updated, so the change is applied once one exists.
        if(ObjectUtils.equal(myIntensitySoundId, intensity)) return;

        myIntensitySoundId = intensity;

        if(intensity == null) {
            if(mySoundLoop == null) return;
            // Stopping only deactivates the loop; the object is kept and reused when rain returns.
            mySoundLoop.setActive(false);
            return;
        }

        if(mySoundLoop == null) {
            mySoundLoop = new SoundLoop(soundManager, "yolib/rain_universal1.ogg");
            mySoundLoop.priority = 10;
        }

        // Volume is 0.3 for light, 0.6 for regular and 1 for any other intensity, then scaled by
        // VOLUME_FACTOR and clamped to the 0..1 range.
        float volume = 1f;
        if ("light".equals(intensity)) {
            volume = 0.3f;
        }
        if ("regular".equals(intensity)) {
            volume = 0.6f;
        }

        volume *= VOLUME_FACTOR;

        mySoundLoop.setPan(0);
        mySoundLoop.setVolume(Math.min(1, Math.max(0, volume)));
        // Playback follows the current content-play state, so a paused stage gets an active but
        // paused loop.
        mySoundLoop.setPlay(myIsContentPlay);
        mySoundLoop.setActive(true);
    }
	
}
