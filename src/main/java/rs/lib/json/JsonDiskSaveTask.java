/*
 * Writes a JSON object to a file path on a background worker, replacing any existing file through
 * a temporary file and a backup. doStart turns the JSON into a string, then runs a SaveRunnable on
 * the executor or a new thread. The runnable reports its outcome through saveFinish, which posts
 * onSaveFinish to the task's thread controller to end the task with done or errorFinish. The
 * AppLog thread counters are kept the same way as in JsonDiskLoadTask.
 */
package rs.lib.json;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.TaskError;
import rs.lib.task.Task2;
import rs.lib.locale.LocaleManager;
import rs.lib.util.ObjectUtils;

public class JsonDiskSaveTask extends Task2
{
    protected JSONObject myJson;
    private String myPath;
    private Executor myExecutor;
    private JsonDiskSaveTask.SaveRunnable mySaveRunnable;

    public JsonDiskSaveTask(String path, JSONObject json)
    {
        this.myPath = path;
        this.myJson = json;
        this.setName("JsonDiskSaveTask, path=" + path);
    }

    @Override
    protected void doStart()
    {
        AppLog.log("JsonDiskSaveTask.doStart() " + this.myPath);
        // Serialized on the starting thread, so changes to myJson after start are not written.
        String json = this.myJson.toString();
        this.mySaveRunnable = new JsonDiskSaveTask.SaveRunnable(this.myPath, json);
        if(this.myExecutor != null)
        {
            this.myExecutor.execute(this.mySaveRunnable);
        }
        else
        {
            // The total and running counters rise only for a dedicated thread; onSaveFinish lowers
            // the running one.
            ++AppLog.lastFlushMillis;
            ++AppLog.lastLogMillis;

            try
            {
                (new Thread(this.mySaveRunnable)).start();
            }
            catch(OutOfMemoryError e)
            {
                throw new RuntimeException("Looks like too many download threads, running=" + AppLog.lastLogMillis + ", total=" + AppLog.lastFlushMillis + "\ncaused by " + ObjectUtils.stackTraceToString(e));
            }
        }
    }

    /**
     * No cancellation check is made; a non-null error always fails the task.
     */
    private void onSaveFinish(TaskError error)
    {
        if(this.myExecutor == null)
        {
            --AppLog.lastLogMillis;
        }

        if(error != null)
        {
            this.errorFinish(error);
        }
        else
        {
            this.done();
        }
    }

    /**
     * Called from the worker thread, so it only posts onSaveFinish to the thread controller.
     */
    private void saveFinish(TaskError error)
    {
        AppLog.log("JsonDiskSaveTask.saveFinish() " + this.myPath);
        this.getThreadController().callSoon(() -> {
            this.onSaveFinish(error);
            return null;
        });
    }

    public String getPath()
    {
        return this.myPath;
    }

    public void setExecutor(Executor value)
    {
        this.myExecutor = value;
    }

    @Override
    public String toString()
    {
        return super.toString() + ", path=" + this.myPath;
    }

    private class SaveRunnable implements Runnable
    {
        private String path;
        private String json;

        public SaveRunnable(String path, String json)
        {
            this.path = path;
            this.json = json;
        }

        @Override
        public void run()
        {
            FileOutputStream out = null;
            TaskError error = null;

            try
            {
                // Write to a temporary file first, then swap it in while keeping a backup of the previous file
                File newFile = new File(this.path + ".newFile");
                // A leftover temporary file from an earlier run is removed before writing.
                if(newFile.exists())
                {
                    newFile.delete();
                }

                out = new FileOutputStream(newFile);
                String text = this.json.toString();
                // getBytes uses the platform default charset.
                out.write(text.getBytes());
                out.flush();
                out.close();
                // Cleared so the finally block does not close the stream a second time.
                out = null;
                File oldFile = null;
                File currentFile = new File(this.path);
                File newFile2;
                // The current file is renamed to path.oldFile as a backup; a stale backup that
                // cannot be deleted, or a rename that fails, stops the save with the original
                // still at path.
                if(currentFile.exists())
                {
                    newFile2 = new File(this.path + ".oldFile");
                    if(newFile2.exists() && !newFile2.delete())
                    {
                        error = new TaskError("error", "Problem removing old backup file " + newFile2.getAbsolutePath());
                        JsonDiskSaveTask.this.saveFinish(error);
                        return;
                    }

                    if(!currentFile.renameTo(newFile2))
                    {
                        error = new TaskError("error", "Problem creating backup file " + newFile2.getAbsolutePath());
                        JsonDiskSaveTask.this.saveFinish(error);
                        return;
                    }

                    oldFile = newFile2;
                }

                newFile2 = new File(this.path);
                // If the temporary file cannot take the path, the backup is moved back; if that
                // also fails a RuntimeException is thrown on the worker instead of an error being
                // reported.
                if(!newFile.renameTo(newFile2))
                {
                    if(oldFile != null && !oldFile.renameTo(newFile2))
                    {
                        throw new RuntimeException("Problem restoring from old file " + oldFile.getAbsolutePath());
                    }

                    error = new TaskError("error", "Problem renaming new file " + newFile.getAbsolutePath());
                    JsonDiskSaveTask.this.saveFinish(error);
                    return;
                }

                // The backup is deleted only once the new file is in place.
                if(oldFile != null)
                {
                    oldFile.delete();
                }
            }
            catch(IOException e)
            {
                // IO failures fall through to the final saveFinish call; the early returns above
                // report their own errors.
                error = new TaskError("error", LocaleManager.translate("Error"), e.getMessage());
                AppLog.logSevere("Failed saving dom, path: " + this.path + ", e...\n" + e);
            }
            finally
            {
                if(out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch(IOException e)
                    {
                        ;
                    }
                }
            }

            JsonDiskSaveTask.this.saveFinish(error);
        }
    }
}
