/*
 * Contract for the component that tracks the device position. Each requestWatching() must be
 * paired with one releaseWatching(), and dispose() ends the monitor.
 */
package yo.lib.model.location.geo;

import java.util.ArrayList;

import rs.lib.event.EventDispatcher;

/**
 * Watches the device position and keeps the LocationManager's GeoLocationInfo up to date.
 */
public interface IGeoLocationMonitor {
	/**
	 * Dispatched after the geo location info was updated from a new position.
	 */
	EventDispatcher getLastGeoLocationChangeSignal();

	/**
	 * Asks for the position to be watched; each request is paired with releaseWatching().
	 */
	void requestWatching();

	/**
	 * Ends one earlier requestWatching().
	 */
	void releaseWatching();

	/**
	 * Ids of the locations the device has been found in, most recent last.
	 */
	ArrayList<String> getVisitedLocationIds();

	void dispose();
}
