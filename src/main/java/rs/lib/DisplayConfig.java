/*
 * Measures the default display once in init and publishes device class, density, dpi, touch slop
 * and a UI density bucket index as static fields for the rest of the app. init must run before the
 * getters are read; until then sizes are 0, density is NaN and uiDpiId keeps its default of 2.
 * Size and dpi overrides from AppLog replace the measured values. The bucket is picked by
 * comparing the short screen side with thresholds scaled by DisplayDensity's scales.
 */
package rs.lib;

import android.annotation.TargetApi;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import rs.lib.android.util.DeviceInfo;
import rs.lib.core.BuildFlags;
import rs.lib.core.DisplayDensity;

public class DisplayConfig {
	public static boolean isPhone = true;
	public static boolean isTablet = false;
	public static boolean isSpecialDevice = false;
	public static boolean isWatch = false;
	/** Set by a test or screenshot launch, which skips first-run guides. */
	public static boolean testLaunch = false;
	public static int dpi;
	private static int displayWidth, displayHeight;
	public static int touchSlop;
	public static float density = Float.NaN;
	/**
	 * Index into DisplayDensity's bucket arrays.
	 */
	public static int uiDpiId = 2;
	public static String deviceClass;
	private static Point screenSize;
	private static Point maxScreenSize;
	/**
	 * When true, init records a method trace to a file on external storage.
	 */
	private static boolean tracing = false;
	public static boolean isXiaomi;

	public static void init(Context activity) {
		if (tracing) {
			Debug.startMethodTracing("/sdcard/host_start.trace", 83886080);
		}
		Display display = ((WindowManager)activity.getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();

		isXiaomi = Build.MANUFACTURER.toLowerCase().indexOf("Xiaomi".toLowerCase()) != -1;
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();
		
		// Logged before the overrides are applied, so the log shows the real size.
		AppLog.log("DisplayWidth=" + display.getWidth() + ", DisplayHeight=" + display.getHeight());
		if (AppLog.widthOverride != -1) displayWidth = AppLog.widthOverride;
		if (AppLog.heightOverride!= -1) displayHeight = AppLog.heightOverride;

		int screenSize = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		isSpecialDevice = DeviceInfo.isSpecialDevice(activity);
		isWatch = ((UiModeManager)activity.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_WATCH;
		// Special devices are never tablets and then also not phones, so deviceClass calls them
		// "tablet".
		isTablet = DeviceInfo.isTablet(activity) && !isSpecialDevice;
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		DisplayConfig.screenSize = new Point(displayWidth, displayHeight);
		maxScreenSize = new Point(displayWidth, displayHeight);
        // The size range is queried only when neither override is set, so an override keeps both
        // points at the override size.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && AppLog.widthOverride== -1 && AppLog.heightOverride== -1) {


        	queryMaxSize(display, DisplayConfig.screenSize, maxScreenSize);

        }
		AppLog.log("metrics.density=" + metrics.density);
		density = metrics.density;

		String model = android.os.Build.MODEL;

		if ("Xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER) && "Mi A1".equalsIgnoreCase(model)) {
			density = 2.51875f;
		}


		// DENSITY_DEFAULT is 160, so density 2.625 gives dpi 420.
		dpi = (int)(density * DisplayMetrics.DENSITY_DEFAULT);
		AppLog.log("original dpi=" + dpi);


		if (AppLog.dpiOverride!=-1) dpi = AppLog.dpiOverride;
		if (BuildFlags.debugMode) {}
		
		isPhone = !isTablet && !isSpecialDevice;
		deviceClass = isPhone ? "phone" : "tablet";
		// Must follow the isPhone assignment, since the bucket choice branches on it.
		uiDpiId = suggestUiDpiId(activity);
		AppLog.log("suggested uiDpiId=" + DisplayDensity.instance.getBucketNames()[uiDpiId]);

		if (BuildFlags.debugMode) {}
		ViewConfiguration vc = ViewConfiguration.get(activity);
		touchSlop = vc.getScaledTouchSlop();

		if (tracing) Debug.stopMethodTracing();
	}

	@TargetApi(16)
	private static void queryMaxSize(Display display, Point screenSize, Point maxScreenSize) {
		display.getCurrentSizeRange(screenSize, maxScreenSize);
	}

	public static int suggestUiDpiId(Context activity) {
		// Phones use threshold 460. Other non-special devices under 8 inches diagonal, when not
		// profiling, use 780 if the aspect ratio is under 1.5 and 700 otherwise (e.g. 1600x2560
		// has ratio 1.6, so 700). All remaining devices take the landscape rule.
		int dpiId = isPhone ? suggestPortraitDpiId(460) : ((!isSpecialDevice && !AppLog.profiling && DeviceInfo.getDiagonalInches(activity) < 8) ? suggestPortraitDpiId(Math.max((double) displayWidth / displayHeight, (double) displayHeight / displayWidth) < 1.5 ? 780 : 700): suggestLandscapeDpiId(activity));
		return dpiId;
	}

	/**
	 * Returns the first bucket whose scale times the threshold exceeds the short side; e.g. with
	 * scales 1, 1.5 and 2, a 1080-pixel side fails 460 and 690 but passes 920, giving bucket 2.
	 */
	private static int suggestPortraitDpiId(float widthThreshold) {
		int dpiId;
		AppLog.log("suggestUiDpiIdForPortraitOrientation()");
		float portraitWidth = Math.min(displayWidth, displayHeight);
		int count = DisplayDensity.instance.getScales().length;
		for (dpiId = 0; dpiId < count; dpiId++) {
			float dpiScale = DisplayDensity.instance.getScales()[dpiId];
			if (portraitWidth < widthThreshold * dpiScale) {
				AppLog.log("dpi=" + dpiId+", portraitWidth=" + portraitWidth + ", widthThreshold=" + widthThreshold + ", dpiScale=" + dpiScale);
				return dpiId;
			}
		}
		// No bucket matched, fall back to bucket 5
		return 5;
	}

	/**
	 * The same search, with a threshold of 950 per unit of scale on the shorter side.
	 */
	private static int suggestLandscapeDpiId(Context activity) {
		int dpiId;
		float minSide = Math.min(displayWidth, displayHeight);
		int count = DisplayDensity.instance.getScales().length;
		for (dpiId = 0; dpiId < count; dpiId++) {
			if (minSide < DisplayDensity.instance.getScales()[dpiId] * 950) return dpiId;
		}
		// No bucket matched, fall back to bucket 5
		return 5;
	}

	/**
	 * Reflects any size override.
	 */
	public static int getMaxDimension() {
		return Math.max(displayWidth, displayHeight);

	}

	public static int getWidth() {
		return displayWidth;
	}

	public static int getHeight() {
		return displayHeight;
	}

	public static boolean isNotXiaomi() {
		return !isXiaomi;
	}
}
