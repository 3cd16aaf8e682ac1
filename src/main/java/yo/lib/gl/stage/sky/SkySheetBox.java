/*
 * Draws the sky gradient as up to three stacked coloured quads, one per pair of neighbouring
 * gradient stops. It listens to the SkyModel while on stage, shows the quads only when the
 * overcast transition phase equals 1 and content is visible, and then invalidates so doValidate
 * rebuilds them.
 */
package yo.lib.gl.stage.sky;

import java.util.ArrayList;

import rs.lib.color.gradient.GradientStop;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.core.event.Listener;
import rs.lib.gl.display.Box;
import rs.lib.texture.ColorRect;

import yo.lib.gl.stage.sky.model.SkyModel;

public class SkySheetBox extends Box {

	private final SkyModel mySkyModel;
	private DisplayObjectContainer myContainer;
	private rs.lib.texture.ColorRect[] myQuads;

	public SkySheetBox(SkyModel skyModel) {
		super();

		mySkyModel = skyModel;
		myContainer = new DisplayObjectContainer();
		addChild(myContainer);

		float w = myWidth;
		float h = myHeight;

		int count = 3;
		myQuads = new rs.lib.texture.ColorRect[count];
		for(int i = 0; i < count; i++ ) {
			rs.lib.texture.ColorRect quad = new rs.lib.texture.ColorRect();
			quad.name = "quad_" + i;
			quad.setWidth(w);
			quad.setHeight(h);
			myQuads[i] = quad;
			myContainer.addChild(quad);
		}
	}

	private Listener onSkyChange = e->update();
	
	@Override
	public void doStageAdded(){
		super.doStageAdded();
		mySkyModel.onChange.add(onSkyChange);
	}

	@Override
	public void doStageRemoved () {
		mySkyModel.onChange.remove(onSkyChange);
		super.doStageRemoved();
	}
	
	@Override
	protected void doContentVisible(boolean value) {
		if (value) {
			update();
		}
	}

	private void update() {
		boolean v = mySkyModel.momentModel.weather.sky.getOvercastTransitionPhase() == 1;
		if (v && isContentVisible()) v = true;
		else v = false;
		myContainer.setVisible(v);
		if (v) invalidate();
	}

	@Override
	protected void doValidate() {
		float h = getHeight();
		// Needs at least one stop and at most four, since the three quads cover the gaps between
		// stops.
		ArrayList<GradientStop> list = mySkyModel.getGradient();
		int n = list.size();
		int c0 = list.get(0).color;
		float y0 = 0;
		for(int i = 1; i < n; i++ ) {
			GradientStop stop = list.get(i);
			rs.lib.texture.ColorRect q = myQuads[i - 1];
			q.setVisible(true);
			int c = stop.color;
			// Vertices 0 and 1 take the previous stop's colour and vertices 2 and 3 this stop's,
			// blending between neighbouring stops.
			q.setVertexColor(0, c0);
			q.setVertexColor(1, c0);
			q.setVertexColor(2, c);
			q.setVertexColor(3, c);
			q.setX(0);
			q.setY(y0);
			q.setWidth(Math.round(getWidth()));
			// Stop positions run on a 0 to 255 scale: with height 400 and position 128, y1 =
			// floor(400*128/255) = 200.
			int y1 = (int)Math.floor((h * stop.position / 0xff));
			q.setHeight(Math.round(y1 - y0));
			// Each quad starts where the previous one ended, so the bands meet without gaps.
			y0+=q.getHeight();
			c0 = stop.color;
		}

		// Quads beyond the n - 1 in use are hidden; with a single stop all three are.
		for(int i = n - 1; i < myQuads.length; i++ ) {
			rs.lib.texture.ColorRect q = myQuads[i];
			q.setVisible(false);
		}
	}

}
