/*
 * Runs a MoveLandscapesTask, publishes STARTED and FINISHED through an injected ProgressState
 * LiveData, and fires finishedSignal once the task ends.
 */
package yo.host.ui.landscape.controllers;

import androidx.lifecycle.MutableLiveData;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.core.event.Signal;
import rs.lib.event.EventDispatcher;
import rs.lib.util.ObjectUtils;

import yo.host.migration.MoveLandscapesTask;
import yo.host.ui.landscape.event.model.ProgressState;

public final class LandscapeMigrationController {

    private MutableLiveData<ProgressState> viewState;
    private MoveLandscapesTask migrationTask;
    public final EventDispatcher<Object> finishedSignal;


    public LandscapeMigrationController() {
        this.finishedSignal = new EventDispatcher<>();
    }

    /**
     * Only detaches the finish listeners and drops the reference, so the view state and
     * finishedSignal are not updated for this run.
     */
    public final void cancelMigration() {
        if (migrationTask != null) {
            Signal<Event> onFinishSignal = migrationTask.getOnFinishSignal();
            if (onFinishSignal != null) {
                onFinishSignal.clear();
            }

            migrationTask = null;
        }

    }

    public final void setViewState(MutableLiveData<ProgressState> viewState) {
        this.viewState = viewState;

    }

    public final void startMigration() {
        String tag = "LandscapeMigrationController";
        AppLog.logFormattedIfDebug(tag, "migrateToStorage");
        // A second migration may not start while one is tracked; setViewState must have been
        // called first.
        ObjectUtils.assertNull(this.migrationTask, "Ouch!");
        ObjectUtils.assertMainThread();

        viewState.setValue(ProgressState.STARTED);
        MoveLandscapesTask task = new MoveLandscapesTask();
        task.getOnFinishSignal().addOnce(new Listener() {
            public void onEvent(Object e) {
                this.onFinish((Event) e);
            }

            public final void onFinish(Event event) {
                viewState.setValue(ProgressState.FINISHED);
                // The task is cleared before finishedSignal is dispatched, so a listener may start
                // a new migration without failing the null check above.
                migrationTask = null;
                finishedSignal.dispatch(null);
            }
        });
        this.migrationTask = task;
        task.start();

    }
}
