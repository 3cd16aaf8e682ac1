/*
 * Animates the flag rising from getFlagStartY to the pole top. start subscribes to the ticker and
 * moves the flag down to the start line, and each tick then moves it up in proportion to the
 * elapsed time. It unsubscribes itself once the top is reached, or earlier when stop is called.
 */
package yo.lib.gl.americana.house;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.effect.Flag;

public class FlagRaiser {
	private static float RAISE_SPEED = 50;
	private final FlagPart flagPart;
	private boolean running;
	private float flagY = 0;
	private Listener<Event> tickListener = new Listener() {
		@Override
		public void onEvent(Object eventObj) {
			Event e = (Event) eventObj;
			onTick(e);
		}

		public void onTick(Event e) {
			float intervalMs = flagPart.getStageModel().ticker.deltaTime;
		    Flag flag = flagPart.getFlag();
			boolean finished = false;
			
			// The flag moves 50 vector units per second; a 20 ms tick at scale 1 gives 0.02 * 50 =
			// 1 unit, so the 170-unit climb takes 3.4 s at any scale.
			float dy = (intervalMs / 1000) * RAISE_SPEED * flagPart.getVectorScale();
			flagY -= dy;
			// Y decreases upward, so a value below the pole top means the flag overshot; it is
			// clamped there and the animation ends.
			if (flagY < flagPart.getPoleTopY()) {
				flagY = flagPart.getPoleTopY();
				finished = true;
			}
			flag.setY(flagY);
			
			if(finished) {
				unsubscribe();
			}
		}
	};

	public FlagRaiser(FlagPart flagPart) {
		this.flagPart = flagPart;
	}
	
	public void stop() { 
		if(running) {
			unsubscribe();
		}
	}
	
	public void start() {
        running = true;
		flagPart.getStageModel().ticker.tickEvent.add(tickListener);
		
		flagY = flagPart.getFlagStartY();
		flagPart.getFlag().setY(flagPart.getFlagStartY());
	}
	
	private void unsubscribe() {
		running = false;
		flagPart.getStageModel().ticker.tickEvent.remove(tickListener);
	}
}
