/*
 * On each update(), maps the stronger of the context wind and the optional DynamicWindModel speed
 * to two registered loops. dispose unregisters and disposes both.
 */
package yo.lib.sound;

import rs.lib.sound.SoundLoop;

import yo.lib.gl.stage.util.DynamicWindModel;

/**
 * Wind noise that grows with the wind speed, and the rustle of leaves when the trees have them.
 */
public class WindSoundController {
	/** Full volume at this wind speed, m/s. */
	public static final float FULL_SPEED = 15;

	private final UniversalSoundContext myContext;
	private final DynamicWindModel myWindModel;
	private final SoundLoop myWindLoop;
	private final SoundLoop myLeavesLoop;
	public boolean leavesSupport = true;

	public WindSoundController(UniversalSoundContext context, DynamicWindModel windModel) {
		myContext = context;
		myWindModel = windModel;
		myWindLoop = new SoundLoop(context.soundManager, "yolib/wind_loop.ogg");
		myLeavesLoop = new SoundLoop(context.soundManager, "yolib/leaves_loop.ogg");
		context.add(myWindLoop);
		context.add(myLeavesLoop);
	}

	public void dispose() {
		myContext.remove(myWindLoop);
		myContext.remove(myLeavesLoop);
		myWindLoop.dispose();
		myLeavesLoop.dispose();
	}

	public void update() {
		float speed = myContext.windSpeed;
		if (myWindModel != null) {
			speed = Math.max(speed, Math.abs(myWindModel.getSpeed()));
		}
		// At 7.5 m/s the volume is 0.5, so wind plays at 0.3 and leaves at 0.2. Wind needs more
		// than 0.75 m/s and leaves more than 1.5 m/s, and the cap of 1 is reached at 15 m/s.
		float volume = Math.min(1, speed / FULL_SPEED);
		myWindLoop.setPlay(volume > 0.05f);
		myWindLoop.setVolume(volume * 0.6f);
		boolean leaves = leavesSupport && !myContext.isWinter() && volume > 0.1f;
		myLeavesLoop.setPlay(leaves);
		myLeavesLoop.setVolume(volume * 0.4f);
	}
}
