/*
 * Wobbles a button on a frame clock. Each cycle is 3000 of accumulated clock time; the icon
 * rotates during the first fifth of the cycle and stays at 0 for the rest. start hooks pivot
 * centring to the icon's stage-added event and rotation to the clock tick; stop unhooks the tick
 * and resets the rotation.
 */
package yo.app.hud;

import rs.lib.display.Rectangle;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.time.FrameClock;

public class RotatingIcon {

	private long elapsedTime = 0;
	private Rectangle texture = null;
	private SkinnedButton icon;
	private FrameClock ticker;
	private Listener pivotListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			centerPivot((Event)event);
		}
		
		public void centerPivot(Event e) {
			// Runs once: it removes itself, then centres the pivot so rotation turns about the
			// icon's middle.
			icon.getOnAddedToStage().remove(this);
			icon.validate();
			icon.setPivotX(icon.getWidth() / 2);
			icon.setPivotY(icon.getHeight() / 2);
		}
	};
	private Listener rotateListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			rotate((Event)event);
		}
		
		public void rotate(Event e) {
			// Time does not accumulate while the icon is off stage.
			if (icon.getStage() == null) return;
			elapsedTime += ticker.deltaTime;
			float timeWithinCycle = elapsedTime % 3000 / 3000f;
			long cycleNo = (long)(elapsedTime / 3000f);
			float a = 0;
			if (timeWithinCycle <= 0.2f) {
				// Every tenth cycle (cycleNo 9, 19, ...) makes one full 2π turn across the active
				// fifth; the other cycles swing up to 15 degrees along a sine.
				if (cycleNo % 10 == 9) { // full turn
					a = (float) (timeWithinCycle / 0.2f * 1 * 360 * Math.PI / 180);
				} else {
					a = (float) (Math.sin(timeWithinCycle / 0.2f * 20) * 15 * Math.PI / 180);
				}
				icon.setRotation(a);			
			} else {
				icon.setRotation(0);
			}
		}
	};
	public RotatingIcon(FrameClock ticker, SkinnedButton defaultIcon) {
		this.icon = defaultIcon;
		this.ticker = ticker;
	}

	public void start() {
		icon.getOnAddedToStage().add(pivotListener);
		ticker.tickEvent.add(rotateListener);
	}
	
	public void stop() {
		ticker.tickEvent.remove(rotateListener);
		icon.setRotation(0);
	}
}
