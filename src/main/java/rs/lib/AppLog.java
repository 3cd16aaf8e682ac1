/*
 * Sends app messages to the Android log, to Crashlytics breadcrumbs and, when bufferLogs is set,
 * to an in-memory text buffer whose tail can be read back. Severe messages also go out as "severe"
 * events on a lazily created event bus. Crashlytics setup and Firebase analytics need an Engine
 * instance. The public static flags are global settings shared with other classes.
 */
package rs.lib;

import android.opengl.GLES20;
import android.opengl.GLU;
import android.os.Bundle;
import android.util.Log;

import java.util.Locale;
import java.util.Map;

import com.crashlytics.android.Crashlytics;
import io.fabric.sdk.android.Fabric;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;

public class AppLog {
	public static boolean verboseLogging;
	private static EventDispatcher eventBus;
	/**
	 * When true, logSevere throws after logging and buffering, so the severe event is never
	 * dispatched.
	 */
	public static boolean throwOnSevere = false;
	/**
	 * When true, assertFailed throws at once, before anything is logged.
	 */
	public static boolean throwOnAssert = false;
	public static boolean strictChecks;
	/**
	 * -1 means no override; DisplayConfig.init replaces the measured size or dpi with any other
	 * value.
	 */
	public static int widthOverride = -1, heightOverride = -1, dpiOverride = -1;
	public static boolean fileLogging = false;
	public static boolean analyticsEnabled = false;
	public static boolean networkLogging = false;
	public static boolean profiling = false;
	public static float logScale = 1;
	public static float defaultScale = 2.5f;
	public static long lastLogMillis = 0;
	public static long lastFlushMillis = 0;
	public static boolean crashlyticsEnabled = true;
	public static boolean verboseAnalytics = false;
	public static boolean muteLogs = false;
	public static boolean bufferLogs = false;
	/**
	 * Only log trims it, by replacing it outright once it passes 1,000,000 characters;
	 * getRecentLogTail reads from it.
	 */
	public static StringBuffer logBuffer = new StringBuffer();
	public static String adsPackage = "rs.ads";
	public static boolean adsEnabled = false;
	public static boolean promoEnabled = false;
	public static boolean debugOverlay = false;
	public static boolean traceCalls = false;
	public static boolean memoryLogging = false;
	public static boolean frameLogging = false;
	public static boolean touchLogging = false;
	public static boolean bannerLogging = false;
	public static boolean interstitialLogging = false;
	public static boolean purchaseLogging = false;
	public static boolean sessionLogging = false;
	public static boolean prefetchAds = true;
	public static boolean autoFlush = true;
	/** Landscapes opened from content: URIs (shared by other apps) are allowed. */
	public static boolean contentLandscapesAllowed = true;
	/** Downloads started, and those still running, for the thread-count check of HttpLoader. */
	public static int totalDownloads = 0;
	public static int runningDownloads = 0;

	/**
	 * Messages over 4000 characters are split recursively, e.g. 9000 characters log as 4000, 4000
	 * and 1000. The leading pieces go only to the Android log, and only the last piece also
	 * reaches Crashlytics and the buffer.
	 */
	public static void log(String s) {
		if (s.length() > 4000) {
			android.util.Log.d("YoPrint", s.substring(0, 4000));
			log(s.substring(4000));
		} else {
			android.util.Log.d("YoPrint", s);
			if (crashlyticsEnabled) {
				// Crashlytics is fed only when initCrashlytics confirms an Engine instance exists.
				if (initCrashlytics()) {
					Crashlytics.log(s);
				}
			}
			if (bufferLogs) {
				long t = TimeUtils.getLocalTimeNow();
				if (logBuffer.length() > 1000000) logBuffer = new StringBuffer();
				StringBuffer sb = new StringBuffer();
				// Each line gets the formatted time plus t % 1000 milliseconds, unpadded, so 5 ms
				// shows as ".5".
				logBuffer.append(sb.append(TimeUtils.formatTime(t)).append(".").append(t % 1000).append(" ").append(s).append("\n"));
			}
		}
	}

	/**
	 * Initializes Fabric with Crashlytics the first time an Engine instance is available; with no
	 * instance it does nothing and returns false.
	 */
	public static boolean initCrashlytics() {
		boolean result = false;
		if (Engine.hasInstance()) {
			if (!Fabric.isInitialized()) Fabric.with(Engine.getInstance().getContext(), new Crashlytics());
			result = true;
		}
		return  result;
	}

	public static void logTagged(String tag, String s) {
		if (s.length() > 4000) {
			android.util.Log.d("YoPrint", s.substring(0, 4000));
			logTagged(tag, s.substring(4000));
		} else {
			android.util.Log.d(tag, s);
			if (crashlyticsEnabled) {
				initCrashlytics();
				Crashlytics.log(String.format("%s::%s", tag, s));
			}
			if (bufferLogs) {
				long t = TimeUtils.getLocalTimeNow();
				logBuffer.append(TimeUtils.formatTime(t)).append(".").append(t % 1000).append(" ").append(tag).append(": ").append(s).append("\n");
			}
		}
	}

	/**
	 * Leading 4000-character pieces are written as plain debug lines; only the final piece goes
	 * through logSevere, prefixed "tag::".
	 */
	public static void logSevereTagged(String tag, String s) {
		if (s.length() > 4000) {
			android.util.Log.d("YoPrint", s.substring(0, 4000));
			logSevereTagged(tag, s.substring(4000));
		} else {
			logSevere(String.format("%s::%s", tag, s));
		}
	}

