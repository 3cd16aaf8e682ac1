/*
 * Builds a one-line diagnostic summary and sends it as the subject of an email through a chooser
 * launched from the host fragment. The summary holds the app version and edition, device, current
 * location, weather provider tokens, server name, landscape and optional coordinates. sendReport
 * pairs it with a short localized prompt as the body. sendDetailedReport adds display metrics, the
 * tail of the buffered log, the location collection dump and the options JSON. Both read global
 * singletons, so the model, location and options must already be loaded, and both show a toast
 * when no email client can take the intent.
 */
package yo.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.android.util.DeviceInfo;
import rs.lib.core.DisplayDensity;
import rs.lib.download.OfflineState;
import rs.lib.json.JsonUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;

import app.AppController;
import yo.host.Host;
import yo.host.settings.ForecastFeatures;
import yo.host.settings.GmtCorrectionStore;
import yo.host.startup.AppConfig;
import yo.host.startup.LicenseManager;
import yo.host.startup.BuildInfo;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.repository.Options;
import yo.lib.model.server.YoServer;

public class ReportSender {

	private final MainFragment host;

	public ReportSender(MainFragment host) {
		this.host = host;
	}

	/**
	 * Tokens are appended to one space-separated string in a fixed order, so support can read the
	 * same position for the same fact; optional tokens are simply absent when their condition
	 * fails.
	 */
	private String buildReportText(String header) {
		// Stays "?" when the package lookup throws, so the report still goes out with an unknown
		// version.
		String versionName = "?";
		try {
			versionName = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AppLog.logException(e);
		}
		Location location = getAppInstance().getModel().getLocation();
		String locationId = location.getId();

		String resolvedId = location.getResolvedId();
		final LocationInfoCollection locationInfoCollection = LocationInfoCollection.geti();
		// Expects an entry for the resolved id; a missing entry would make the next line throw.
		LocationInfo info = locationInfoCollection.get(resolvedId);

		String locationTitle = info.formatTitleWithSubtitle();

		LicenseManager licenseManager = Host.getInstance().getModel().getLicenseManager();
		Host.getInstance().getModel();
		// Edition code: "f" for the free edition, "u" otherwise, with "s" added for an unlocked
		// store build, so a paid unlocked store build yields "us" right after the version name.
		String edition = AppConfig.isFreeEdition() ? "f" : "u";
		if (licenseManager.isStoreBuild() && licenseManager.isUnlocked()) {
			edition += "s";
		}


		// Prefix, version plus edition, manufacturer and model joined by a comma, "A" plus the
		// Android release, then the resolved id and the location title.
		String text = LocaleManager.translate("YoWindow Report") + " " + versionName + edition + " " + android.os.Build.MANUFACTURER + "," + android.os.Build.MODEL + " A" + android.os.Build.VERSION.RELEASE + " " + resolvedId + " " + locationTitle;
		if (info.isAutoDetected()) {
			text += " auto";
		}
		if (OfflineState.isOffline()) {
			text += " ilocked";
		}
		String providerDetails = "";
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        String current = locationManager.findProviderId(locationId, "current");
        String forecast = locationManager.findProviderId(locationId, "forecast");
        // A provider token is produced only when the forecast provider is that one id and the
        // current provider is one of two listed ids; the token is then " " plus the current id,
        // otherwise it stays empty.
        if ("foreca".equals(forecast)) {
            providerDetails = "foreca".equals(current)
                    ? " foreca" : "foreca-nowcasting".equals(current)
                    ? " foreca-nowcasting" : providerDetails;
        }
        if (providerDetails == null) {
            if (current != null) providerDetails += " current=" + current;
            if (forecast != null) text += " forecast=" + forecast;
        }
        if (providerDetails != null) text += providerDetails;

        // The station id is appended only when the location info has a station.
        if (info.getStationInfo() != null)
            text += " station=" + info.getStationInfo().getId();

        text += " " + YoServer.geti().getServerName();

		if (DeviceInfo.hasSdCard(this.getActivity())) {
			text += " SD";
		}

        // " !t" is appended unless forecast features and their beta are both enabled.
        if (!(ForecastFeatures.isEnabled() && ForecastFeatures.isBetaEnabled())) {
            text += " !t";
        }

        text += " n=" + GmtCorrectionStore.getCount();


		// Nothing is added for a null landscape id or the default village id; a landscape without
		// info or manifest is reported as "picture landscape".
		String landscapeId = Host.getInstance().getModel().resolveLandscapeId(locationId);
		if (landscapeId != null && !ObjectUtils.equal(landscapeId, "com.yowindow.village")) {
			LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
			String landscapeTitle = landscapeInfo != null && landscapeInfo.getManifest() != null ? landscapeInfo.getManifest().getName() : "picture landscape";
			text += " " + landscapeTitle;
		}

		if (locationManager.isGeoLocationEnabled()) {
			GeoLocationInfo geoLocationInfo = locationManager.getGeoLocationInfo();
			// Locale.US keeps a dot as the decimal separator on every device, e.g. latitude
			// 55.75583 becomes "55.7558".
			text += " " + String.format(Locale.US, "%.4f", geoLocationInfo.getLatitude()) + "," + String.format(Locale.US, "%.4f", geoLocationInfo.getLongitude());
		}

		return text;
	}

