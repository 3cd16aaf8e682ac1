/*
 * Makes a button pulse by rescaling it on each tick of a FrameClock, repeating a 4000-unit cycle
 * measured in accumulated clock deltas. start registers a one-time stage-added setup, which sets
 * filtering and centres the pivot so scaling grows from the middle, along with the tick handler.
 * Ticks do nothing until the button is on stage with a non-zero width.
 */
package yo.app.hud;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.Rectangle;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.time.FrameClock;

public class PulseAnimator {
	private SkinnedButton target;
	private Listener appearListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			handle((Event) event);
		}

		public void handle(Event event) {
			target.getPendingLabel().setFiltering(2);
			target.getTextField().setFiltering(2);
			// Removes itself after the first run, so the setup happens once per start.
			target.getOnAddedToStage().remove(this);
			target.validate();

			target.setPivotX(target.getWidth() / 2);
			target.setPivotY(target.getHeight() / 2);
		}
	};
	private FrameClock clock;
	private Rectangle labelBounds = null;
	private long elapsed = 0;

	private Listener tickListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			handle((Event) event);
		}

		public void handle(Event event) {
			if (target.getStage() == null) {
				return;
			}
			// Also serves as the gate that waits for the first non-zero width before any scaling.
			if (labelBounds == null) {
				if (target.getWidth() == 0) return;
				labelBounds = new Rectangle();
				labelBounds.setX(target.getX());
				labelBounds.setY(target.getY());
				labelBounds.setWidth(target.getWidth());
				labelBounds.setHeight(target.getHeight());
			}

			elapsed += clock.deltaTime;
			long p = 4000;

			// grow during the first 30% of the period, hold until 35%, then shrink back
			float v;
			// Example: pos 0.15 gives v 0.5 and scale 1.1; pos 0.3 to 0.35 holds scale 1.2; after
			// 0.35 v eases from 1 back toward 0 as pos runs to the end of the period.
			float pos = (elapsed % p) / (float)p;
			float minv = 1;
			float maxv = 1.2f;
			float full = 0.3f;
			float swingEnd = 0.35f;

			if (pos < full) {
				v = (float)(0.5f + 0.5f * Math.cos(Math.PI * (1 + pos / full)));
			}
			else if (pos < swingEnd) {
				v = 1;
			}
			else {
				float t = pos - swingEnd;
				t = t / (1 - full);
				v = 1 - (float)(0.5f + 0.5f * Math.cos(Math.PI * (1 + t)));
			}

			float sv = minv + (maxv - minv) * v;

			target.setScaleX(sv);
			target.setScaleY(sv);
		}
	};

	public PulseAnimator(FrameClock c, SkinnedButton b) {
		target = b;
		clock = c;
	}

	public void start() {
		target.getOnAddedToStage().add(appearListener);
		clock.tickEvent.add(tickListener);
	}

	public void stop() {
		clock.tickEvent.remove(tickListener);
		target.setRotation(0);
	}
}