	/**
	 * Logcat, Crashlytics and the buffer get the message first, then a possible throw, and only
	 * then do listeners receive a "severe" event whose target is the message string.
	 */
	public static void logSevere(String s) {
		android.util.Log.e("YoPrint", " [SEVERE] " + s);
		if (crashlyticsEnabled) Crashlytics.log("[SEVERE] " + s);
		if (bufferLogs) logBuffer.append(s).append("\n");
		if (throwOnSevere) throw new RuntimeException(s);
		Event e = new Event("severe");
		e.setTarget(s);
		AppLog.getEventBus().dispatch(e);
	}

	public static void logException(Exception e) {
		AppLog.logSevere(ObjectUtils.stackTraceToString(e));
	}

	public static void logExceptionWithMessage(String message, Exception e) {
		logSevere(message + "\n" + ObjectUtils.stackTraceToString(e));
	}

	public static void assertNow() {
		assertFailed(null);
	}

	/**
	 * With a null message, only the stack trace of a new Exception, which points at the caller, is
	 * logged as severe.
	 */
	public static void assertFailed(String s) {
		if (throwOnAssert) throw new RuntimeException(s);
		if (s != null) AppLog.logSevere(s);
		AppLog.logSevere(ObjectUtils.stackTraceToString(new Exception()));
	}

	public static void assertLabeled(String label) {
		recordNonFatal(label, null);
	}

	/**
	 * Reports an IllegalStateException carrying the label as a non-fatal issue, attaching s under
	 * the "text" key when it is given.
	 */
	public static void recordNonFatal(String label, String s) {
		if (crashlyticsEnabled) {
			initCrashlytics();
			if (s != null) Crashlytics.setString("text", s);
			Crashlytics.logException(new IllegalStateException(label));
		}
	}

	public static void recordException(Exception e) {
		if (crashlyticsEnabled) {
			initCrashlytics();
			Crashlytics.logException(e);
		}
	}

	public static EventDispatcher getEventBus() {
		if (eventBus==null) eventBus = new EventDispatcher();
		return eventBus;
	}

	public static String mapToString(Map<String,String> map) {
		StringBuilder stringBuilder = new StringBuilder();

		for (String key : map.keySet()) {
			stringBuilder.append(key).append(": ").append(map.get(key)).append("\n");
		}
		return stringBuilder.toString();
	}


	public static void analyticsAssertAction(String action) {
		logAnalyticsAssert(action, null);
	}

	/**
	 * Logs as severe, then sends an "mpassert" analytics event; needs an Engine instance, and
	 * label may be null.
	 */
	public static void logAnalyticsAssert(String action, String label) {
		AppLog.logSevere("analyticsAssert(), action=" + action + ", label..." + "\n" + label);
		Bundle bundle = new Bundle();
		bundle.putString("action", action);
		bundle.putString("label", label);
		Engine.getInstance().firebaseAnalytics.logEvent("mpassert", bundle);
	}

	/**
	 * glGetError returns and clears one error flag per call, so each call reports at most one
	 * pending error; it must run on a thread with a current GL context.
	 */
	public static void checkGlError (String op) {
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			logSevere(op + ", glError " + glErrorToString(error));
		}
	}

	public static String glErrorToString(int error) {
		String description = "" + error;
		String s = GLU.gluErrorString(error);
		if (s != null && !"".equals(s)) description+=" \"" + s + "\"";
		return description;
	}

	public static void logFormatted(String label, String format, Object... args) {
		// Locale.US keeps decimal points as dots whatever the device locale, unlike
		// logFormattedIfDebug, which uses the default locale.
		AppLog.logTagged(label, String.format(Locale.US, format, args));
	}

	public static void logFormattedIfDebug(String label, String format, Object... args) {
		if (BuildFlags.debugMode) logTagged(label, String.format(format, args));
	}

	public static void recordCrashlyticsLog(String s) {
		if (crashlyticsEnabled) {
			initCrashlytics();
			Crashlytics.log(s);
		}
	}

	public static String memoryInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("Memory...\n");
		sb.append("\tAvailable: " + Runtime.getRuntime().maxMemory() / (1 << 20) + "MB\n");
		sb.append("\tConsumed: " + Runtime.getRuntime().totalMemory() / (1 << 20) + "MB\n");
		// "Free" is how far the heap can still grow (max minus allocated), not the free space
		// inside the allocated heap; all values drop fractions of a megabyte.
		sb.append("\tFree: " + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) / (1 << 20) + "MB\n");
		sb.append("\tRuntime.getRuntime().freeMemory(): " + Runtime.getRuntime().freeMemory() / (1 << 20) + "MB");
		return sb.toString();
	}

	public static String getRecentLog() {
		return getRecentLogTail(10000);
	}

	/**
	 * When the buffer exceeds tail characters, keeps only the last tail characters behind a
	 * "[cut]" marker; e.g. length 15000 with tail 10000 gives start 5000 and characters 5000 to
	 * 15000.
	 */
	public static String getRecentLogTail(int tail) {
		String log = logBuffer.toString();
		if (log.length()> tail) {
			int start = Math.max(0, log.length() - tail);
			log = "[cut]" + log.substring(start, start + tail);
		}
		return log;
	}
}
