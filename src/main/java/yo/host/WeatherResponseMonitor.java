/*
 * Listens for finished weather load tasks once register is called and reacts to successful
 * downloads. A current-weather response updates the clock correction, checks location digests and
 * selects the first-home provider; a forecast response only selects the provider. Every successful
 * download may also pass home weather to the wear sender. Failed or cancelled tasks, and tasks
 * with no download task, are ignored. The steps share state only through global objects such as
 * WeatherManager, LocationInfoCollection and the Host model.
 */
package yo.host;

import android.content.pm.PackageManager;

import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

import rs.lib.Engine;
import rs.lib.AppLog;
import rs.lib.android.util.DeviceInfo;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.TaskEvent;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;
import rs.lib.time.TimeUtils2;
import rs.lib.util.ObjectUtils;

import yo.host.settings.GmtCorrectionStore;
import yo.host.wear.WearWeatherSender;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.repository.Options;
import yo.lib.model.weather.FirstHomeWeatherProviders;
import yo.lib.model.weather.WeatherDownloadTask;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;

public class WeatherResponseMonitor {
    /**
     * Request ids other than "current" and "forecast" skip both handlers but still reach
     * notifyHomeWeather.
     */
    private Listener<Event> weatherTaskListener = (e) -> {
        WeatherLoadTask weatherLoadTask = (WeatherLoadTask) ((TaskEvent) e).getTypedTarget();
        WeatherRequest request = weatherLoadTask.getRequest();
        if (weatherLoadTask.getError() != null || weatherLoadTask.isCancelled()) {
            return;
        }
        WeatherDownloadTask downloadTask = weatherLoadTask.getDownloadTask();
        if (downloadTask == null) {
            return;
        }
        if ("current".equals(request.getRequestId())) {
            handleCurrentWeather(downloadTask);
        }
        if ("forecast".equals(request.getRequestId())) {
            handleForecastWeather(downloadTask);
        }
        notifyHomeWeather(downloadTask);
    };

    /**
     * Nothing is observed until this adds the listener to WeatherManager.
     */
    public void register() {
        WeatherManager.geti().onWeatherTaskFinish.add(this.weatherTaskListener);
    }

    private void handleCurrentWeather(WeatherDownloadTask downloadTask) {
        updateGmtCorrection(downloadTask);
        checkLocationDigest(downloadTask);
        selectGlobalProvider("current", downloadTask);
    }

    private void handleForecastWeather(WeatherDownloadTask downloadTask) {
        selectGlobalProvider("forecast", downloadTask);
    }

