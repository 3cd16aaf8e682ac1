/*
 * Downloads a URL with an HttpLoader and parses the body as a JSON object or array. doStart calls
 * load, which creates the loader unless one was supplied, subscribes three listeners and starts
 * the request. Progress events are forwarded, IO errors end the task, and the complete event
 * parses the text, checks a JSONObject for a server-side error and then calls doJsonComplete,
 * which subclasses can override. doFinish unsubscribes and drops the loader, and doRetry drops it
 * and loads again with the chosen force-reload flag.
 */
package rs.lib.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.TaskError;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.download.HttpLoader;
import rs.lib.download.LoaderEvent;
import rs.lib.locale.LocaleManager;

public class JsonDownloadTask extends Task2
{
    public static final String DOWNLOAD_ERROR_NAME = "DownloadError";
    public static final String SERVER_SIDE_ERROR_NAME = "ServerSideError";
    /**
     * Passed to load as the force-reload flag for the first request.
     */
    public boolean manual;
    protected String myUrl;
    /**
     * Holds a JSONObject or a JSONArray; getJson and getJsonArray cast it and throw
     * ClassCastException on the other kind.
     */
    protected Object myJson;
    protected HttpLoader myLoader;
    private String myDebugText;
    private Listener onProgressEventListener = (Listener<Event>) event -> {
        LoaderEvent loaderEvent = (LoaderEvent)event;
        this.progress(loaderEvent.getProgress(), loaderEvent.getTotal());
    };
    /**
     * An IO event without an error, or one arriving after cancellation, leaves the task running.
     */
    private Listener onIOEventListener = (Listener<Event>) event -> {
        if(!this.isCancelled())
        {
            TaskError error = ((LoaderEvent)event).getError();
            if(error != null)
            {
                this.errorFinish(error);
            }

        }
    };
    private Listener onCompleteEventListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            this.onComplete((Event)event);
        }

        public void onComplete(Event event) {
            // Ignored once the task has finished, for example after an earlier errorFinish.
            if(!JsonDownloadTask.this.isFinished()) {
                long startTime = System.currentTimeMillis();
                byte[] data = JsonDownloadTask.this.myLoader.getData();
                Exception json_error = null;

                try {
                    String text = new String(data, "UTF-8");
                    if(BuildFlags.profilingEnabled) {
                        JsonDownloadTask.this.myDebugText = text;
                    }

                    // An object is expected unless an array bracket comes first
                    int a_index = text.indexOf("[");
                    int b_index = text.indexOf("{");
                    // For example, text [{"a":1}] has [ at 0 and { at 1, so it becomes a
                    // JSONArray; {"a":[1]} has { at 0, so a JSONObject; text with no { is parsed
                    // as an array.
                    if(b_index != -1 && (a_index == -1 || a_index >= b_index)) {
                        JsonDownloadTask.this.myJson = new JSONObject(text);
                    } else {
                        JsonDownloadTask.this.myJson = new JSONArray(text);
                    }
                } catch (OutOfMemoryError E) {
                    String cause = "url=" + JsonDownloadTask.this.myUrl + "\n" + AppLog.memoryInfo() + "\nCaused by\n" + E.toString();
                    throw new RuntimeException(cause);
                } catch (Exception e) {
                    json_error = e;
                }

                long timeExpired = System.currentTimeMillis() - startTime;
                if(AppLog.debugOverlay) {
                    AppLog.log("json parsed, ms=" + timeExpired + ", path: " + JsonDownloadTask.this.myUrl);
                }

                if(json_error != null) {
                    String errorString = json_error.getClass().getName();
                    TaskError parseError = new TaskError(errorString, LocaleManager.translate("Update error"));
                    JsonDownloadTask.this.errorFinish(parseError);
                } else {
                    TaskError serverSideError;
                    // Only an object root is checked for a server-side error; an array goes
                    // straight to doJsonComplete.
                    if(JsonDownloadTask.this.myJson instanceof JSONObject) {
                        JSONObject rootJS = (JSONObject)JsonDownloadTask.this.myJson;
                        serverSideError = JsonDownloadTask.this.findServerSideError(rootJS);
                        if(serverSideError != null) {
                            JsonDownloadTask.this.errorFinish(serverSideError);
                            return;
                        }
                    }

                    JsonDownloadTask.this.doJsonComplete(JsonDownloadTask.this.myJson);
                }

            }
        }
    };

    public JsonDownloadTask(String urlString) {
        this.myUrl = urlString;
        this.setName("JsonDownloadTask, url=" + urlString);
    }

    @Override
    protected void doStart() {
        this.load(this.manual);
    }

    @Override
    protected void doFinish(TaskEvent event) {
        if(this.myLoader != null) {
            this.removeListeners();
        }
        this.myLoader = null;
    }

    /**
     * Resets the loader to stop the request; a missing loader is only reported through an
     * assertion.
     */
    @Override
    protected void doCancel() {
        if(this.myLoader == null) {
            AppLog.assertLabeled("myLoader is null, started=" + this.isStarted() + ", error=" + this.getError() + ", cancelled=" + this.isCancelled() + ", running=" + this.isRunning() + ", finished=" + this.isFinished());
        } else {
            this.myLoader.reset();
        }

    }

    private void load(boolean reload) {
        // A loader supplied through setLoader is only subscribed to; load(url) runs only on a
        // loader created here.
        boolean loaderCreated = this.myLoader != null;
        if(!loaderCreated) {
            if(this.myUrl == null) {
                AppLog.logSevere("XmlDownloadTask.doStart(), myUrlRequest missing");
            }

            this.myLoader = new HttpLoader();
            // The cache key depends on the task name, which the constructor sets from the URL.
            this.myLoader.setCacheKey("JsonDownloadTask.name=" + this.getName());
            this.myLoader.setError(this.getConstructionStack());
            this.myLoader.setForceReload(reload);
        }

        this.addListeners();
        if(!loaderCreated) {
            this.myLoader.load(this.myUrl);
        }
    }

    private void addListeners() {
        this.myLoader.addEventListener("onLoaderProgress", this.onProgressEventListener);
        this.myLoader.addEventListener("onLoaderIOError", this.onIOEventListener);
        this.myLoader.addEventListener("onLoaderComplete", this.onCompleteEventListener);
    }

    private void removeListeners() {
        this.myLoader.removeEventListener("onLoaderProgress", this.onProgressEventListener);
        this.myLoader.removeEventListener("onLoaderIOError", this.onIOEventListener);
        this.myLoader.removeEventListener("onLoaderComplete", this.onCompleteEventListener);
    }

    protected void doJsonComplete(Object json) {
        this.done();
    }

    /**
     * Dropping the loader makes load build a new one, with force reload as requested.
     */
    @Override
    protected void doRetry(boolean withForceReload) {
        if(this.myUrl == null) {
            AppLog.logSevere("XmlDownloadTask.retry(), URLRequest missing, the task will be cancelled");
            this.cancel();
        } else {
            this.myLoader = null;
            this.load(withForceReload);
        }

    }

    /**
     * Recognises two failure shapes: a result of failure, whose details are the whole JSON text,
     * and an error member, whose details are its $t text. Returns null when neither is present and
     * throws on a null root.
     */
    public TaskError findServerSideError(JSONObject rootJS) {
        TaskError taskError = null;
        if(rootJS == null) {
            throw new RuntimeException("json is null, url=" + this.myUrl);
        } else {
            String logText;
            if(rootJS.has("result") && "failure".equals(JsonUtil.getStringOrDefault(rootJS, "result", null))) {
                logText = LocaleManager.translate("Update error");
                taskError = new TaskError("error", logText);
                taskError.setDetails(JsonUtil.toText(rootJS));
            } else if(rootJS.has("error")) {
                JSONObject error = null;

                try {
                    // If error is not an object, the exception is logged and error stays null.
                    error = rootJS.getJSONObject("error");
                } catch (JSONException e) {
                    AppLog.logException(e);
                }

                logText = JsonUtil.getString(error, "$t");
                // Text over 2000 characters is cut to its first 2000, for example 2500 to 2000,
                // and the cut text is also stored under text in the error object.
                if(logText != null && logText.length() > 2000) {
                    AppLog.logSevere("Too many characters in the error text");
                    logText = logText.substring(0, 2000);
                    JsonUtil.putString(error, "text", logText);
                }

                String errorText = LocaleManager.translate("Update error");
                taskError = new TaskError("error", errorText);
                taskError.setDetails(logText);
            }

            return taskError;
        }
    }

    public void setLoader(HttpLoader loader) {
        this.myLoader = loader;
    }

    public JSONObject getJson() {
        return (JSONObject)this.myJson;
    }

    public Object getJsonObject() {
        return this.myJson;
    }

    public String debugGetData() {
        return this.myDebugText;
    }

    public JSONArray getJsonArray() {
        return (JSONArray)this.myJson;
    }

    public String getUrl() {
        return this.myUrl;
    }
}
