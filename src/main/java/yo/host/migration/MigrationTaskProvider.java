/*
 * Adds the one-time upgrade steps that apply to this install to a composite task, choosing them by
 * the last recorded version code and by done-flags in GmtCorrectionStore. The steps are added in a
 * fixed order: landscape path renaming, deletion of the weather database, moving of provider ids,
 * and moving of landscape files.
 */
package yo.host.migration;

import android.content.Context;
import android.os.Build;

import rs.lib.Engine;
import rs.lib.task.CompositeTask;

import yo.host.Host;
import yo.host.startup.AppConfig;
import yo.host.settings.GmtCorrectionStore;
import yo.lib.model.location.database.IOExecutorTask;

public class MigrationTaskProvider {
    private Context context = Engine.getInstance().getContext();

    public void addMigrationTasks(CompositeTask list) {
        // Renaming is added only for the Unlimited edition below API 29, when the last version
        // code is below 694 and the task's own done-flag is not set yet.
        if (AppConfig.edition == AppConfig.Edition.UNLIMITED && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && GmtCorrectionStore.getLastVersionCode() < 694 && !GmtCorrectionStore.getBoolean("unlimited_landscape_references_migrated", false)) {
            list.add(new RenameLandscapeReferencesTask());
        }

        // For a last version code below 655, deletes the weather database together with its -shm
        // and -wal files on the IO executor, then sets the flag so this never runs again.
        if (GmtCorrectionStore.getLastVersionCode() < 655 && !GmtCorrectionStore.getBoolean("weather_database_droped", false)) {
            list.add(new IOExecutorTask() {
                @Override
                protected void doRun() {
                    Context context = MigrationTaskProvider.this.context;
                    context.getDatabasePath("weather.db").delete();
                    context.getDatabasePath("weather.db-shm").delete();
                    context.getDatabasePath("weather.db-wal").delete();
                    GmtCorrectionStore.setBoolean("weather_database_droped", true);
                }
            });
        }

        // Added on every call; once the ids have been moved, a later run finds them null and
        // changes nothing.
        list.add(new WeatherProviderMigrationTask());
        // Storage access is checked here as well as inside isMoveNeeded.
        boolean moveLandscapes_ = MoveLandscapesTask.isMoveNeeded(context) && Host.getInstance().getModel().getLandscapeStorage().hasAccess();
        if(moveLandscapes_) list.add(new MoveLandscapesTask());
    }
}
