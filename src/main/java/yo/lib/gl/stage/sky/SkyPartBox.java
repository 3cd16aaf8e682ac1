/*
 * Base for boxes inside a Sky: it reaches the SkyModel through the owning sky and, like Sky,
 * subscribes to model changes only while its content is visible, passing them to doSkyChange.
 */
package yo.lib.gl.stage.sky;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.core.event.Listener;
import rs.lib.event.DataEvent;
import rs.lib.gl.display.Box;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.sky.model.SkyModel;

public class SkyPartBox extends Box {

	private Listener onSkyModelChange = e->doSkyChange((DataEvent)e);
	protected Sky mySky;

	public SkyPartBox(Sky sky) {
		super();

		mySky = sky;
	}

	@Override
	protected void setContentVisible(boolean value) {
		if (myIsContentVisible == value) return;
		super.setContentVisible(value);
		if (value) 
			getSkyModel().onChange.add(onSkyModelChange);
		else  
			getSkyModel().onChange.remove(onSkyModelChange);
	}

	protected void doSkyChange(DataEvent e) {
	}

	/**
	 * Reads the model from the sky on each call, so it returns null once Sky.doDispose has cleared
	 * it.
	 */
	public SkyModel getSkyModel() {
		return mySky.getModel();
	}

	public YoStageModel getStageModel() {
		return getSkyModel().stageModel;
	}

	/**
	 * Same stretching as Sky.layoutExpandChildren: each Box child fills this box and non-Box
	 * children are skipped.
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
