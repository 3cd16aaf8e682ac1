/*
 * Base display box for a sky: it creates a SkyModel from the stage model, listens for its changes
 * only while content is visible, and forwards each change to doSkyModelChange for subclasses.
 */
package yo.lib.gl.stage.sky;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.core.event.Listener;
import rs.lib.event.DataEvent;
import rs.lib.gl.display.Box;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.sky.model.SkyModel;

public class Sky extends Box {

	private Listener onSkyModelChange = e->doSkyModelChange((DataEvent)e);
	protected YoStage myYoStage;
	protected SkyModel myModel;

	public Sky(YoStage stage) {
		super();
		myYoStage = stage;
		myModel = new SkyModel(stage.getModel());
		myModel.useHackScreenGap = false;
	}

	@Override
	protected void doDispose() {
		super.doDispose();

		myYoStage = null;
		myModel.dispose();
		myModel = null;
	}

	@Override
	protected void setContentVisible(boolean value) {
		// The early return keeps the listener from being added or removed twice for the same
		// state.
		if (myIsContentVisible == value) return;
		super.setContentVisible(value);
		if (value) myModel.onChange.add(onSkyModelChange);
		else  myModel.onChange.remove(onSkyModelChange);
	}

	protected void doSkyModelChange(DataEvent e) {
	}

	public YoStage getYoStage() {
		return myYoStage;
	}

	public SkyModel getModel () {
		return myModel;
	}

	/**
	 * Gives every Box child the bounds 0, 0, width, height; other display objects keep their own
	 * bounds.
	 */
	protected void layoutExpandChildren() {
		ArrayList<DisplayObject> list = getChildren();
		int count = list.size();
		for(int i = 0; i < count; i++ ) {
			DisplayObject obj = list.get(i);
			if (!(obj instanceof Box)) continue;
			Box b = (Box)obj;
			b.setBounds(0, 0, getWidth(), getHeight());
		}
	}
}
