/*
 * Wraps one bolt sprite as the only child of a named container, so it can be placed and shown as a
 * unit.
 */
package yo.lib.gl.stage.sky.lightening;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.texture.TextureSprite2;

/**
 * One lightning bolt picture in the sky; its body is the bolt's sprite.
 */
public class Lightening extends DisplayObjectContainer {
	private TextureSprite2 myBody;

	public Lightening(TextureSprite2 body) {
		name = "lightening";
		myBody = body;
		addChild(body);
	}

	public TextureSprite2 getBody() {
		return myBody;
	}
}
