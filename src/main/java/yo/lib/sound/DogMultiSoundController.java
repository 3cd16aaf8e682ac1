/*
 * Plays one loop at a fixed volume while the sun is below 5 degrees, it is not raining and the
 * wind is under 8 m/s; snow and winter do not stop it.
 */
package yo.lib.sound;

import rs.lib.sound.SoundLoop;

/**
 * Far-off dogs, heard in the evening and at night when it is quiet.
 */
public class DogMultiSoundController {
	private final UniversalSoundContext myContext;
	private final SoundLoop myLoop;

	public DogMultiSoundController(UniversalSoundContext context) {
		myContext = context;
		myLoop = new SoundLoop(context.soundManager, "yolib/dogs_loop.ogg");
		context.add(myLoop);
	}

	public void update() {
		UniversalSoundContext c = myContext;
		myLoop.setPlay(c.sunElevation < 5 && !c.isRain && c.windSpeed < 8);
		myLoop.setVolume(0.15f);
	}
}
