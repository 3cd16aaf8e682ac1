/*
 * On each update() call, turns the context's snapshot into the play state and volume of one
 * registered loop; an unknown temperature still counts as warm.
 */
package yo.lib.sound;

import rs.lib.sound.SoundLoop;

/**
 * Birds singing in daylight when it is dry and not freezing; louder around sunrise.
 */
public class BirdMultiSoundController1 {
	private final UniversalSoundContext myContext;
	private final SoundLoop myLoop;

	public BirdMultiSoundController1(UniversalSoundContext context) {
		myContext = context;
		myLoop = new SoundLoop(context.soundManager, "yolib/birds_loop.ogg");
		context.add(myLoop);
	}

	public void update() {
		UniversalSoundContext c = myContext;
		boolean warm = Float.isNaN(c.temperature) || c.temperature > 0;
		boolean play = c.sunElevation > -3 && !c.isPrecipitation && warm && !c.isWinter();
		myLoop.setPlay(play);
		// Dawn chorus: fullest while the sun is low.
		float volume = c.sunElevation < 15 ? 0.5f : 0.3f;
		// Wind fades it out: at sun elevation 10 and wind 5 m/s the volume is 0.5 * (1 - 0.25) =
		// 0.375, and from 20 m/s up it is 0.
		myLoop.setVolume(volume * (1 - Math.min(1, c.windSpeed / 20)));
	}
}
