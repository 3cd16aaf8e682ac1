/*
 * Hosts a texture sprite in a square control sized to the sprite's larger side, centred and
 * pivoted so setDirection rotates it in place, with an extra half turn added.
 */
package yo.lib.gl.ui;

import rs.lib.gl.control.Control;
import rs.lib.texture.TextureSprite2;

public class ArrowControl extends Control {
	private TextureSprite2 myImage;

	public ArrowControl(TextureSprite2 image) {
		myImage = image;
		float s = Math.max(image.getWidth(), image.getHeight());
		setSize(s, s);
		// The pivot is set in unscaled image units, so the scaled size is divided by the sprite's
		// scale.
		image.setPivotX((float)Math.floor(image.getWidth()/2/image.getScaleX()));
		image.setPivotY((float)Math.floor(image.getHeight()/2/image.getScaleY()));
		image.setX((float)Math.floor(s/2));
		image.setY((float)Math.floor(s/2));
		addChild(image);
	}
	
	public void setDirection(float direction) {
		myImage.setRotation((float) (direction + Math.PI));
	}

	public TextureSprite2 getImage() {
		return myImage;
	}

}
