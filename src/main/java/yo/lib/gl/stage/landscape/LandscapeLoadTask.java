/*
 * Base composite task for loading a landscape: it holds the stage, the target id and the resulting
 * landscape, and drops its stage reference once the task finishes.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;

import yo.lib.gl.stage.YoStage;

public class LandscapeLoadTask extends CompositeTask {
	public Landscape landscape;
	protected YoStage myYoStage;
	public String landscapeId;

	public LandscapeLoadTask(YoStage stage, String landscapeId) {
		myYoStage = stage;
        this.landscapeId = landscapeId;
	}
	
	@Override
	protected void doFinish(TaskEvent event) {
		super.doFinish(event);
		myYoStage = null;
	}
}
