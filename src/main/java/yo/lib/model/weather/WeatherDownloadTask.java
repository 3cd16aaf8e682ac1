/*
 * Builds a weather-server URL from a WeatherRequest and downloads JSON from it through
 * JsonDownloadTask, then accepts the reply only if it has a parseable weather/updateTime value.
 * WeatherManager is told when the download starts and again after it finishes, so it can track
 * tasks in flight. The request is kept so that callers such as the cache and WeatherLoadTask can
 * read it back through getRequest.
 */
package yo.lib.model.weather;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.FifoMap;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtil;
import rs.lib.core.BuildFlags;
import rs.lib.task.TaskEvent;
import rs.lib.TaskError;
import rs.lib.time.TimeUtils;
import rs.lib.locale.LocaleManager;
import rs.lib.util.ObjectUtils;

import yo.lib.model.server.YoServer;

public class WeatherDownloadTask extends JsonDownloadTask {
    public static final String ARG_CITEM = "citem";
    public static final String ARG_REQUEST = "request";
    private final WeatherRequest myRequest;

    public WeatherDownloadTask(WeatherRequest request) {
        // The URL is fixed at construction from the request's state at that moment, so later
        // changes to the request do not alter it.
        super(createUrl(request));
        this.manual = request.manual;
        this.myRequest = request;
    }

    @Override
    protected void doStart() {
        AppLog.log("WeatherDownloadTask.doStart(), request...\n" + this.myRequest);
        // The manager is notified before super.doStart begins the network load.
        WeatherManager.geti().handleWeatherDownloadTaskStart(this);
        super.doStart();
    }

    @Override
    protected void doJsonComplete(Object data) {
        // A top-level JSON array is thrown as a runtime exception rather than reported as a task
        // error.
        if (data instanceof JSONArray) {
            throw new RuntimeException("JSONArray, myUri=" + this.myUrl);
        }
        JSONObject json = (JSONObject) data;
        if (json == null) {
            Crashlytics.setString("loadTask", "" + this);
            Crashlytics.setString("url", this.myUrl);
            Crashlytics.logException(new IllegalStateException("WeatherLoadTask.onWeatherTaskFinish(), json is null"));
            errorFinish(new TaskError("loadError", "Update error"));
        } else {
            JSONObject weatherJson = JsonUtil.getObject(json, "weather/updateTime");
            String updateTimeString = JsonUtil.getString(weatherJson, "value");
            // The reply is accepted only when the parsed time is non-zero; any other result ends
            // the task with an error.
            long updateTime = TimeUtils.parseDateTime(updateTimeString);
            boolean isValid = !TimeUtils.isZero(updateTime);
            if (!isValid) {
                Crashlytics.setString("updateTimeString", updateTimeString);
                Crashlytics.setString("url", this.myUrl);
                IllegalStateException error = new IllegalStateException("updateTime missing");
                // In logging builds the problem surfaces as a crash; otherwise it is reported to
                // Crashlytics and the task ends with a translated error.
                if (BuildFlags.loggingEnabled) {
                    throw error;
                }
                Crashlytics.logException(error);
                errorFinish(new TaskError("error", LocaleManager.translate("Update error")));
            } else {
                done();
            }
        }
    }

    @Override
    protected void doFinish(TaskEvent e) {
        // This mirrors doStart: the manager hears of the task only after the base class has
        // finished it.
        super.doFinish(e);
        WeatherManager.geti().handleWeatherDownloadTaskFinish(this);
    }

    public WeatherRequest getRequest() {
        return this.myRequest;
    }

    private static String createUrl(WeatherRequest request) {
        YoServer server = YoServer.geti();
        String location = server.getServerScriptUrl() + "?";
        location = location + "request=" + request.getRequestId();
        location = location + "&location=" + request.getLocationId();
        if (request.getProviderId() != null) {
            location = location + "&provider=" + request.getProviderId();
        }
        if (request.getStationId() != null) {
            location = location + "&station=" + request.getStationId();
        }
        // Extra request params are copied so the cache-control flags can be added without touching
        // request.params; a HashMap has no fixed order, so these pairs may appear in any order in
        // the URL.
        Map params = new HashMap<>();
        params.putAll(request.params);
        if (request.ignoreServerCache) {
            params.put("force_update", "true");
        }
        if (request.ignoreHttpCache) {
            // A unique value makes every URL differ, so no HTTP cache along the way can serve an
            // older reply.
            params.put("no_cache", ObjectUtils.uniqueString());
        }
        for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
            location = location + "&" + ((String) entry.getKey()) + "=" + ((String) entry.getValue());
        }
        FifoMap serverParams = server.getParams();
        for (Object o : serverParams.getKeys()) {
            location = location + "&" + o + "=" + serverParams.get(o);
        }
        int versionCode = YoServer.geti().version;
        if (versionCode != 0) {
            location = location + "&version=" + versionCode;
        }
        if (request.background) {
            location = location + "&background";
        }
        if (request.clientItem != null) {
            location = location + "&citem=" + request.clientItem;
        }
        // Example tail for a manual request with client item C and no background flag:
        // &citem=C&output=json&format=2&manual.
        location = location + "&output=json&format=" + 2;
        if (request.manual) {
            location = location + "&manual";
        }
        if (AppLog.traceCalls) {
        }
        return location;
    }
}
