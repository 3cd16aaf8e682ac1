/*
 * Keeps a cached SunMoonState for the host MomentModel and invalidates it lazily. Change events
 * and live ticks only clear the valid flag and mark the host's astro delta; the actual computation
 * happens in apply(). setEnabled subscribes to moment and location changes, setLiveTracking
 * subscribes to the manager's live timer, and dispose() turns both off.
 */
package yo.lib.model.location.moment;

import kotlin.Unit;

import rs.lib.astro.SunMoonState;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;

import yo.lib.model.location.LocationInfo;

/**
 * Sun and moon positions for the moment's time at the location's place. Recomputed when the
 * moment or the location changes, and, with live tracking on, on every tick of the live timer
 * while the moment is live.
 */
public class MomentAstro {
	private MomentModel myHost;
	private final SunMoonStateComputer myComputer = new SunMoonStateComputer();
	public final SunMoonState sunMoonState = new SunMoonState();
	private boolean myIsEnabled = false;
	/**
	 * Starts false, so the first apply() computes even though invalidate() was never called.
	 */
	private boolean myIsValid = false;
	private boolean myIsLiveTracking = false;
	private boolean myIsDisposed = false;

	private Listener<Event> onMomentChange = event -> invalidate();
	private Listener<Event> onLocationChange = event -> invalidate();
	/**
	 * The tick is handed to the location's thread controller before invalidating. Disposed,
	 * enabled and live are checked again there, because they can change before the queued call
	 * runs.
	 */
	private Listener<Event> onLiveTick = event -> {
		if (myIsDisposed) return;
		myHost.location.getThreadController().callSoon(() -> {
			if (!myIsDisposed && myIsEnabled && myHost.moment.isLive()) invalidate();
			return Unit.INSTANCE;
		});
	};

	public MomentAstro(MomentModel host) {
		myHost = host;
	}

	public void dispose() {
		setEnabled(false);
		setLiveTracking(false);
		myIsDisposed = true;
	}

	public void setEnabled(boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		if (value) {
			myHost.moment.onChange.add(onMomentChange);
			myHost.location.onChange.add(onLocationChange);
			// Enabling invalidates, so the next apply() recomputes for changes missed while
			// unsubscribed.
			invalidate();
		} else {
			myHost.moment.onChange.remove(onMomentChange);
			myHost.location.onChange.remove(onLocationChange);
		}
	}

	/**
	 * With live tracking the positions follow the clock while the moment is live.
	 */
	public void setLiveTracking(boolean value) {
		if (myIsLiveTracking == value) return;
		myIsLiveTracking = value;
		RsTimer timer = myHost.location.getManager().getLiveTimer();
		if (value) {
			timer.getTickSignal().add(onLiveTick);
		} else if (timer.getTickSignal().contains(onLiveTick)) {
			timer.getTickSignal().remove(onLiveTick);
		}
	}

	public boolean isLiveTracking() {
		return myIsLiveTracking;
	}

	public void invalidate() {
		// Already stale: the astro delta was flagged when it first went stale, so repeated events
		// collapse into one.
		if (!myIsValid) return;
		myIsValid = false;
		myHost.requestDelta().astro = true;
	}

	public void apply() {
		if (myIsValid) return;
		// Marked valid before the null check. With no LocationInfo the old state is kept and is
		// not retried until the next invalidate().
		myIsValid = true;
		LocationInfo info = myHost.location.getInfo();
		if (info == null) return;
		myComputer.setTime(myHost.moment.getTime());
		// Writes into the shared sunMoonState in place, so readers holding that object see the new
		// values.
		myComputer.computeSunMoonState(info.getEarthPosition(), sunMoonState);
	}

	/**
	 * Night while the sun is below the horizon.
	 */
	public boolean isNight() {
		// Reads whatever the last apply() left; nothing is recomputed here.
		return sunMoonState.sunPosition.elevation < 0;
	}

	@Override
	public String toString() {
		return sunMoonState.toString();
	}
}
