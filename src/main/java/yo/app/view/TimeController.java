/*
 * Moves the displayed moment's local time in response to the user. setTimeMs jumps at once, while
 * animateTo tweens the moment's localTimeMs property over 350 ms on the device frame ticker.
 * resetToDay animates back toward now with snapPending set, so the end of the tween makes the
 * moment live again. A target earlier than the zone's current local time is treated as live.
 * changeSignal fires when a reset starts and when a tween ends.
 */
package yo.app.view;

import rs.lib.android.util.DeviceInfo;
import rs.lib.tween.Tween;
import rs.lib.tween.TweenEvent;
import rs.lib.tween.TweenListener;
import rs.lib.core.event.Signal;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;

import app.AppController;

public class TimeController {
	public Signal changeSignal = new Signal<>();
	private Tween localTimeTween;
	private AppController app;
	private boolean snapPending = false;

	public TimeController(AppController app) {
		this.app = app;

		// The tween writes the model moment's localTimeMs property directly, so the moment must
		// exist when the controller is built.
		localTimeTween = Tween.create(app.getModel().getMoment().moment, "localTimeMs");
		localTimeTween.setTicker(DeviceInfo.getFrameTicker(app.getContext()));
		localTimeTween.addListener(tickListener);
	}

	private boolean disposed;

	public void dispose() {
		disposed = true;
		localTimeTween.stop();
		localTimeTween.removeListener(tickListener);
	}

	/** After dispose the time no longer follows the user. */
	public boolean isDisabled() {
		return disposed;
	}

	/**
	 * Stops a running time animation where it is; a pending snap to now is dropped.
	 */
	public void cancel() {
		snapPending = false;
		if (localTimeTween.isRunning()) localTimeTween.stop();
	}

	/**
	 * Follows the clock: a moment that is not being animated and whose time has passed now goes
	 * live again.
	 */
	public void update() {
		if (localTimeTween.isRunning()) return;
		Moment moment = app.getModel().getMoment().moment;
		if (!moment.isLive() && moment.getLocalTimeMs() < TimeUtils.getLocalTimeAt(moment.getTimeZone())) {
			moment.goLive();
		}
	}

	public void syncToMoment(Moment moment) {
		if (moment.isLive()) {
			app.getModel().getMoment().moment.goLive();
		} else {
			setTimeMs(moment.getLocalTimeMs());
		}
	}

	public void setTimeMs (long timeMs) {
		localTimeTween.stop();

		Moment moment = app.getModel().getMoment().moment;

		// A target before the current local time in the moment's zone makes the moment live
		// instead of showing a past time; later targets are set as given.
		if (timeMs < TimeUtils.getLocalTimeAt(moment.getTimeZone())) {
			moment.goLive();
		} else {
			moment.setLocalTimeMs(timeMs);
		}
	}

	public void resetToDay() {
		Moment moment = app.getModel().getMoment().moment;

		// A live moment is already at now, so nothing is signalled or animated.
		if (moment.isLive()) return;

		changeSignal.dispatch(null);

		snapPending = true;

		animateTo(TimeUtils.getLocalTimeAt(moment.getTimeZone()));
	}

	public void animateTo(long timeMs) {
		if (localTimeTween.isRunning()) {
			localTimeTween.stop();
		}

		Moment moment = app.getModel().getMoment().moment;
		
		// Integer division truncates toward zero, so a change of under 60 minutes either way
		// counts as 0 hours and is applied without a tween.
		long hoursDiff = (timeMs - moment.getLocalTimeMs()) / 3600000L;
		if (Math.abs(hoursDiff) < 1) {
			if (!this.snapPending) {
				setTimeMs(timeMs);
			} else {
				moment.goLive();
				this.snapPending = false;
			}
		} else {
			// For a change of more than 12 hours the moment first jumps to 12 hours short of the
			// target, so the tween never spans more than 12 hours; a target 30 hours ahead first
			// jumps 18 hours ahead.
			if (Math.abs(hoursDiff) > 12) {
				setTimeMs(timeMs - (hoursDiff < 0 ? -12L : 12L) * 3600000L);
			}
			localTimeTween.setTo(timeMs);
			localTimeTween.setDuration(350);
			localTimeTween.start();
		}
	}

	public boolean isSnapPending () {
		return snapPending;
	}

	private TweenListener tickListener = new TweenListener() {
		@Override
		public void onEnd (TweenEvent event) {
			// Tween endings that arrive after dispose are ignored.
			if (disposed) return;
			Moment moment = app.getModel().getMoment().moment;
			long earliestTimeMs = TimeUtils.getLocalTimeAt(moment.getTimeZone());
			// A finished tween goes live when a reset was pending or when it ended before the
			// current local time; snapPending is cleared either way before listeners are told.
			if (snapPending || moment.getLocalTimeMs() < earliestTimeMs) {
				moment.goLive();
			}

			snapPending = false;
			changeSignal.dispatch(null);
		}
	};
}
