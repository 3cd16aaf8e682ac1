/*
 * Creates one town loop at volume 0.2, already set to play, and registers it, so only the
 * context's play state switches it on and off; dispose unregisters and disposes it.
 */
package yo.lib.sound.town;

import rs.lib.sound.SoundLoop;

import yo.lib.sound.UniversalSoundContext;

/**
 * The steady murmur of the town; it plays whenever the context plays.
 */
public class TownAmbientSoundController {
	private final UniversalSoundContext myContext;
	private final SoundLoop myLoop;

	public TownAmbientSoundController(UniversalSoundContext context) {
		myContext = context;
		myLoop = new SoundLoop(context.soundManager, "yolib/town_loop.ogg");
		myLoop.setVolume(0.2f);
		myLoop.setPlay(true);
		context.add(myLoop);
	}

	public void dispose() {
		myContext.remove(myLoop);
		myLoop.dispose();
	}
}
