/*
 * Reports how the app was opened and how it is configured to Firebase Analytics. trackIncomingLink
 * reads the referrer extras of an intent, sorts web and Google app sources, and logs an external
 * visit event. trackSettings reads the location manager, the home landscape, the sound volume and
 * the stored alarm options, logs a series of events, and sets the landscape user property. Apart
 * from the fragment reference the tracker keeps no state, and init and dispose do nothing.
 */
package yo.activity;

import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.appindexing.AndroidAppUri;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.Engine;
import rs.lib.json.JsonUtil;
import rs.lib.util.ObjectUtils;

import yo.host.Host;
import yo.host.settings.GmtCorrectionStore;
import yo.host.settings.sound.SoundSettings;
import yo.lib.gl.landscapes.NativeLandscapeIds;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.repository.Options;

public class AnalyticsTracker {
	private final MainFragment activity;

	public AnalyticsTracker(MainFragment activity) {
		this.activity = activity;
	}

	public void init() {
	}

	/** The tracker holds nothing between calls, so there is nothing to release. */
	public void dispose() {
	}

	/**
	 * An event is logged only for an http or https referrer (source "web") and for an android-app
	 * referrer from the Google search app (source "Google app"); other schemes, other packages and
	 * a missing referrer log nothing.
	 */
	public void trackIncomingLink(Intent intent) {
		Uri uri = extractReferrer(intent);
		if (uri != null) {
			// getScheme can be null for a parsed referrer name, so it is compared null-safely.
			if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
				Bundle args = new Bundle();
				args.putString("source", "web");
				Engine.getInstance().firebaseAnalytics.logEvent("external_link_visit", args);
			} else if ("android-app".equals(uri.getScheme())) {
				String packageName = AndroidAppUri.newAndroidAppUri(uri).getPackageName();
				if ("com.google.android.googlequicksearchbox".equals(packageName)) {
					Bundle args = new Bundle();
					args.putString("source", "Google app");
					Engine.getInstance().firebaseAnalytics.logEvent("external_link_visit", args);
					return;
				} else if ("com.google.appcrawler".equals(packageName)) {
				}
			}
		}
	}

	/**
	 * The parcelable referrer Uri wins; without it the referrer name string is parsed. Null comes
	 * back when neither extra is present, and a ParseException also leaves the result null.
	 */
	private Uri extractReferrer(Intent intent) {
		Uri uri;
		Uri referrer = (Uri) intent.getParcelableExtra("android.intent.extra.REFERRER");
		if (referrer != null) {
			uri = referrer;
		} else {
			String referrerName = intent.getStringExtra("android.intent.extra.REFERRER_NAME");
			if (referrerName != null) {
				uri = null;
				try {
					uri = Uri.parse(referrerName);
				} catch (ParseException e) {
				}
			} else {
				return null;
			}
		}
		return uri;
	}

	/**
	 * The geo-location, sound and alarm events are always logged. The provider, station and
	 * landscape-selection events depend on the home location having info, and the landscape events
	 * depend on a home landscape id.
	 */
	public void trackSettings() {
		String landscapeId;
		boolean alarmSettings = false;
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		boolean isGeoLocationEnabled = locationManager.isGeoLocationEnabled();
		Bundle geo_location_bundle = new Bundle();
		geo_location_bundle.putString("value", Boolean.toString(isGeoLocationEnabled));
		Engine.getInstance().firebaseAnalytics.logEvent("geo_location", geo_location_bundle);
		String homeId = locationManager.resolveHomeId();
		// Provider ids are looked up for the "current" and "forecast" kinds of the home location,
		// and the station event follows only when that location has station info.
		if (LocationInfoCollection.geti().get(homeId) != null) {
			String providerId = locationManager.findProviderId(homeId, "current");
			Bundle provider_bundle = new Bundle();
			provider_bundle.putString("providerId", providerId);
			Engine.getInstance().firebaseAnalytics.logEvent("current_provider", provider_bundle);
			String forecastProviderId = locationManager.findProviderId(homeId, "forecast");
			Bundle provider_bundle2 = new Bundle();
			provider_bundle2.putString("providerId", forecastProviderId);
			Engine.getInstance().firebaseAnalytics.logEvent("forecast_provider", provider_bundle2);
			if (LocationInfoCollection.geti().get(homeId).getStationInfo() != null) {
				Engine.getInstance().firebaseAnalytics.logEvent("weather_station_selected", null);
			}
			Bundle was_landscape_selected_bundle = new Bundle();
			was_landscape_selected_bundle.putString("value", Boolean.toString(GmtCorrectionStore.wasLandscapeSelected()));
			Engine.getInstance().firebaseAnalytics.logEvent("was_landscape_selected", was_landscape_selected_bundle);
		}
		// A native landscape id is reported as it is. Any other non-empty id is marked custom and
		// reported as "picture_repkasoft" when it contains the own-server host and as "picture"
		// otherwise. The empty string passes through unchanged.
		String homeLandscapeId = Host.getInstance().getModel().getLandscapeId(Location.ID_HOME);
		if (homeLandscapeId != null) {
			boolean isOwnServerLandscape = homeLandscapeId.indexOf("landscape.weather.example") != -1;
			boolean isCustomLandscape = false;
			if (Arrays.asList(NativeLandscapeIds.IDS).indexOf(homeLandscapeId) != -1) {
				landscapeId = homeLandscapeId;
			} else if (!ObjectUtils.equal(homeLandscapeId, "")) {
				if (isOwnServerLandscape) {
					landscapeId = "picture_repkasoft";
				} else {
					landscapeId = "picture";
				}
				isCustomLandscape = true;
			} else {
				landscapeId = homeLandscapeId;
			}
			// The landscape event needs more than 30 launches, so a count of exactly 30 logs
			// nothing. The server-landscape event also carries the raw home id and the raw
			// landscape id, while the user property is set whatever the launch count.
			if (GmtCorrectionStore.getLaunchCount() > 30) {
				Bundle landscape_bundle = new Bundle();
				landscape_bundle.putString("id", landscapeId);
				Engine.getInstance().firebaseAnalytics.logEvent("landscapes_30_launches", landscape_bundle);
				if (isCustomLandscape && isOwnServerLandscape) {
					Bundle landscape_bundle2 = new Bundle();
					landscape_bundle2.putString("locationId", homeId);
					landscape_bundle2.putString("landscapeId", homeLandscapeId);
					Engine.getInstance().firebaseAnalytics.logEvent("repkasoft_landscapes_30_launches", landscape_bundle2);
				}
			}
			Engine.getInstance().firebaseAnalytics.setUserProperty("landscape", landscapeId);
		}
		// Any volume above zero counts as sound on.
		boolean soundOn = SoundSettings.getVolume() > 0.0f;
		Bundle sound_bundle = new Bundle();
		sound_bundle.putString("on", Boolean.toString(soundOn));
		Engine.getInstance().firebaseAnalytics.logEvent("sound_on", sound_bundle);
		// The alarm flag turns true when any entry under alarmClock/alarms has enabled equal to 1.
		// A missing object or an object without names leaves it false.
		JSONObject alarms = JsonUtil.getObject(Options.getRead().getJson(), "alarmClock/alarms");
		if (alarms != null && alarms.names() != null) {
			JSONArray names = alarms.names();
			int n = names.length();
			for (int i = 0; i < n; i++) {
				if (JsonUtil.getInt(JsonUtil.getObject(alarms, (String) JsonUtil.getItem(names, i)), "enabled") == 1) {
					alarmSettings = true;
				}
			}
		}
		Bundle alarm_bundle = new Bundle();
		alarm_bundle.putString("enabled", Boolean.toString(alarmSettings));
		Engine.getInstance().firebaseAnalytics.logEvent("alarm_clock_enabled", alarm_bundle);
	}
}
