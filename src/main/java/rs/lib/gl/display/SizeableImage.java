/*
 * Stores an explicit width and height and calls layout after each change; setWidth and setHeight
 * skip unchanged values, while setSize always re-lays out.
 */
package rs.lib.gl.display;

import rs.lib.display.DisplayObjectContainer;

/**
 * A scalable image having explicit width and height, laid out by subclasses
 */
public class SizeableImage extends DisplayObjectContainer {
	protected float width;
	protected float height;
	
	public void setSize(float width, float height) {
		this.width = width;
		this.height = height;
		layout();
	}
	
	protected void layout () {
		// Subclasses must override this; the base throws on the first resize.
		throw new RuntimeException("override SizeableImage.layout() method");
	}
	
	public void setWidth(float value) {
		if (width == value) return;
		width = value;
		layout();
	}
	
	public float getWidth() {
		return width;
	}
	
	public void setHeight(float value) {
		if (height == value) return;
		height = value;
		layout();
	}
	
	public float getHeight() {
		return height;
	}
}