	/**
	 * Subject comes from buildReportText; the body asks the user to describe the problem.
	 */
	public void sendReport() {
		String header = "YoWindow Report";
		String text = buildReportText(header);

		String defaultBody = LocaleManager.translate("YoWindow Weather") + "\n"
				+ LocaleManager.translate("What exactly went wrong?")
				+ " " + LocaleManager.translate("We need a maximum of details.") + "\n";

		String locale = LocaleManager.normalizeLocale(LocaleManager.getLocale());
		// Users on any locale other than en or ru get an extra line naming the languages support
		// reads.
		if (!ObjectUtils.equal(locale, "en") && !ObjectUtils.equal(locale, "ru")) {
			defaultBody += "We speak English and Russian.\n";
		}
		defaultBody += "\n";

		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setType("message/rfc822");
		// A mailto: data URI with ACTION_SENDTO limits the chooser to apps that handle email.
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });
		intent.putExtra(Intent.EXTRA_SUBJECT, text);
		intent.putExtra(Intent.EXTRA_TEXT, defaultBody);
		try {
			// If no activity can take the chooser, ActivityNotFoundException is caught and a short
			// toast replaces the email screen.
			this.host.startActivity(Intent.createChooser(intent, LocaleManager.translate("Send mail") + "..."));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(this.getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The subject is the same summary line; the body carries the bulky diagnostics and goes to a
	 * separate address.
	 */
	public void sendDetailedReport() {
		Location location = getAppInstance().getModel().getLocation();
		String id = location.getResolvedId();
		LocationInfo info = LocationInfoCollection.geti().get(id);
		String text = "";
		String header = "Android detailed report";

		String subject = buildReportText(header);

		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		long gmtOffset = -(long)(calendar.get(Calendar.DST_OFFSET) / 60000f);

		TimeFormat format = Engine.getInstance().getTimeFormat();
		long gmtTime =  TimeUtils.getNow();
		TimeUtils.gmtToLocal(gmtTime, info.getTimeZone());
		format.formatHour(gmtTime);
		String minute = "" + ((int)Math.floor(gmtTime / 60000) % 60);

		Activity activity = this.getActivity();
		// Masking keeps only the screen size bucket constant from the configuration's screenLayout
		// bits.
		int screenLayoutSize = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		text += "\nstore=" + BuildInfo.store.name()
				+"\nserverUrl=" + YoServer.geti().getServerUrl()

				+ "\n\n"
				+ "density=" + DisplayConfig.density + ", "
				+ "screenLayoutSize=" + screenLayoutSize + ", "
				+ "dpi=" + DisplayConfig.dpi + ", "
				+ "dpiId=" + DisplayDensity.instance.getBucketNames()[DisplayConfig.uiDpiId] + ", "
				+ "screen: " + DisplayConfig.getWidth() + "x" + DisplayConfig.getHeight()

				+ "\n\n\n";


		if (AppLog.bufferLogs) {
			String log = AppLog.logBuffer.toString();
			// Only the last 100000 characters are kept, marked with "[cut]": a 150000-character
			// log gives offset 50000 and keeps characters 50000 to 149999.
			if (log.length() > 100000) {
				int offset = Math.max(0, log.length() - 100000);
				log = "[cut]" + log.substring(offset, offset + 100000);
			}
			text += "\nlog...\n" + log;
		}

		final LocationInfoCollection locationInfoCollection = LocationInfoCollection.geti();

		String detailedInfo = locationInfoCollection.toString();
		text += "Locations...\n" + detailedInfo;
		// The options JSON follows the location dump with no separator line.
		String optionsJson = JsonUtil.toPrettyText(Options.getRead().getJson());
		text += optionsJson;

		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setType("message/rfc822");
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "android@vendor.example" });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		try {
			this.host.startActivity(Intent.createChooser(intent, "Send mail..."));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(this.getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Both helpers reach through the host fragment, so they return what the host holds when the
	 * report is built.
	 */
	private Activity getActivity() {
		return this.host.getActivity();
	}

    private AppController getAppInstance() {
        return this.host.getAppViewController();
    }
}
