/*
 * Publishes cached weather for one location to paired wearables through the Wearable Data Layer.
 * putWeather2() accepts only "current" or "forecast" and reads the matching cache record. It
 * builds a JSON document with homeId, downloadTime, the weather and httpHeaders.maxAge.
 * sendDataItem() puts that document at "/home/weather/<requestId>" as an urgent data item and logs
 * the outcome. Nothing is sent when no loaded record exists or when serialization fails.
 */
package yo.host.wear;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.json.JsonUtil;

import yo.host.Host;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;

public class WearWeatherSender {
    /**
     * Keyed by requestId, it keeps the homeId most recently sent for each request type. It is
     * written only after a payload is built.
     */
    private HashMap<String, String> lastHomeIds = new HashMap<>();

    public void putWeather2(String homeId, String requestId) {
        // Any other requestId is stored as a crash-report key and then rejected with
        // IllegalArgumentException.
        if (!"current".equals(requestId) && !"forecast".equals(requestId)) {
            com.crashlytics.android.Crashlytics.setString("requestId", requestId);
            throw new IllegalArgumentException("Unexpected requestId");
        }
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        WeatherCache cache = WeatherManager.geti().getCache();
        String jsonText = null;
        WeatherRequest request = lm.createWeatherRequest(homeId, requestId);
        AppLog.log("putWeather(), homeId=" + homeId + ", providerId=" + request.getProviderId());
        WeatherCacheRecord record = cache.getRecord(request, false);
        // A missing record, or one whose weather isn't loaded, leaves jsonText null and skips the
        // send.
        if (record != null && record.isWeatherLoaded()) {
            JSONObject json = new JSONObject();
            JsonUtil.putString(json, "homeId", homeId);
            JsonUtil.putLong(json, "downloadTime", record.getDownloadTimeAsDate());
            record.writeWeatherJson(JsonUtil.getObject(json, "weather", true));
            JSONObject headers = JsonUtil.getObject(json, "httpHeaders", true);
            JsonUtil.putLong(headers, "maxAge", (long) record.getExpireAgeSec());
            try {
                // Pretty-printed with an indent of 2. On JSONException the error is logged and
                // jsonText stays null.
                jsonText = json.toString(2);
            } catch (JSONException e) {
                com.crashlytics.android.Crashlytics.logException(e);
            }
        }

        if (jsonText == null) {
            AppLog.log("putWeather(), jsonText is null, skipped");
            return;
        }
        lastHomeIds.put(requestId, homeId);

        AppLog.log("putWeather(), jsonText.length=" + jsonText.length());
        // Each requestId gets its own path, so current and forecast weather are separate data
        // items. A new put replaces the item at the same path.
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/home/weather/" + requestId);
        DataMap map = dataMapRequest.getDataMap();
        map.putString("json", jsonText);
        sendDataItem(dataMapRequest);
    }

    private void sendDataItem(final PutDataMapRequest dataMapReq) {
        Context context = Host.getInstance().getContext();
        PutDataRequest request = dataMapReq.asPutDataRequest();
        // Urgent requests are delivered right away instead of waiting for the Data Layer's
        // batching.
        request.setUrgent();
        Task<DataItem> putDataFuture = Wearable.getDataClient(context).putDataItem(request);
        // The listener only logs the result: cancellation, failure with its exception, or the
        // stored item.
        putDataFuture.addOnCompleteListener(task -> {
            if (task.isCanceled()) {
                AppLog.logSevere("Task cancelled, uri=" + dataMapReq.getUri());
            } else if (!task.isSuccessful()) {
                AppLog.logSevere("Task failed, uri=" + dataMapReq.getUri() + " e...\n" + task.getException());
            } else {
                AppLog.log("DataItem sent: " + task.getResult() + ", uri=" + dataMapReq.getUri());
            }
        });
    }
}
