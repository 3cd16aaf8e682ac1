/*
 * Runs a car's ride as a script. Starting subscribes to the car's exit event, which cancels the
 * script, and to its POI-stop event. Each POI stop waits 2 to 10 s, counted down in doTick, then
 * picks a new POI or none and restarts the car. Finishing unsubscribes both listeners and drops
 * the car.
 */
package yo.lib.gl.town.car;

import java.util.List;

import rs.lib.FloatRange;
import rs.lib.util.RandomUtil;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;

import yo.lib.gl.town.street.StreetLocation;

/**
 * Car drives from POI to POI, it can also skip the POI and continue
 */
public class ClassicCarStreetRideScript extends CarScript {
	private static final FloatRange POI_STOP_RANGE = new FloatRange(2000, 10000);
	private Listener onPoiStop = new Listener<Event>() {
		public void onEvent(Event event) {
			// Arms the countdown that doTick runs down; -1 means no countdown is pending.
			myStopFinishMs = RandomUtil.random(POI_STOP_RANGE);
		}
	};

	private float myStopFinishMs;
	private Listener onExit = (event) -> cancel();

public ClassicCarStreetRideScript(Car car) {
	super(car);
}

protected void doStart() {
	myCar.onExit.add(onExit);
	myCar.onPoiStop.add(onPoiStop);
	StreetLocation poi = randomisePoi();
	myCar.setPoi(poi);
	myCar.start();
}

protected void doFinish() {
	myCar.onExit.remove(onExit);
	myCar.onPoiStop.remove(onPoiStop);
	myCar = null;
}

protected void doTick(float delta) {
	// Subtracts the elapsed time, and when it drops below zero disarms itself and continues the
	// ride.
	if (myStopFinishMs != -1) {
		myStopFinishMs -= delta;
		if (myStopFinishMs < 0) {
			myStopFinishMs = -1;
			handleStopFinish();
		}
	}
}

private void handleStopFinish() {
	StreetLocation poi = randomisePoi();
	myCar.setPoi(poi);
	myCar.start();
}

private StreetLocation randomisePoi() {
	StreetLocation poi = null;
	// Four rides in five get no POI, so the car drives on; otherwise a uniformly random POI from
	// the car's lane is chosen, if the lane has a list.
	if (Math.random() < 0.8) return poi;
	List<StreetLocation> pois = myCar.getLane().pois;
	if (pois != null) poi = pois.get((int)(Math.random()*pois.size()));
	return poi;
}


}
