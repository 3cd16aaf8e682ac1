/*
 * Looks up the landscape's registered info by id, instantiates its class, initializes it with the
 * stage and info, and adds the landscape's preload task as a child so this composite task finishes
 * after preloading. A SkyLandscape is built directly from the stage and skips both init and
 * preload. If the task is cancelled after it started, the created landscape is disposed and
 * cleared.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.task.TaskEvent;
import rs.lib.TaskError;

import yo.lib.gl.stage.YoStage;

public class LandscapeClassLoadTask extends LandscapeLoadTask {
	private String myLandscapeId;

	public LandscapeClassLoadTask(YoStage stage, String landscapeId) {
		super(stage, landscapeId);
		myLandscapeId = landscapeId;
        setName("LandscapeClassLoadTask, landscapeId=" + landscapeId);
	}
	
	@Override
	protected void doInit() {
        super.doInit();
        LandscapeInfo info = LandscapeInfoCollection.geti().get(myLandscapeId);
		// An unknown id finishes the task with an error instead of throwing, and the return keeps
		// the null info from being used.
		if(info == null) {
            TaskError error = new TaskError("error", "LandscapeClassLoadTask.doInit(), LandscapeInfo not found, id=" + myLandscapeId);
            errorFinish(error);
            return;
        }
        Class<Landscape> landscapeClass = info.getLandscapeClass();
        if((Class<?>) landscapeClass == SkyLandscape.class) {
            landscape = new SkyLandscape(myYoStage);
            return;
        }
        try {
            landscape = landscapeClass.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        landscape.init(myYoStage, info);
       	add(landscape.createPreloadTask(myYoStage), false);
	}
	
	@Override
	protected void doFinish(TaskEvent event) {
		super.doFinish(event);		
		if(this.isCancelled() && isStarted()) {
			landscape.dispose();
			landscape = null;
		}
	}
}
