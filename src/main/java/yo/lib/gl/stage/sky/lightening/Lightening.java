package yo.lib.gl.stage.sky.lightening;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

/**
 * One lightning bolt picture in the sky; its body is the bolt's sprite.
 */
public class Lightening extends DisplayObjectContainer {
	private DisplayObject myBody;

	public Lightening(DisplayObject body) {
		name = "lightening";
		myBody = body;
		addChild(body);
	}

	public DisplayObject getBody() {
		return myBody;
	}
}