    /**
     * Selects the global weather provider from the server info of the first home location.
     */
    private void selectGlobalProvider(String weatherRequestId, WeatherDownloadTask downloadTask) {
        AppLog.log("WeatherResponseMonitor.selectGlobalProviderFromFirstHomeLocation(), requestId=" + weatherRequestId);
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        // Provider selection continues only when a fixed home exists, the response is for the
        // resolved home, and that home matches the id held by FirstHomeWeatherProviders; any
        // mismatch leaves providers unchanged.
        boolean homeDefined = manager.getFixedHomeId() != null;
        AppLog.log("homeDefined=" + homeDefined);
        if (!homeDefined) {
            AppLog.log("Skipped because home is not defined yet");
            return;
        }
        String homeId = manager.resolveHomeId();
        // This one hard-coded home id is reported to Crashlytics as unexpected and skipped.
        if ("2640729".equals(homeId)) {
            Crashlytics.logException(new IllegalStateException("Oxford unexpected"));
            return;
        }
        String requestLocationId = downloadTask.getRequest().getLocationId();
        AppLog.log("homeId=" + homeId + ", requestLocationId=" + requestLocationId);
        boolean homeRequest = ObjectUtils.equal(requestLocationId, homeId);
        if (!homeRequest) {
            return;
        }
        FirstHomeWeatherProviders fhwp = WeatherManager.geti().getFirstHomeWeatherProviders();
        // FirstHomeWeatherProviders is created from the current home on first use; if creation
        // yields null, nothing is recorded.
        if (fhwp == null) {
            fhwp = WeatherManager.geti().createFirstHomeWeatherProviders(homeId);
        }
        if (fhwp == null) {
            return;
        }
        String firstHomeId = fhwp.getFirstHomeId();
        if (!ObjectUtils.equal(homeId, firstHomeId)) {
            AppLog.log("firstHomeId mismatch, skipped, homeId=" + homeId + ", firstHomeId=" + firstHomeId);
            return;
        }
        LocationInfoCollection collection = LocationInfoCollection.geti();
        LocationInfo info = collection.get(homeId);
        if (info == null) {
            return;
        }
        String serverProviderId = info.getServerInfo().getProviderId(weatherRequestId);
        String defaultProviderId = WeatherManager.geti().getDefaultProviderId(weatherRequestId);

        AppLog.log("defaultProviderId=" + defaultProviderId);
        // A server provider equal to the default is stored as null, so the first-home entry
        // records only a difference from the default. For example, server "a" with default "a"
        // stores null, while server "b" stores "b". apply then commits the change.
        if (ObjectUtils.equal(defaultProviderId, serverProviderId)) {
            AppLog.log("serverProviderId is the default one, serverProviderId reset to null");
            serverProviderId = null;
        }
        AppLog.log("firstHomeProvider of request=" + weatherRequestId + " set to " + serverProviderId);
        fhwp.setProvider(weatherRequestId, serverProviderId);
        WeatherManager.geti().apply();
    }

    private void updateGmtCorrection(WeatherDownloadTask downloadTask) {
        JSONObject json = downloadTask.getJson();
        // The clock is refreshed even when the response has no JSON.
        Engine.getInstance().clock.refresh();
        if (json == null) {
            return;
        }
        long localGmt = System.currentTimeMillis();
        String serverTimeFormatted = JsonUtil.getString(json, "serverTime");
        long serverGmt = TimeUtils.parseDateTime(serverTimeFormatted);
        // A server time that cannot be parsed is reported with the full JSON, and no correction is
        // applied.
        if (TimeUtils.isZero(serverGmt)) {
            Crashlytics.setString("json", JsonUtil.toText(json));
            Crashlytics.logException(new IllegalStateException("serverTime is NaN"));
            return;
        }
        AppLog.log("Host, updateLocalGmtCorrection(), serverGmt=" + TimeUtils.toDisplayString(serverGmt)
                + ", localGmt=" + TimeUtils.toDisplayString(localGmt));

        // Both times are floored to whole minutes before subtracting, so delta is the server time
        // minus the local time in minutes.
        int delta = (int) ((long) Math.floor((float) serverGmt / 60000) - (long) Math.floor((float) localGmt / 60000));

        // Rounds to the nearest 30 minutes: a delta of 14 gives 0, 16 gives 30, and -47 gives -60,
        // because Math.round(-1.566) is -2.
        int gmtCorrection = Math.round((float) delta / 30) * 30; // round to 30 minutes
        // A correction is applied only when it differs from the current offset; it is then saved
        // through GmtCorrectionStore and written with Options.getWrite().apply(). A correction of
        // 0 clears an earlier offset.
        if (TimeUtils2.getOffset() != gmtCorrection) {
            AppLog.logSevere("Significant GMT difference between this computer and Skyline server.\n"
                    + "delta: " + gmtCorrection + " min, gmt correction: " + gmtCorrection + " min"
                    + "\nserverGmt=" + serverGmt
                    + "\nlocalGmt=" + localGmt
            );
            TimeUtils2.setOffset(gmtCorrection);
            GmtCorrectionStore.save(TimeUtils2.getOffset());
            Options.getWrite().apply();
        }
    }

