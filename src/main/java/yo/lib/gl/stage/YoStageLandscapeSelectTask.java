/*
 * A composite task that loads one landscape by id and installs it on a YoStage. doInit builds the
 * child load task through LandscapeLoadTaskFactory and adds it. When the child finishes,
 * onLoadFinish ignores cancelled loads, sets the stage's preview flag, calls setLandscape, clears
 * its reference and asks the render context to redraw.
 */
package yo.lib.gl.stage;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;

public class YoStageLandscapeSelectTask extends CompositeTask {

    private final YoStage myYoStage;
    /**
     * Must be set before the load finishes; the stage flag becomes true only if the load also
     * succeeds.
     */
    public boolean preview = false;
    private final String myLandscapeId;
    private LandscapeLoadTask myLandscapeLoadTask;
    private Task2.OnFinishListener onLoadFinish = new Task2.OnFinishListener() {
        @Override
        public void onFinish(TaskEvent event) {
            // The reference is cleared after each handled finish, so a second callback is logged
            // as an exception rather than applied twice.
            if (myLandscapeLoadTask == null) {
                Crashlytics.logException(new IllegalStateException("myLandscapeLoadTask is null"));
                return;
            }
            if (myLandscapeLoadTask.isCancelled()) {
                // A cancelled load leaves the stage untouched.
                myLandscapeLoadTask = null;
                return;
            }
            myYoStage.landscapePreview = preview && myLandscapeLoadTask.isSuccess();
            // After a failed load the landscape may be null, and setLandscape then shows the stub.
            Landscape l = myLandscapeLoadTask.landscape;
            myYoStage.setLandscape(l);
            myLandscapeLoadTask = null;
            // ask the renderer's view to draw the new landscape
            myYoStage.getRenderer().getRenderContext().requestRender();
        }
    };

    public YoStageLandscapeSelectTask(YoStage yoStage, String landscapeId) {
        myYoStage = yoStage;
        myLandscapeId = landscapeId;
        setName("YoStageLandscapeSelectTask, landscapeId=" + landscapeId);
    }

    @Override
    protected void doInit() {
        // With a null id, no child task is added, so the stage is never changed.
        if (myLandscapeId == null) {
            AppLog.assertFailed("YoStageLandscapeSelectTask.doInit(), landscapeId=null, skipped");
            return;
        }
        LandscapeLoadTask landscapeLoadTask = LandscapeLoadTaskFactory.build(myYoStage, myLandscapeId);
        myLandscapeLoadTask = landscapeLoadTask;
        landscapeLoadTask.setOnFinishCallback(onLoadFinish);
        add(landscapeLoadTask);
    }

    public String getLandscapeId() {
        return myLandscapeId;
    }
}
