/*
 * Loads a sprite tree from disk the first time this landscape part needs content, then builds,
 * adds and removes a display container from that tree as attachment and doNeedContent() change.
 * updateContent() compares the wanted state with myContentRequested and either removes the content
 * or requests it. A request starts the single preload task, or adds the content at once if that
 * task has already finished without error. Subclasses supply doNeedContent() and doCreateContent()
 * and may hook the add and remove steps.
 */
package yo.lib.gl.stage.landscape.parts;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.gl.sprite.SpriteTreeDiskLoadTask;
import rs.lib.gl.sprite.SpriteTreeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;

import yo.lib.gl.stage.landscape.LandscapePart;

public abstract class SpriteTreePart extends LandscapePart {
	protected DisplayObjectContainer myContent;

	/**
	 * Created once by preload() and kept across detach and attach, so a later request reuses the
	 * loaded tree; it is cleared only in doDispose().
	 */
	private SpriteTreeTask myPreloadTask;
	private Task2.OnFinishListener onPreloadFinish = new Task2.OnFinishListener() {
		@Override
		public void onFinish(TaskEvent e) {
			if (myPreloadTask.isCancelled() || myPreloadTask.getError() != null) {
				return;
			}
			// The part may have been detached while the file was loading.
			if (!myIsAttached) {
				return;
			}
			// Checked again because the need can change during the load, and addContent() throws
			// when content is not needed.
			if (doNeedContent()) {
				addContent();	
			}
			
		}
	};
	public float scale = 1;
	
	/**
	 * Holds the last wanted state, not whether content exists: it turns true as soon as loading
	 * starts.
	 */
	private boolean myContentRequested = false;
	private String myFilePath;
	
	public SpriteTreePart (String filePath, String name, String id) {
		super(name, id);
		myFilePath = filePath;
	}

	protected void doBeforeRemoveContent () {
		
	}
	
	protected void doAfterAddContent () {
		
	}
	
	@Override
	protected void doDispose () {
		if (myPreloadTask != null) {
			if (myPreloadTask.isRunning()) myPreloadTask.cancel();
			myPreloadTask.dispose();
			myPreloadTask = null;
		}
	}
	
	@Override
	protected void doAttach() {
		updateContent();
	}

	@Override
	protected void doDetach() {
		if (myContentRequested) {
			myContentRequested = false;
			removeContent();
		}
	}
	
	protected void updateContent () {
		boolean need = doNeedContent();
		// Acts only on a change, so a repeat call while a load is still running leaves that load
		// alone.
		if (myContentRequested != need) {
			myContentRequested = need;
			if (!need) {
				removeContent();
			}
			else {
				requestContent();
			}
		}
	}
	
	private void requestContent() {
		if (myPreloadTask == null) {
			preload();
		}
		else {
			// While the task runs, the finish listener adds content later; a task that ended with
			// an error adds nothing here.
			if (!myPreloadTask.isRunning() && myPreloadTask.getError() == null) {
				addContent();
			}
		}
	}
	
	private void addContent() {
		if (myContent != null) {
			throw new RuntimeException("myContent is already added, this=" + this + ", myLandscape=" + myLandscape);
		}

		SpriteTree spriteTree = myPreloadTask.getTree();
		if (!doNeedContent()) {
			throw new RuntimeException("content is not needed, this=" + this + ", myLandscape=" + myLandscape); 
		}

		
		myContent = doCreateContent(spriteTree);
		if (myContent == null) {
			throw new RuntimeException("myContent is null, this=" + this + ", myLandscape=" + myLandscape);
		}
		getContentContainer().addChild(myContent);
		doAfterAddContent();
	}
	
	private void removeContent () {
		if (myContent != null) {
			doBeforeRemoveContent();
			myContent.parent.removeChild(myContent);
			myContent = null;
		}
	}
	
	private void preload() {
		if (myPreloadTask == null) {
			String path = stageModel.clipDir + "/" + myFilePath;
			myPreloadTask = new SpriteTreeDiskLoadTask(getYoStage().getRenderer(), path);
			myPreloadTask.setOnFinishCallback(onPreloadFinish);
			myPreloadTask.start();
		}
	}
	
	protected SpriteTree getSpriteTree () {
		return myPreloadTask.getTree();
	}
	
	protected abstract DisplayObjectContainer doCreateContent (SpriteTree spriteTree);

	protected abstract boolean doNeedContent ();
}
