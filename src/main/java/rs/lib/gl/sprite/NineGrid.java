/*
 * Cuts a texture region into nine sub-regions for nine-slice drawing. The given rectangle marks
 * the center cell inside the region, divided by the base texture's hack scale; corner and edge
 * sizes follow from its offsets and the frame size, and every part is fixed at construction.
 */
package rs.lib.gl.sprite;

import rs.lib.display.Rectangle;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureRegion;

public class NineGrid {

	private TextureRegion texture;
	private Rectangle rect;
	private TextureRegion topLeft;
	private TextureRegion topCenter;
	private TextureRegion topRight;
	private TextureRegion middleLeft;
	private TextureRegion center;
	private TextureRegion middleRight;
	private TextureRegion bottomLeft;
	private TextureRegion bottomCenter;
	private TextureRegion bottomRight;

	public NineGrid(TextureRegion region, Rectangle r) {
		this.texture = region;
		// Copied so that the division below leaves the caller's rectangle unchanged.
		this.rect = new Rectangle(r.getX(), r.getY(),  r.getWidth(), r.getHeight());
		
		// Example: with dpr 2, a rectangle (20, 10, 40, 30) becomes (10, 5, 20, 15).
		float dpr = region.getBaseTexture().getHackScale();
		rect.setX(rect.getX()/dpr);
		rect.setY(rect.getY()/dpr);
		rect.setWidth(rect.getWidth()/dpr);
		rect.setHeight(rect.getHeight()/dpr);
		
		Rectangle tRect = region.getFrame();
		Texture t = region.getBaseTexture();
		
		float x = tRect.getX();
		float y = tRect.getY();
		float width = tRect.getWidth();
		float height = tRect.getHeight();
		
		// r1 is the left column width, r2 the top row height, r3 the center width and r4 the
		// center height, all relative to the frame.
		float r1 = rect.getX();
		float r2 = rect.getY();
		float r3 = rect.getWidth();
		float r4 = rect.getHeight();
		
		// Right column and bottom row take the remainder: frame width 64 with r1 10 and r3 20
		// gives r5 = 34.
		float r5 = width - (r1 + r3);
		float r6 = height - (r2 + r4);
		
		// Every cell is offset by the frame origin, so it addresses the same area of the shared
		// base texture.
		topLeft = new TextureRegion(t, new Rectangle(x, y, r1, r2));
		topCenter = new TextureRegion(t, new Rectangle(x + r1, y, r3, r2));
		topRight = new TextureRegion(t, new Rectangle(x + r1 + r3, y, width - (r1 + r3), r2));
		
		middleLeft = new TextureRegion(t, new Rectangle(x, y + r2, r1, r4));
		center = new TextureRegion(t, new Rectangle(x + r1, y + r2, r3, r4));
		middleRight = new TextureRegion(t, new Rectangle(x + r1 + r3, y + r2, r5, r4));
		
		bottomLeft = new TextureRegion(t, new Rectangle(x, y + r2 + r4, r1, r6));
		bottomCenter = new TextureRegion(t, new Rectangle(x + r1, y + r2 + r4, r3, r6));
		bottomRight = new TextureRegion(t, new Rectangle(x + r1 + r3, y + r2 + r4, r5, r6));
	}

	public TextureRegion getBottomCenter() {
		return bottomCenter;
	}

	public TextureRegion getBottomLeft() {
		return bottomLeft;
	}

	public TextureRegion getBottomRight() {
		return bottomRight;
	}

	public TextureRegion getCenter() {
		return center;
	}

	public TextureRegion getMiddleLeft() {
		return middleLeft;
	}

	public TextureRegion getMiddleRight() {
		return middleRight;
	}

	public Rectangle getRect() {
		return rect;
	}

	public TextureRegion getTexture() {
		return texture;
	}

	public TextureRegion getTopCenter() {
		return topCenter;
	}

	public TextureRegion getTopLeft() {
		return topLeft;
	}

	public TextureRegion getTopRight() {
		return topRight;
	}

}
