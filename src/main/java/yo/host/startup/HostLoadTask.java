package yo.host.startup;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.json.JsonDiskLoadTask;
import rs.lib.locale.LocaleManager;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;
import yo.host.Host;
import yo.lib.model.repository.Options;

/**
 * Loads what the host needs before anything runs: the options file (the settings tree) and the
 * translations. When both are in, it builds the host's model and hands it to the Host, before the
 * Host's finish callback (onLoad) runs.
 */
public class HostLoadTask extends CompositeTask {
    public static final String OPTIONS_FILE_NAME = "options.json";

    private JsonDiskLoadTask optionsTask;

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
        Options.instantiate(file.getPath());
        optionsTask = new JsonDiskLoadTask(file);
        optionsTask.setSkipIfMissing(true);
        add(optionsTask);
        if (LocaleManager.translator instanceof LocaleGate) {
            LocaleLoadTask localeTask = ((LocaleGate) LocaleManager.translator).task;
            if (!localeTask.isFinished() && !localeTask.isStarted()) add(localeTask);
        }
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        if (getError() != null || isCancelled()) {
            AppLog.logSevere("HostLoadTask failed, error=" + getError());
            return;
        }
        // A missing or unreadable options file starts from empty settings.
        JSONObject json = optionsTask.getJson();
        Options options = Options.getToLoad();
        options.setJson(json != null ? json : new JSONObject());
        options.setLoaded(true);
        options.enableModifications();
        options.enableMainThreadProtection();

        AppConfig model = new AppConfig();
        Host.getInstance().setModel(model);
        model.init();
    }
}
