/*
 * Shows the terminal as a static object at distance 280 with a location label child. Each update
 * tints it for that distance and shows its lights only when the stage light is dark for people.
 */
package yo.lib.gl.terminal;

import rs.lib.display.DisplayObject;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class TerminalPart extends StaticObjectPart {
	public TerminalPart() {
		super("terminal_mc", 280);
		LandscapePart tip = new TerminalLabelPart();
		add(tip);
	}
	
	@Override
	protected void doUpdate() {
		boolean overcast = stageModel.light.isDarkForHuman();
		DisplayObject body = getContentContainer().getChildByName("body_mc");
		// With a "body_mc" child the body and any "snow_mc" are tinted separately; without one the
		// whole content is tinted as ground.
		if (body != null) {
			DisplayObject snow = getContentContainer().getChildByName("snow_mc");
				if (snow != null) setDistanceColorTransform(snow, 280, "snow");
		}
		else body = getContentContainer();
		setDistanceColorTransform(body, 280, "ground");
		
		DisplayObject lights = getContentContainer().getChildByName("lights_mc");
		// The lights are visible and tinted with the "light" tint only while isDarkForHuman is
		// true.
		lights.setVisible(overcast);
		if (overcast) setDistanceColorTransform(lights, 280, "light");
	}
}
