/*
 * Runs as a composite task. The options file and, if needed, the translations load first; then a
 * worker thread puts the JSON into the options tree and reads the model from the database.
 * doFinish hands the model to Host and calls init only when nothing failed and the task was not
 * cancelled. Main-thread protection on the location repository is lifted only around the worker's
 * read, and the options get it only once loading is done.
 */
package yo.host.startup;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;

import rs.lib.AppLog;
import rs.lib.TaskError;
import rs.lib.defer.ControllerRegistry;
import rs.lib.thread.MainThreadController;
import rs.lib.Engine;
import rs.lib.json.JsonDiskLoadTask;
import rs.lib.locale.LocaleManager;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task2.ThreadTask;
import rs.lib.task.TaskEvent;
import yo.host.Host;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.database.LocationRepository;
import yo.lib.model.repository.Options;
import yo.lib.model.repository.YoRepository;

/**
 * Loads what the host needs before anything runs: the options file (the settings tree) and the
 * translations. When both are in, it builds the host's model and hands it to the Host, before the
 * Host's finish callback (onLoad) runs.
 */
public class HostLoadTask extends CompositeTask {
    public static final String OPTIONS_FILE_NAME = "options.json";

    private JsonDiskLoadTask optionsTask;
    private ThreadTask<AppConfig> readTask;

    public HostLoadTask() {
        setName("HostLoadTask");
    }

    public static File getOptionsFile(Context context) {
        return new File(context.getFilesDir(), OPTIONS_FILE_NAME);
    }

    @Override
    protected void doInit() {
        Context context = Engine.getInstance().getContext();
        File file = getOptionsFile(context);
        // The options are instantiated with the file path before any child task runs, so
        // Options.getToLoad() exists when the worker fills it.
        Options.instantiate(file.getPath());
        // The database (locations, landscapes, app data) that the model reads.
        if (OptionsDatabase.geti() == null) OptionsDatabase.init();
        optionsTask = new JsonDiskLoadTask(file);
        // A missing file is not an error, so a first start without the file does not fail the
        // load.
        optionsTask.setSkipIfMissing(true);
        add(optionsTask);
        if (LocaleManager.translator instanceof LocaleGate) {
            LocaleLoadTask localeTask = ((LocaleGate) LocaleManager.translator).task;
            // The shared locale task is added only if nothing has started it, so it never runs
            // twice; a finished one is not added.
            if (!localeTask.isFinished() && !localeTask.isStarted()) add(localeTask);
        }
        // When the files are in, the settings and the database are read on a worker thread.
        readTask = new ThreadTask<AppConfig>() {
            @Override
            protected void doRun() {
                // The reading thread gets a controller of its own, as the signals need one.
                Looper.prepare();
                // The looper must be prepared on this thread before a controller can be made on
                // it.
                MainThreadController controller = new MainThreadController(Looper.myLooper());
                try {
                    read();
                } finally {
                    controller.dispose();
                    ControllerRegistry.instance.unregister(Thread.currentThread());
                    Looper.myLooper().quit();
                }
            }

            private void read() {
                // A missing or unreadable options file starts from empty settings.
                JSONObject json = optionsTask.getJson();
                Options options = Options.getToLoad();
                options.setJson(json != null ? json : new JSONObject());
                // getServerUrl returns null until this flag is set.
                options.setLoaded(true);
                options.enableModifications();
                LocationRepository locationRepository = YoRepository.geti().getLocationRepository();
                // Turned off for this worker's database reads and turned back on in finally, even
                // when reading fails.
                locationRepository.setMainThreadProtectionEnabled(false);
                try {
                    AppConfig model = new AppConfig();
                    model.readSettings();
                    setResult(model);
                } catch (RuntimeException ex) {
                    AppLog.logExceptionWithMessage("HostLoadTask: reading the settings failed", ex);
                    // On failure the error is kept in myThreadError and no result is set.
                    myThreadError = new TaskError(ex);
                } finally {
                    locationRepository.setMainThreadProtectionEnabled(true);
                }
            }
        };
        readTask.setName("HostLoadTask.read");
        add(readTask, false, Task2.successive());
    }

    @Override
    protected void doFinish(TaskEvent e) {
        // super.doFinish runs first; on error or cancellation the model is neither handed over nor
        // initialised.
        super.doFinish(e);
        if (getError() != null || isCancelled()) {
            AppLog.logSevere("HostLoadTask failed, error=" + getError());
            return;
        }
        // The options get main-thread protection only now that the worker thread is done with
        // them.
        Options.getRead().enableMainThreadProtection();

        AppConfig model = readTask.getResult();
        // The Host holds the model before init() runs, so the model is already reachable while
        // init builds the home location.
        Host.getInstance().setModel(model);
        model.init();
    }
}
