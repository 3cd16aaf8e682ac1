/*
 * Groups a moment, its weather, astro and day parts for one location, and batches their updates.
 * Any change calls requestDelta, which creates or reuses the pending delta and posts a deferred
 * validate. Validate applies the weather controller, astro and day in that order, then sends the
 * delta as one change event and clears it. A location info change resets the moment's time zone,
 * and a weather change marks everything dirty. The parts are created on the first setEnabled, and
 * validation is expected on the constructing thread.
 */
package yo.lib.model.location.moment;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.BaseItem;
import rs.lib.event.DeltaEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.thread.DeferredCall;
import rs.lib.time.Moment;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.model.MomentWeather;

public class MomentModel extends BaseItem {
	/**
	 * Gives each instance a uin used in log messages.
	 */
	private static long ourCounter = 0;
	public Location location;
	public Moment moment;
	public MomentWeather weather;
	public MomentWeatherController weatherController;
	public MomentDay day;
	public MomentAstro astro;
	public EventDispatcher<Event> onChange;
	private Listener<Event> onLocationChange = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			LocationDelta locationDelta = (LocationDelta) ((DeltaEvent)event).delta;
			if (locationDelta.all || locationDelta.info) {
				LocationInfo info = location.getInfo();
				if (info == null) throw new RuntimeException("info is null, id=" + location.getId() + ", resolvedId=" + location.getResolvedId());
				// Keeps the moment's zone in step with the new location info before recording the
				// delta.
				moment.setTimeZone(info.getTimeZone());
				moment.notifyChanged();
				requestDelta().location = locationDelta;
			}

			if (locationDelta.weather != null) {
				requestDelta().all = true;
			}
		}
	};

	private Runnable validate = new Runnable() {
		@Override
		public void run() {
			if (myThread!= Thread.currentThread()) AppLog.logSevere("Thread mismatch, myThread=" + myThread + ", currentThread=" + Thread.currentThread());
			weatherController.apply();
			astro.apply();
			day.apply();
			// Nothing was requested, so no event is sent.
			if (myDelta == null) {
				AppLog.logSevere("MomentModel.validate(), myDelta is null, uin=" + myUin);
				return;
			}
			myCurrentEvent = new DeltaEvent(Event.Companion.getChange(), myDelta);
			// Cleared before dispatch, so a listener that requests a delta starts a fresh one and
			// schedules another validate.
			myDelta = null;
			MomentModel.this.onChange.dispatch(myCurrentEvent);
		}
	};

	private String myName;
	private long myUin;
	private final Thread myThread;
	private MomentModelDelta myDelta = null;
	private DeferredCall myValidateAction;
	private boolean myIsEnabled = false;
	private DeltaEvent myCurrentEvent;

	public MomentModel(Location location, String name) {
		ourCounter++;
		myUin = ourCounter;
		myThread = Thread.currentThread();
		myValidateAction = new DeferredCall(validate, "MomentModel.validate(), name=" + name + ", uin=" + myUin);
		myName = name;
		this.location = location;
		setEnabled(true);
		onChange = new EventDispatcher<>();
	}
	
	/**
	 * Listeners and the pending validate go before the parts are disposed; the moment null check
	 * makes a second call stop there.
	 */
	public void dispose() {
		onChange.removeAll();
		setEnabled(false);
		myValidateAction.cancelCall();
		myValidateAction.clear();
		myValidateAction = null;
		if (moment == null) return;
		weatherController.dispose();
		weatherController = null;
		moment = null;
		weather.dispose();
		weather = null;
		astro.dispose();
		astro = null;
		day.dispose();
		day = null;
	}
	
	public boolean getEnabled() {
		return myIsEnabled;
	}
	
	public void setEnabled(boolean value) {
		if (myIsEnabled != value) {
			myIsEnabled = value;
			// The parts are built once, on the first toggle, and kept across later disable/enable
			// calls.
			if (moment == null) {
				moment = new Moment();
				weather = new MomentWeather();
				weatherController = new MomentWeatherController(this, weather);
				astro = new MomentAstro(this);
				day = new MomentDay(this);
			}

			if (value && location.getInfo() != null) {
				moment.setTimeZone(location.getInfo().getTimeZone());
				moment.notifyChanged();
			}
			weatherController.setEnabled(value);
			astro.setEnabled(value);
			day.setEnabled(value);

			if (value) {
				location.onChange.add(onLocationChange);
				// Enabling marks everything dirty so the next validate recomputes all parts.
				requestDelta().all = true;
			} else {
				location.onChange.remove(onLocationChange);
			}
		}
	}

	/**
	 * Copies into the live moment and notifies, so watchers such as the day's DayWatcher can
	 * react.
	 */
	public void gotoMoment(Moment moment) {
		Moment liveMoment = this.moment;
		liveMoment.assign(moment);
		liveMoment.notifyChanged();
	}

	public void apply () {
		// Runs the pending validate now instead of waiting for the deferred call.
		myValidateAction.runNow();
	}
	
	public boolean isNight() {
		return astro.isNight();
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Moment...\n").append(moment.toString());
		b.append("\n");
		b.append("MomentWeather...\n").append(weather.toString()).append("\n");
		return b.toString();
	}
	
	public void invalidateAll() {
		requestDelta().all = true;
	}

	public MomentModelDelta requestDelta() {
		// Flushes the location's thread controller before returning the pending delta and posting
		// validate.
		location.getThreadController().flush();
		if (myDelta == null) {
			myDelta = new MomentModelDelta();
		}
		myValidateAction.postCallback();
		return myDelta;
	}

	public String getName() {
		return myName;
	}
}
