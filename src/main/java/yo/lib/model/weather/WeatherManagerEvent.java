/*
 * Event carrying a type plus location and request ids; when a load task is attached, its request's
 * ids win over those set directly.
 */
package yo.lib.model.weather;

import rs.lib.core.event.Event;

public class WeatherManagerEvent extends Event {
	public static String WEATHER_RECEIVED = "weatherReceived";
	public static String PROVIDER_CHANGE = "providerChange";
	private WeatherLoadTask myTask;
	private String myLocationId;
	private String myRequestId;

	public WeatherManagerEvent(String type) {
		super(type);
	}
	
	public void setLocationId(String id) {
		myLocationId = id;
	}

	/**
	 * Reads through the task's request, so setLocationId has no effect once a task is set.
	 */
	public String getLocationId() {
		return myTask != null ? myTask.getRequest().getLocationId() : myLocationId;
	}

	public void setRequestId(String id) {
		myRequestId = id;
	}

	public String getRequestId() {
		return myTask != null ? myTask.getRequest().getRequestId() : myRequestId;
	}

	public void setTask(WeatherLoadTask task) {
		myTask = task;
	}
}
