/*
 * Loads a JSON object from a file or an app asset on a background worker and hands the result back
 * to the task's own thread. doStart builds a LoadRunnable and runs it on the given executor or,
 * without one, on a new thread. The runnable reads and parses the text, calls onJsonLoaded while
 * still on the worker, then posts onLoadFinish through the thread controller, which ends the task
 * with done or errorFinish. When threads are created, AppLog.lastFlushMillis and
 * AppLog.lastLogMillis are used as total and running counts.
 */
package rs.lib.json;

import android.content.res.AssetManager;


import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.task.Task2;
import rs.lib.locale.LocaleManager;
import rs.lib.util.FileUtils;
import rs.lib.util.ObjectUtils;

public class JsonDiskLoadTask extends Task2
{
    /**
     * Written by the worker thread in run and read by getJson; it stays null when the file is
     * skipped or empty.
     */
    protected JSONObject json;
    private String assetsPath;
    private File file;
    /**
     * Only checked when a file is set.
     */
    private boolean skipIfMissing;
    private Executor executor;
    private LoadRunnable loader;

    public JsonDiskLoadTask()
    {
    }

    public JsonDiskLoadTask(File file)
    {
        this.file = file;
    }

    @Override
    protected void doStart()
    {
        if(this.file != null)
        {
            // A missing file with skipping enabled ends the task successfully with json left null.
            if(this.skipIfMissing && !this.file.exists())
            {
                this.done();
                return;
            }
            this.loader = new LoadRunnable(this.file);
        }
        else
        {
            this.loader = new LoadRunnable(this.assetsPath);
        }

        if(this.executor != null)
        {
            this.executor.execute(this.loader);
        }
        else
        {
            // Both counters go up only when a dedicated thread is started; onLoadFinish lowers the
            // running count again.
            ++AppLog.lastFlushMillis;
            ++AppLog.lastLogMillis;

            try
            {
                (new Thread(this.loader)).start();
            }
            catch(OutOfMemoryError e)
            {
                // Running out of memory while starting the thread is turned into a
                // RuntimeException carrying both counts and the stack trace.
                throw new RuntimeException("Looks like too many download threads, running=" + AppLog.lastLogMillis + ", total=" + AppLog.lastFlushMillis + "\ncaused by " + ObjectUtils.stackTraceToString(e));
            }
        }
    }

    /**
     * Runs on the thread controller's thread; a cancelled task is neither finished nor given an
     * error here.
     */
    private void onLoadFinish(JSONObject json, TaskError error)
    {
        if(this.executor == null)
        {
            --AppLog.lastLogMillis;
        }

        if(!this.isCancelled())
        {
            this.json = json;
            this.loader = null;
            // An empty file gives null json with no error, so the task still ends with done.
            if(json == null && error != null)
            {
                this.errorFinish(error);
            }
            else
            {
                this.done();
            }
        }
    }

    /**
     * Hook for subclasses, called on the worker thread right after a successful parse and before
     * onLoadFinish is posted.
     */
    protected void onJsonLoaded()
    {
    }

    protected void setAssetsPath(String value)
    {
        this.assetsPath = value;
    }

    protected void setFile(File value)
    {
        this.file = value;
    }

    public void setSkipIfMissing(boolean value)
    {
        this.skipIfMissing = value;
    }

    public JSONObject getJson()
    {
        return this.json;
    }

    public void setExecutor(Executor value)
    {
        this.executor = value;
    }

    @Override
    public String toString()
    {
        return "JsonDiskLoad, assetsPath=" + this.assetsPath;
    }

    /**
     * Its constructors write the path into the outer task's fields, and run reads those fields
     * back.
     */
    private class LoadRunnable implements Runnable
    {
        public LoadRunnable(File file)
        {
            JsonDiskLoadTask.this.file = file;
        }

        public LoadRunnable(String assetsPath)
        {
            JsonDiskLoadTask.this.assetsPath = assetsPath;
        }

        @Override
        public void run()
        {
            Exception error = null;
            JsonDiskLoadTask.this.json = null;
            InputStream bin = null;

            try
            {
                long startTime = System.currentTimeMillis();
                String text;
                if(JsonDiskLoadTask.this.assetsPath != null)
                {
                    AssetManager assetManager = Engine.getInstance().getAssets();
                    bin = assetManager.open(JsonDiskLoadTask.this.assetsPath);
                    // The asset is read to its end, since available() and a single read may return
                    // less than the whole asset.
                    text = ObjectUtils.readAll(bin);
                    JsonDiskLoadTask.this.json = new JSONObject(text);
                }
                else if(JsonDiskLoadTask.this.file != null)
                {
                    text = FileUtils.readText(JsonDiskLoadTask.this.file);
                    if(!"".equals(text))
                    {
                        JsonDiskLoadTask.this.json = new JSONObject(text);
                    }
                    else
                    {
                        JsonDiskLoadTask.this.json = null;
                    }
                }

                long expired = System.currentTimeMillis() - startTime;
                if(AppLog.debugOverlay)
                {
                    AppLog.log("json parsed, ms=" + expired + ", path: " + JsonDiskLoadTask.this.assetsPath);
                }

                if(JsonDiskLoadTask.this.json != null)
                {
                    JsonDiskLoadTask.this.onJsonLoaded();
                }
            }
            catch(IOException e)
            {
                error = e;
                AppLog.logSevere("Failed loading json, path: " + JsonDiskLoadTask.this.assetsPath + ", e...\n" + e);
            }
            catch(JSONException e)
            {
                error = e;
                AppLog.logSevere("Json parsing error, path: " + JsonDiskLoadTask.this.assetsPath + ", e...\n" + e);
            }
            finally
            {
                if(bin != null)
                {
                    try
                    {
                        bin.close();
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                }

            }

            // Only IO and JSON failures reach here as errors; the task error carries the
            // exception's message.
            TaskError taskError = error != null ? new TaskError("error", LocaleManager.translate("Error"), error.getMessage()) : null;

            // Posted through the thread controller, so onLoadFinish runs there instead of on the
            // worker.
            JsonDiskLoadTask.this.getThreadController().callSoon(() -> {
                JsonDiskLoadTask.this.onLoadFinish(JsonDiskLoadTask.this.json, taskError);
                return null;
            });
        }
    }
}
