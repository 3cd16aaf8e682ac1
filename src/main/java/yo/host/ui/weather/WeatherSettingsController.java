/*
 * Holds the weather-source settings of one location, turns them into labels and saves changes.
 * setLocationId, or reloadSelected for the selected location, resolves the city id and looks up
 * its LocationInfo. Most other methods read or change that LocationInfo, so one of those two must
 * be called first. The selection handlers write a current or forecast provider id, or a station,
 * into it and apply it when asked. saveChanges applies on demand. The label methods show a
 * station's name with its bold id when a station is set, and a provider name otherwise.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import rs.lib.astro.SunMoonStateComputer;
import rs.lib.AppLog;
import rs.lib.locale.LocaleManager;
import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;

import yo.host.Host;
import yo.host.ui.location.properties.StationListActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;

import com.crashlytics.android.Crashlytics;

public class WeatherSettingsController {
	private LocationManager locationManager;
	private String locationId;
	/**
	 * openStationList throws while this is null.
	 */
	private String cityId;
	private LocationInfo locationInfo;
	private String selectedProviderId;

	public WeatherSettingsController() {
		locationManager = Host.getInstance().getModel().getLocationManager();
	}

	public void reloadSelected() {
		setLocationId(locationManager.getSelectedId());
	}

	public void setLocationId(String value) {
		this.locationId = value;
		// Settings are read and written on the city's LocationInfo, not on the raw location id.
		this.cityId = locationManager.resolveCityId(locationId);
		locationInfo = LocationInfoCollection.geti().get(cityId);
	}

	public LocationInfo getLocationInfo() {
		return locationInfo;
	}

	/**
	 * With station name "North Field" and clean id "AB1", the label is "Weather station: AB1 North
	 * Field" with "AB1" bold. The span moves with later inserts. With no station, the provider
	 * name is shown.
	 */
	public CharSequence getCurrentProviderLabel() {
		LocationInfo info = getLocationInfo();
		StationInfo station = info != null ? info.getStationInfo() : null;
		CharSequence result;
		if (station == null) {
			String currentProviderId = getCurrentProviderId("current");
			// A null id means the location follows the default, so the globally resolved provider
			// is named.
			if (currentProviderId == null) {
				currentProviderId = WeatherManager.geti().resolveProviderId("current");
			}
			result = WeatherManager.geti().getProviderName("current", currentProviderId);
		}
		else {
			SpannableStringBuilder b = new SpannableStringBuilder();
			result = b;
			b.append(station.getName());
			String cleanId = station.getCleanId();
			if (cleanId != null) {
				b.insert(0, cleanId + " ");
				b.setSpan(new StyleSpan(Typeface.BOLD), 0, cleanId.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			b.insert(0, LocaleManager.translate("Weather station") + ": ");
		}
		return result;

	}

	/**
	 * Same station text without the "Weather station" prefix; "Default" when no station is set.
	 */
	public CharSequence getStationLabel() {
		LocationInfo info = getLocationInfo();
		StationInfo station = info != null ? info.getStationInfo() : null;
		CharSequence result;
		if (station == null) {
			result = LocaleManager.translate("Default");
		}
		else {
			SpannableStringBuilder b = new SpannableStringBuilder();
			result = b;
			b.append(station.getName());
			String cleanId = station.getCleanId();
			if (cleanId != null) {
				b.insert(0, cleanId + " ");
				b.setSpan(new StyleSpan(Typeface.BOLD), 0, cleanId.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return result;
	}

	public CharSequence getForecastProviderLabel() {
		String forecastProviderId = getCurrentProviderId("forecast");
		if (forecastProviderId == null) {
			forecastProviderId = WeatherManager.geti().resolveProviderId("forecast");
		}
		return WeatherManager.geti().getProviderName("forecast", forecastProviderId);
	}

	public String getDefaultProviderId(String part) {
		return locationManager.resolveDefaultProviderId(locationId, part);
	}

	/**
	 * Changes the global provider for this part, not the location's own setting.
	 */
	public void onGlobalProviderSelected(String providerId, String part) {
		AppLog.logFormatted("WeatherSettingsController", "onGlobalProviderSelected: %s, requestId=%s", providerId, part);
		WeatherManager.geti().setProviderId(part, providerId);
		this.selectedProviderId = providerId;
	}

	public String getCurrentProviderId(String part) {
		String providerId = getLocationInfo().getProviderId(part);
		return providerId;
	}

	/**
	 * An empty id is reported as non-fatal and turned into null, which clears the location's
	 * forecast setting. When showProgress is false, the change stays on LocationInfo until
	 * saveChanges.
	 */
	public void onForecastProviderSelected(String providerId, boolean showProgress) {
		AppLog.logFormatted("WeatherSettingsController", "onForecastProviderSelected: %s, apply=%b", providerId, showProgress);
		this.selectedProviderId = providerId;
		if ("".equals(providerId)) {
			AppLog.recordNonFatal("WeatherSettingsController.onForecastProviderSelected(), providerId is empty string", "stack...\n" + ObjectUtils.currentStackTrace());
			providerId = null;
		}
		LocationInfo info = getLocationInfo();
		info.setProviderId("forecast", providerId);
		if (showProgress) info.apply();

		if (showProgress) {
			locationManager.invalidate();
			locationManager.apply();
		}
	}

	/**
	 * A chosen provider replaces any station, so the station is cleared both here and in
	 * LocationInfo.
	 */
	public void onCurrentProviderSelected(String providerId, boolean showProgress) {
		AppLog.logFormatted("WeatherSettingsController", "onCurrentProviderSelected: %s, apply=%b", providerId, showProgress);
		this.selectedProviderId = providerId;
		station = null;
		LocationInfo info = getLocationInfo();
		info.setProviderId("current", providerId);
		info.setStationInfo(null);
		if (showProgress) info.apply();
		if (showProgress) {
			locationManager.invalidate();
			locationManager.apply();
		}
	}

	/**
	 * LocationInfo is applied before the location manager is invalidated and applied.
	 */
	public void saveChanges() {
		getLocationInfo().apply();
		locationManager.invalidate();
		locationManager.apply();
	}
	public void openStationList(Activity easyActivity, int requestCode) {
		if (this.cityId == null) throw new RuntimeException("locationId missing");

		Intent intent = new Intent();
		double latitude;
		double longitude;
		// Home with geolocation enabled uses the geolocated coordinates; other locations use their
		// stored earth position.
		if (locationManager.isGeoLocationEnabled() && ObjectUtils.equal(locationId, Location.ID_HOME)) {
			GeoLocationInfo info = locationManager.getGeoLocationInfo();
			latitude = info.getLatitude();
			longitude = info.getLongitude();
		}
		else {
			latitude = locationInfo.getEarthPosition().getLatitude();
			longitude = locationInfo.getEarthPosition().getLongitude();
		}
		intent.putExtra("extraServerScriptUrl", YoServer.geti().getServerScriptUrl());
		intent.putExtra("extraLatitudeId", latitude);
		intent.putExtra("extraLongitudeId", longitude);
		intent.putExtra("extraLocationId", cityId);
		// Night is judged at the stored location even when geolocated coordinates are sent.
		intent.putExtra("extraIsNight", isNight(TimeUtils.getNow(), locationInfo));
		intent.setClass(easyActivity, StationListActivity.class);
		easyActivity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Night means the sun's elevation is below zero.
	 */
	public boolean isNight(long time, LocationInfo info) {
		SunMoonStateComputer calculator = getSunCalculator();
		calculator.setTime(time);
		boolean isNight = calculator.getSunPosition(info.getEarthPosition()).elevation < 0;
		return isNight;
	}

	public SunMoonStateComputer getSunCalculator() {
		if (sunCalculator == null) {
			sunCalculator = new SunMoonStateComputer();
		}
		return sunCalculator;
	}

	/**
	 * When apply is true, only the LocationInfo is applied; the location manager is not
	 * invalidated here.
	 */
	public void onStationSelected(String providerId, StationInfo st, boolean apply) {
		AppLog.logFormatted("WeatherSettingsController", "onStationSelected: providerId=%s, st=%s, apply=%b", providerId, st, apply);
		locationInfo.setProviderId("current", providerId);
		locationInfo.setStationInfo(st);
		this.selectedProviderId = providerId;
		this.station = st;
		if (apply) locationInfo.apply();
	}

	private StationInfo station;

	/**
	 * Gives "Default" when both ids are null, otherwise "current / forecast", using "Default" for
	 * a missing side. For example, a null current id and a set forecast id give "Default /
	 * <forecast name>". If a name cannot be found, it reports the problem and returns "".
	 */
	public CharSequence getSummary() {
		LocationInfo info = getLocationInfo();

		SpannableStringBuilder builder = new SpannableStringBuilder();
		String currentProviderId = info.getProviderId("current");
		String forecastProviderId = info.getProviderId("forecast");
		if (currentProviderId == null && forecastProviderId == null) {
			builder.append(LocaleManager.translate("Default"));
		}
		else {
			StationInfo station = info.getStationInfo();
			// A station is shown only when a current provider id is also set.
			if (currentProviderId != null && info.getStationInfo() != null) {
				builder.append(station.getName());
				String id = station.getCleanId();
				if (id != null) {
					builder.insert(0, id + " ");
					builder.setSpan(new StyleSpan(Typeface.BOLD), 0, id.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				builder.insert(0, LocaleManager.translate("Weather station") + ": ");
			}
			else {
				String providerName = getProviderName2(currentProviderId);
				if (providerName == null) {
					Crashlytics.setString("currentProviderId", currentProviderId);
					Crashlytics.logException(new IllegalStateException("providerName is null"));
					return "";
				}
				builder.append(providerName);
			}
			builder.append(" / ");
			String forecastProviderName = getProviderName2(forecastProviderId);
			if (forecastProviderName == null) {
				Crashlytics.setString("forecastProviderId", forecastProviderId);
				Crashlytics.logException(new IllegalStateException("providerName is null"));
				return "";
			}
			builder.append(forecastProviderName);
		}
		// toString() yields a plain string, so the bold span does not reach the caller.
		return builder.toString();
	}

	/**
	 * A null id stands for "Default".
	 */
	private String getProviderName2(String providerId) {
		return providerId == null ? LocaleManager.translate("Default") : WeatherManager.getProviderName(providerId);
	}

	private SunMoonStateComputer sunCalculator;

	/**
	 * Clearing "current" also drops the station; nothing is applied here.
	 */
	public void clearProvider(String part) {
		getLocationInfo().setProviderId(part, null);
		if ("current".equals(part)) getLocationInfo().setStationInfo(null);
	}
}
