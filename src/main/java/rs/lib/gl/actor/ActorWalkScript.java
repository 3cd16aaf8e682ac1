/*
 * Moves an actor along world x each tick at its xSpeed between bounds fixed when the script
 * starts, and finishes once a bound is reached. An optional sound loop follows the script's play
 * state and gets its volume and pan from the actor's screen position.
 */
package rs.lib.gl.actor;

import rs.lib.Projector;
import rs.lib.sound.SoundLoop;

public class ActorWalkScript extends ActorScript {

	public SoundLoop soundLoop;
	private float minX = 0;
	private float maxX = 0;
	public float startX = 0;
	public float endX = 100;
	public float screenRange = Float.NaN;
	public float fadeWidth = 0;
	public float opacity = 1;
	
	public ActorWalkScript(Actor actor) {
		super(actor);
	}

	
	@Override
	protected void doStart () {
		Projector projector = myActor.getProjector();
		
		// The bounds are widened by half the actor's width on each side. Example: startX 0, endX
		// 100 and width 20 give -10 and 110, converted to world x at the current z when a
		// projector exists.
		minX = startX - myActor.getWidth() / 2;
		maxX = endX + myActor.getWidth() / 2;
		if (projector != null) {
			minX = projector.unprojectX(minX, myActor.getWorldZ());
			maxX = projector.unprojectX(maxX, myActor.getWorldZ());
		}
		
		if (soundLoop != null) {
			soundLoop.setPlay(myIsPlay);
			soundLoop.setActive(true);
		}
	}

	
	@Override
	protected void doFinish () {
		if (soundLoop != null) {
			soundLoop.setActive(false);
			soundLoop.setPlay(false);
			soundLoop = null;
		}
	}

	@Override
	protected void doPlay (boolean value) {
		super.doPlay(value);
		if (soundLoop != null) soundLoop.setPlay(value);
	}

	@Override
	protected void doTick (float deltaTime) {
		// deltaTime is in milliseconds and xSpeed in units per second: speed 50 over 20 ms moves 1
		// unit. A zero step is checked against minX.
		float vx = myActor.xSpeed * deltaTime / 1000;
		float x2 = myActor.getWorldX() + vx;
		boolean reachedEnd = false;
		if (vx > 0) {
			if (x2 > maxX) {
				x2 = maxX;
				reachedEnd = true;
			}
		}
		else {
			if (x2 < minX) {
				x2 = minX;
				reachedEnd = true;
			}
		}
		myActor.setWorldX(x2);

		if (reachedEnd) {
			// Clamped to the bound and finished in the same tick, so onMove and sound values are
			// not applied on that frame.
			finish();
		}
		else {
			onMove();
			if (soundLoop != null) applySoundValues();
		}
		
		
		
	}

	
	protected void onMove () {
	}

	
	/**
	 * disp is the distance from the start edge, or from the end edge once past the fade width. Pan
	 * maps screen x from 0 to screenRange onto -1 to 1: with a range of 800, x 200 gives -0.5.
	 * Opacity then scales the volume.
	 */
	protected void applySoundValues () {
		float disp = Float.NaN;
		
		disp = myActor.getScreenX() - startX;
		if (disp > fadeWidth) {
			disp = endX - myActor.getScreenX();
			
		}
		
		// Volume ramps linearly over fadeWidth, e.g. 10 units in with fadeWidth 40 gives 0.25.
		float volume = (disp < fadeWidth) ? disp / fadeWidth : 1;
		
		float pan = 0;
		
		if (!Float.isNaN(screenRange)) {
			pan = getActor().getScreenX() / screenRange * 2 - 1;
		}
		
		volume *= opacity;
		
		soundLoop.setPan(pan);
		soundLoop.setVolume(volume);
		
	}

}
