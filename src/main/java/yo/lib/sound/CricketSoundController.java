/*
 * On each update(), switches one registered loop from the context snapshot at a fixed volume of
 * 0.3.
 */
package yo.lib.sound;

import rs.lib.sound.SoundLoop;

/**
 * Crickets on warm dry nights.
 */
public class CricketSoundController {
	/** Crickets are silent below this temperature, Celsius. */
	public static final float MIN_TEMPERATURE = 12;

	private final UniversalSoundContext myContext;
	private final SoundLoop myLoop;

	public CricketSoundController(UniversalSoundContext context) {
		myContext = context;
		myLoop = new SoundLoop(context.soundManager, "yolib/crickets_loop.ogg");
		context.add(myLoop);
	}

	public void update() {
		UniversalSoundContext c = myContext;
		// Unlike the birds, an unknown temperature counts as cold here, so crickets stay silent
		// without weather data; they also need the sun below the horizon.
		boolean warm = !Float.isNaN(c.temperature) && c.temperature >= MIN_TEMPERATURE;
		myLoop.setPlay(c.sunElevation < 0 && warm && !c.isPrecipitation && !c.isWinter());
		myLoop.setVolume(0.3f);
	}
}
