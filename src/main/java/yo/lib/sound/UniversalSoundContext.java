/*
 * Central state for one set of landscape sound controllers. Controllers register their loops with
 * add() and read the public fields after readStageModel() refreshes them, so the snapshot must be
 * read before they update. setPlay() switches every registered loop, the lazily made DebugLabel
 * and the timer queue together. dispose() disposes the loops and releases the rest.
 */
package yo.lib.sound;

import java.util.ArrayList;
import java.util.List;

import rs.lib.sound.DebugFactory;
import rs.lib.sound.DebugLabel;
import rs.lib.sound.SoundLoop;
import rs.lib.time.TimerQueue;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.MomentWeather;

/**
 * What the landscape sound controllers share: the sound manager, one pool for short sounds, the
 * loops they started, a timer queue, and a snapshot of the stage read by readStageModel() so every
 * controller hears the same weather and daylight.
 */
public class UniversalSoundContext {
	public final DebugFactory soundManager;
	public final YoStageModel stageModel;
	public TimerQueue timerQueue;

	/** Sun elevation in degrees. */
	public double sunElevation = 0;
	/** Air temperature, Celsius, NaN when unknown. */
	public float temperature = Float.NaN;
	/** Wind speed, m/s, 0 when unknown. */
	public float windSpeed = 0;
	public boolean isPrecipitation = false;
	public boolean isRain = false;
	public boolean isSnow = false;
	public boolean isThunderstorm = false;
	public String seasonId;

	/**
	 * Loops owned here: dispose() disposes every loop still listed, so a controller that disposes
	 * its own loops removes them first.
	 */
	private final List<SoundLoop> myLoops = new ArrayList<>();
	private DebugLabel myPool;
	private boolean myIsPlay = false;

	public UniversalSoundContext(DebugFactory soundManager, YoStageModel stageModel) {
		this.soundManager = soundManager;
		this.stageModel = stageModel;
	}

	public void dispose() {
		for (SoundLoop loop : myLoops) {
			loop.dispose();
		}
		myLoops.clear();
		if (myPool != null) {
			myPool.release();
			myPool = null;
		}
		if (timerQueue != null) {
			timerQueue.release();
			timerQueue = null;
		}
	}

	public void readStageModel() {
		MomentModel momentModel = stageModel.momentModel;
		sunElevation = momentModel.astro.sunMoonState.sunPosition.elevation;
		MomentWeather weather = momentModel.weather;
		// Without weather data the temperature is unknown and every weather flag below is false.
		temperature = weather.have ? weather.temperature.getValue() : Float.NaN;
		// Only the magnitude is kept.
		windSpeed = Math.abs(stageModel.getWindSpeed2d());
		isPrecipitation = weather.have && weather.sky.precipitation.have();
		isRain = isPrecipitation && weather.sky.precipitation.isRain();
		isSnow = isPrecipitation && weather.sky.precipitation.isSnow();
		isThunderstorm = weather.have && weather.sky.thunderstorm.have();
		seasonId = momentModel.day.getSeasonId();
	}

	public boolean isNight() {
		// Night starts 6 degrees below the horizon, so a sun elevation of -3 is not night yet.
		return sunElevation < -6;
	}

	public boolean isWinter() {
		return "winter".equals(seasonId) || "naked".equals(seasonId);
	}

	public void add(SoundLoop loop) {
		myLoops.add(loop);
		// A loop added after setPlay starts in the current play state.
		loop.setActive(myIsPlay);
	}

	public void remove(SoundLoop loop) {
		// Only unregisters the loop; disposing it stays with the caller.
		myLoops.remove(loop);
	}

	public DebugLabel getPool() {
		if (myPool == null) {
			myPool = new DebugLabel(soundManager);
			myPool.setEnabled(myIsPlay);
		}
		return myPool;
	}

	/**
	 * Plays a short sound; pan from -1 (left) to 1 (right).
	 */
	public void playSound(String path, float pan, float volume) {
		// Short sounds are dropped, not queued, while the context is silent.
		if (!myIsPlay) return;
		DebugLabel.Sound sound = getPool().loadSound(path);
		if (sound == null) return;
		sound.pan = pan;
		sound.volume = volume;
		getPool().play(sound.path);
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	public void setPlay(boolean value) {
		// No-op when the state is unchanged, so the loops are not switched again.
		if (myIsPlay == value) return;
		myIsPlay = value;
		for (SoundLoop loop : myLoops) {
			loop.setActive(value);
		}
		if (myPool != null) myPool.setEnabled(value);
		if (timerQueue != null) timerQueue.setRunning(value);
	}
}
