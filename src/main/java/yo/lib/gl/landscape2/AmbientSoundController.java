/*
 * Owns two looping sounds registered with the sound context. Each call to update switches them on
 * or off and sets their volumes from the context's sun, precipitation, season and wind values.
 */
package yo.lib.gl.landscape2;

import rs.lib.sound.SoundLoop;

import yo.lib.sound.UniversalSoundContext;

/**
 * The countryside's ambience: a daytime field loop (quieter in wind and silent in rain, snow and
 * winter) and a soft rain loop while it rains.
 */
public class AmbientSoundController {
	private final UniversalSoundContext myContext;
	private final SoundLoop myDayLoop;
	private final SoundLoop myRainLoop;

	public AmbientSoundController(UniversalSoundContext context) {
		myContext = context;
		myDayLoop = new SoundLoop(context.soundManager, "yolib/village_day_loop.ogg");
		context.add(myDayLoop);
		myRainLoop = new SoundLoop(context.soundManager, "yolib/rain_village_loop.ogg");
		context.add(myRainLoop);
	}

	/**
	 * Volume of the day loop: 0.15 in calm weather, falling with the wind to 0.05 at 10 m/s.
	 */
	public static float computeDayVolume(float windSpeed) {
		// Wind is taken as an absolute value and capped at 10. Example: 4 m/s gives 0.11, and -12
		// m/s gives 0.05.
		float w = Math.min(10, Math.abs(windSpeed));
		return 0.15f - 0.01f * w;
	}

	public void update() {
		UniversalSoundContext c = myContext;
		// A sun elevation above -6 counts as day here.
		boolean day = c.sunElevation > -6;
		boolean dayPlay = day && !c.isPrecipitation && !c.isWinter();
		myDayLoop.setPlay(dayPlay);
		// The volume is set only while the loop plays.
		if (dayPlay) myDayLoop.setVolume(computeDayVolume(c.windSpeed));
		myRainLoop.setPlay(c.isRain);
		if (c.isRain) myRainLoop.setVolume(0.2f);
	}
}
