/*
 * Keeps the current location and moment and announces each change through changedSignal as a
 * MomentChangeEvent holding both. update takes a location and moment and then manages two timers.
 * A non-live moment starts the 60-second timer, whose handler sets the moment back to live. A
 * location other than home starts the 120-second timer, whose handler switches back to home, its
 * time zone and live time. Both handlers clear the indexed values before notifying, and the one
 * Moment instance is changed in place, not replaced.
 */
package yo.host.support;

import android.util.SparseIntArray;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.event.EventDispatcher;
import rs.lib.time.Moment;
import rs.lib.util.ObjectUtils;

import yo.host.Host;
import yo.host.MomentChangeEvent;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

/**
 * Тот коннектор, который обеспечивает автоматическую установку текущего момента для текущего стэйджа
 */
public class LocationMomentController {
    public EventDispatcher changedSignal = new EventDispatcher();
    private String locationId = null;
    private Moment moment = new Moment();
    /**
     * Integer slots keyed by index, written by callers through setValue. They are wiped whenever a
     * timer makes the moment live or returns to home, and an unset slot reads as 0.
     */
    private SparseIntArray values = new SparseIntArray();
    private RsTimer minuteTimer;
    private RsTimer twoMinuteTimer;
    private Listener timerListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            onTimerTick((Event)event);
        }

        public void onTimerTick(Event event) {
             values.clear();
             moment.goLive();
             notifyChanged();
         }
    };
    private Listener homeTimerListener = new Listener() {
        public void onEvent(Object event) {
            onHomeTimerTick((Event) event);
        }

        public void onHomeTimerTick(Event event) {
            // The tick does nothing when home is already current; otherwise home's time zone is
            // looked up by its resolved id.
            if (!ObjectUtils.equal(locationId, Location.ID_HOME)) {
                locationId = Location.ID_HOME;
                String resolvedId = Host.getInstance().getModel().getLocationManager().resolveId(locationId);
                LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
                values.clear();
                moment.setTimeZone(info.getTimeZone());
                moment.goLive();
                notifyChanged();
            }
        }
    };

    public LocationMomentController() {
        locationId = Location.ID_HOME;
        minuteTimer = new RsTimer(60000, 1);
        minuteTimer.getTickSignal().add(timerListener);
        twoMinuteTimer = new RsTimer(120000, 1);
        twoMinuteTimer.getTickSignal().add(homeTimerListener);
    }

    public void update(String aLocationId, Moment aMoment) {
        locationId = aLocationId;
        moment.assign(aMoment);
        notifyChanged();

        // A non-live moment schedules a return to live time through timerListener; a live moment
        // stops any pending return.
        boolean local = !aMoment.isLive();
        if (local) {
            minuteTimer.dispose();
            minuteTimer.start();
        } else if (minuteTimer.isRunning()) {
            minuteTimer.stop();
        }

        // The location follows the same pattern: any id other than home schedules
        // homeTimerListener, which switches back to home.
        boolean remote = !ObjectUtils.equal(aLocationId, Location.ID_HOME);
        if (remote) {
            twoMinuteTimer.dispose();
            twoMinuteTimer.start();
        } else if (twoMinuteTimer.isRunning()) {
            twoMinuteTimer.stop();
        }
    }

    private void notifyChanged() {
        MomentChangeEvent e = new MomentChangeEvent(this.locationId, this.moment);
        this.changedSignal.dispatch(e);
    }

    public String getLocationId() {
        return locationId;
    }

    public Moment getMoment() {
        return moment;
    }

    /**
     * Возвращает значение, которое было последний раз установлено
     */
    public int getValue(int idx) {
        return values.get(idx, 0);
    }

    public void setValue(int idx, int value) {
        values.put(idx, value);
    }

}