    private void checkLocationDigest(WeatherDownloadTask downloadTask) {
        JSONObject serverJson = downloadTask.getJson();
        WeatherRequest request = downloadTask.getRequest();
        String requestId = request.getLocationId();
        LocationInfo resolvedInfo = LocationInfoCollection.geti().get(requestId);
        // If no location info is stored for the request, this is reported and a download is
        // started; digest checks wait for a later response.
        if (resolvedInfo == null) {
            Crashlytics.setString("id", request.getLocationId());
            Crashlytics.setString("resolvedId", requestId);
            Crashlytics.logException(new IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"));
            Host.getInstance().downloadLocationInfo(requestId, "checkDigestChange");
            return;
        }

        ServerLocationInfo serverInfo = resolvedInfo.getServerInfo();
        if (serverInfo == null) throw new IllegalStateException("serverInfo is null");

        // The response holds the digest under location/digest in its value field; verifyDigest
        // ignores a null or empty digest.
        String digestValue = JsonUtil.getString(JsonUtil.getObject(serverJson, "location/digest"), "value");
        verifyDigest(requestId, digestValue);
        // For a district, the parent city's digest is checked as well. If the response lacks a
        // city digest, the city info is downloaded and the app version is added to the report.
        if (serverInfo.isDistrict()) {
            String cityId = serverInfo.getCityId();
            if (cityId == null) throw new IllegalStateException("cityId missing");

            String cityDigest = JsonUtil.getString(JsonUtil.getObject(serverJson, "location/cityDigest"), "value");
            if (cityDigest != null) {
                verifyDigest(cityId, cityDigest);
            } else {
                String versionName = "?";
                try {
                    versionName = Host.getInstance().getContext().getPackageManager().getPackageInfo(Host.getInstance().getContext().getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    AppLog.logException(e);
                }
                Crashlytics.setString("cityId", cityId);
                Crashlytics.setString("resolvedId", requestId);
                Crashlytics.setString("version", versionName);
                Crashlytics.logException(new IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"));
                Host.getInstance().downloadLocationInfo(cityId, "checkDigestChange");
            }
        }
    }

    /**
     * Expects id to be present in LocationInfoCollection. When the stored digest differs from the
     * one in the response, a forced LocationInfoDownloadTask starts at once, and on devices with
     * job support a job download is also requested.
     */
    private void verifyDigest(String id, String digest) {
        if (digest == null) return;
        if ("".equals(digest)) return;
        LocationInfo locationInfo = LocationInfoCollection.geti().get(id);
        ServerLocationInfo serverInfo = locationInfo.getServerInfo();
        boolean digestMismatch = !ObjectUtils.equal(serverInfo.getDigest(), digest);
        if (digestMismatch) {
            AppLog.log("Location digest mismatch digest=" + digest + ", serverInfo.digest=" + serverInfo.getDigest());
            if (DeviceInfo.jobsSupported) {
                Host.getInstance().getJobManager().downloadLocationInfo2(id, "newDigestReceivedWithWeather");
            }
            ServerLocationInfoRequest request = new ServerLocationInfoRequest(id);
            request.setForceUpdate(true);
            request.clientItem = "newDigestReceivedWithWeather";
            LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, Host.getInstance().getModel().getLocationManager());
            task.setName("Host.handleCurrentWeatherLoaded()");
            task.start();
        }
    }

    /**
     * Only responses for the resolved home location are forwarded, with their request id, and only
     * when Host.getState() returns a sender.
     */
    private void notifyHomeWeather(WeatherDownloadTask downloadTask) {
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        String homeId = locationManager.resolveHomeId();
        WeatherRequest request = downloadTask.getRequest();
        if (ObjectUtils.equal(homeId, request.getLocationId())) {
            WearWeatherSender wearWeatherSender = Host.getInstance().getState();
            if (wearWeatherSender != null) {
                wearWeatherSender.putWeather2(homeId, request.getRequestId());
            }
        }
    }
}
