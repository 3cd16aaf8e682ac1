/*
 * Loads a FlatBuffers file on a worker thread and passes its bytes to a caller-supplied parser,
 * which returns a typed table view. doStart builds a ThreadTask that opens the source: an asset, a
 * plain file or a raw Android resource. It reads all the bytes, parses them, and records either
 * the result or a TaskError. The thread's finish callback then copies the result into this task
 * and calls done(), or passes the error to errorFinish(). When a path is set it takes priority
 * over a resource id.
 */
package rs.lib.gl.atlas.fb;

import android.content.Context;
import android.os.Bundle;

import com.google.flatbuffers.Table;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.locale.LocaleManager;
import rs.lib.core.BuildFlags;
import rs.lib.task.Task2;
import rs.lib.task2.ThreadTask;
import rs.lib.util.ObjectUtils;

public class FbObjectLoadTask<T extends Table> extends Task2 {
    private Context context;
    private String path;
    private boolean useAssets;
    private Bundle options;
    private T result;
    private Parser parser;
    /**
     * -1 means no raw resource was given; the path constructor leaves it at that value.
     */
    private int resourceId = -1;
    private ThreadTask<T> loadTask;

    /**
     * Path source: useAssets picks the app's asset store instead of the file system.
     */
    public FbObjectLoadTask(String path, boolean useAssets, Parser parser) {
        this.path = path;
        this.useAssets = useAssets;
        this.parser = parser;
        options = new Bundle();
        setName("FbObjectLoadTask, path=" + path);
    }

    public FbObjectLoadTask(Context context, int resourceId, Parser parser) {
        this.context = context;
        this.resourceId = resourceId;
        this.parser = parser;
        options = new Bundle();
        this.setName("FbObjectLoadTask, resourceId=" + resourceId);
    }

    @Override
    protected void doStart() {
        System.currentTimeMillis();
        this.loadTask = new ThreadTask<T>() {
            @Override
            protected void doRun() {
                InputStream inputStream = null;
                T resultObject = null;
                try {
                    if (FbObjectLoadTask.this.path != null) {
                        if (FbObjectLoadTask.this.useAssets) {
                            inputStream = Engine.getInstance().getAssets().open(FbObjectLoadTask.this.path);
                        } else {
                            File resultObjectFile = new File(FbObjectLoadTask.this.path);
                            inputStream = new FileInputStream(resultObjectFile);
                        }
                    } else if (FbObjectLoadTask.this.context != null && FbObjectLoadTask.this.resourceId != -1) {
                        inputStream = FbObjectLoadTask.this.context.getResources().openRawResource(FbObjectLoadTask.this.resourceId);
                    } else {
                        // Reached with neither a path nor a context plus resource id. The
                        // exception falls into the catch below and becomes the task error.
                        throw new IllegalStateException("Unexpected input, myPath=" + FbObjectLoadTask.this.path + ", myResourceId=" + FbObjectLoadTask.this.resourceId);
                    }
                    // The stream is read to its end, since available() and a single read may
                    // return less than the whole file.
                    byte[] data = ObjectUtils.readBytes(inputStream);
                    ByteBuffer buffer = ByteBuffer.wrap(data);
                    // The parser gets a wrapper around the array, so the returned view reads the
                    // bytes in place.
                    resultObject = (T) FbObjectLoadTask.this.parser.parse(buffer);
                } catch (Exception e) {
                    // Crashlytics receives a fixed exception plus the path, while the caught
                    // exception's message only goes into the TaskError details.
                    if (BuildFlags.profilingEnabled) {
                        Crashlytics.setString("myPath", FbObjectLoadTask.this.path);
                        Crashlytics.logException(new IllegalStateException("FBObject load error"));
                    }
                    this.myThreadError = new TaskError("error", LocaleManager.translate("FBObject load error"));
                    this.myThreadError.setDetails(e.getMessage());
                } finally {
                    // The stream is closed on every path. A failing close is ignored and does not
                    // turn a successful load into an error.
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e2) {
                    }
                }
                // On failure this stores null, but the finish callback checks the error first.
                setResult(resultObject);
            }
        };
        this.loadTask.setOnFinishCallback(e -> {
                // A cancelled load reports neither success nor error to this task.
                if (FbObjectLoadTask.this.loadTask.isCancelled()) {
                    return;
                }
                TaskError error = FbObjectLoadTask.this.loadTask.getError();
                if (error != null) {
                    this.errorFinish(error);
                } else {
                    FbObjectLoadTask.this.result = FbObjectLoadTask.this.loadTask.getResult();
                    FbObjectLoadTask.this.done();
                }
            });
        this.loadTask.start();
    }

    @Override
    protected void doCancel() {
        // Cancelling before start, or after the thread has stopped running, does nothing.
        if (this.loadTask == null || !this.loadTask.isRunning()) {
            return;
        }
        this.loadTask.cancel();
    }

    /**
     * Null until the load has finished without error.
     */
    public T getResult() {
        return this.result;
    }

    public void putFloatOption(String key, float value) {
        this.options.putFloat(key, value);
    }

    public Bundle getOptions() {
        return this.options;
    }

    /**
     * Turns the whole file's bytes into a table view; it is called on the worker thread.
     */
    public interface Parser<T extends Table> {
        T parse(ByteBuffer buffer);
    }

}
