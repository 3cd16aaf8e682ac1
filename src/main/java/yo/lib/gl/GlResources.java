/*
 * Keeps one shared instance of the GL-side resources. create replaces that instance, disposing the
 * old one first, and records the given thread. getInstance and get lazily create an instance bound
 * to the calling thread when none exists. dispose drops the atlas and clears the static slot only
 * while it still points to this instance, so disposing a replaced instance leaves the newer one in
 * place.
 */
package yo.lib.gl;

import rs.lib.gl.sprite.SpriteAtlas;

import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.gl.ui.weather.WeatherUi;

/**
 * What the GL thread of the app shares between its screens: the UI sprite atlas (set once the UI
 * preload finishes), the weather formatting and the weather icon picker. One instance for the GL
 * thread that creates it.
 */
public final class GlResources {
	private static GlResources ourInstance;

	public SpriteAtlas uiAtlas;
	public final WeatherUi weatherUi = new WeatherUi();
	private final Thread myThread;
	private WeatherIconPicker myIconPicker;

	private GlResources(Thread thread) {
		myThread = thread;
	}

	public static synchronized GlResources create(Thread thread) {
		if (ourInstance != null) ourInstance.dispose();
		ourInstance = new GlResources(thread);
		return ourInstance;
	}

	public static synchronized GlResources getInstance() {
		if (ourInstance == null) ourInstance = new GlResources(Thread.currentThread());
		return ourInstance;
	}

	public static GlResources get() {
		return getInstance();
	}

	public Thread getThread() {
		return myThread;
	}

	public WeatherIconPicker getIconPicker() {
		// Built on the first call and reused after that.
		if (myIconPicker == null) myIconPicker = new WeatherIconPicker();
		return myIconPicker;
	}

	public void dispose() {
		uiAtlas = null;
		synchronized (GlResources.class) {
			if (ourInstance == this) ourInstance = null;
		}
	}
}
