/*
 * Landscape part that loads the tree sprite only while the new year monitor says garlands should
 * show, and wraps the built symbol in a NewyearTree. The need for content is re-evaluated when
 * garland visibility or the day changes, and the tree is disposed before its content is removed.
 */
package yo.lib.gl.effects.newyearTree;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.sprite.SpriteTree;

import yo.lib.gl.stage.landscape.parts.SpriteTreePart;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class NewyearTreePart extends SpriteTreePart {
	private NewyearTree myTree;
	/**
	 * Runs updateContent whenever the monitor's garland visibility changes; it is subscribed only
	 * between doAttach and doDetach.
	 */
	private Listener onGarlandsVisibleChange = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			updateContent();
		}
	};

	public NewyearTreePart(float distance, String poleId, String styleId) {
		super("stage/newyearTree", poleId, styleId);
		myDistance = distance;
	}

	@Override
	protected void doAttach() {
		super.doAttach();
		stageModel.newYearMonitor.onGarlandsVisibleChange.add(onGarlandsVisibleChange);
	}

	@Override
	protected void doDetach() {
		stageModel.newYearMonitor.onGarlandsVisibleChange.remove(onGarlandsVisibleChange);
		super.doDetach();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta d) {
		// Only full or day deltas trigger updateContent; light changes are handled inside
		// NewyearTree.
		if (d.all || d.day) {
			updateContent();
		}
	}

	@Override
	protected void doPlay (boolean value) {
		if (myTree != null) {
			myTree.setPlay(value);
		}
	}
	
	@Override
	protected boolean doNeedContent () {
		YoStageModel stageModel = getStageModel();
		return stageModel.newYearMonitor.toShowGarlands();
	}

	
	@Override
	protected DisplayObjectContainer doCreateContent (SpriteTree content) {
		content.getTextureFactory().setFiltering(2);
		DisplayObjectContainer result = (DisplayObjectContainer)content.buildDisplayObject("NewyearTreeSymbol");
		if (result == null) {
			result = null;
		}
		else {
			myTree = new NewyearTree(getLandscapeView(), result);
			result.setScaleX(scale);
			result.setScaleY(scale);
			myTree.distance = myDistance;
			myTree.setPlay(isPlay());
		}
		
		return result;
	}

	@Override
	protected void doAfterAddContent() {
	}
	
	@Override
	protected void doBeforeRemoveContent() {
		myTree.dispose();
		myTree = null;
	}

}
