/*
 * Draws a nine-grid texture at any size, with the four corners kept at their size, the edges
 * stretched along one axis and the center stretched along both. The constructor makes one sprite
 * per grid part and scales the frame size and inner rectangle by scale. layout, run by the
 * SizeableImage size setters, places and scales the sprites from width and height.
 */
package rs.lib.gl.display;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.gl.sprite.NineGrid;
import rs.lib.texture.TextureRegion;
import rs.lib.texture.TextureSprite2;

public class NineSliceImage extends SizeableImage {

	private DisplayObjectContainer topLeft;
	private DisplayObjectContainer topCenter;
	private DisplayObjectContainer topRight;
	private DisplayObjectContainer middleLeft;
	private DisplayObjectContainer middleCenter;
	private DisplayObjectContainer middleRight;
	private DisplayObjectContainer bottomLeft;
	private DisplayObjectContainer bottomCenter;
	private DisplayObjectContainer bottomRight;
	/**
	 * The grid's inner rectangle in scaled units; its x and y are the left and top border sizes.
	 */
	private Rectangle borderRect;
	private float totalWidth;
	private float totalHeight;
	private float scale = 1;
	
	public NineSliceImage(NineGrid nineGrid)
	{
		this(nineGrid, 1);
	}
	public NineSliceImage(NineGrid nineGrid, float scale)
	{
		this.scale = scale;
        this.topLeft = new TextureSprite2(nineGrid.getTopLeft());
        this.topCenter = new TextureSprite2(nineGrid.getTopCenter());
        this.topRight = new TextureSprite2(nineGrid.getTopRight());
        this.middleLeft = new TextureSprite2(nineGrid.getMiddleLeft());
        this.middleCenter = new TextureSprite2(nineGrid.getCenter());
        this.middleCenter.name = "middleCenter";
        this.middleRight = new TextureSprite2(nineGrid.getMiddleRight());
        this.bottomLeft = new TextureSprite2(nineGrid.getBottomLeft());
        this.bottomCenter = new TextureSprite2(nineGrid.getBottomCenter());
        this.bottomRight = new TextureSprite2(nineGrid.getBottomRight());
		Rectangle r = nineGrid.getTexture().getFrame();
		this.totalWidth = r.getWidth() * scale;
		this.totalHeight = r.getHeight() * scale;
        addChild(this.topLeft);
        addChild(this.topCenter);
        addChild(this.topRight);
        addChild(this.middleLeft);
        addChild(this.middleCenter);
        addChild(this.middleRight);
        addChild(this.bottomLeft);
        addChild(this.bottomCenter);
        addChild(this.bottomRight);
        Rectangle nr = nineGrid.getRect();
        this.borderRect = new Rectangle(nr.getX() * scale, nr.getY() * scale, nr.getWidth() * scale, nr.getHeight() * scale);

	}
	
	@Override
	protected void layout() {
		Rectangle b = borderRect;
		
		// The stretch area is the target size minus both fixed borders. For example, with a frame
		// 30 wide, scale 1, an inner rectangle at x 10 with width 10, and a width of 100, the
		// middle width is 80 and scaleX is 8.
		float middleWidth = width - (totalWidth - b.getWidth());
		float middleHeight = height - (totalHeight - b.getHeight());
		float scaleX = middleWidth / b.getWidth();
		float scaleY = middleHeight / b.getHeight();

		// Right border size: in the example above, 30 - (10 + 10) = 10, so the right column starts
		// at x 90.
		float dx3 = totalWidth - (b.getX() + b.getWidth());
		
		// top-left
		topLeft.setScaleX(1 * scale);
		// The top-left corner is never moved; it stays at the origin and only gets the base scale.
		topLeft.setScaleY(1 * scale);
		
		// top-center
		topCenter.setX(b.getX());
		// Each stretch factor is multiplied by scale again, because the sprites hold unscaled
		// texture parts while borderRect is already in scaled units.
		topCenter.setScaleX(scaleX * scale);
		topCenter.setScaleY(1 * scale);
        
		// top-right
		topRight.setX(width - dx3);
		topRight.setScaleX(1 * scale);
		topRight.setScaleY(1 * scale);
		
		// middle-left
		middleLeft.setY(b.getY());
		middleLeft.setScaleX(1 * scale);
		middleLeft.setScaleY(scaleY * scale);
		
		// middle-center
		middleCenter.setX(b.getX());
		middleCenter.setY(b.getY());
		middleCenter.setScaleX(scaleX * scale);
		middleCenter.setScaleY(scaleY * scale);
		
		// middle-right
		middleRight.setX(width - dx3);
		middleRight.setY(b.getY());
		middleRight.setScaleX(1 * scale);
		middleRight.setScaleY(scaleY * scale);
		
		// bottom-left
		float dy3 = totalHeight - (b.getY() + b.getHeight());
		// The bottom row starts at the target height minus the bottom border, computed like dx3.
		float bottomY = height - dy3;
		
		bottomLeft.setX(0);
		bottomLeft.setY(bottomY );
		bottomLeft.setScaleX(1 * scale);
		bottomLeft.setScaleY(1 * scale);
		
		// bottom-center
		bottomCenter.setY(bottomY);
		bottomCenter.setX(b.getX());
		bottomCenter.setScaleX(scaleX * scale);
		bottomCenter.setScaleY(1 * scale);
		
		// bottom-right
		bottomRight.setX(width - dx3);
		bottomRight.setY(bottomY);
		bottomRight.setScaleX(1 * scale);
		bottomRight.setScaleY(1 * scale);
	}

	public void replaceTopLeft() {
		// Swaps the corner for a sprite showing the center texture, sized to the old corner's
		// frame. Because it is stored in the same field, the next layout places and scales it like
		// the original.
		Rectangle r = ((TextureSprite2)topLeft).getTexture().getFrame();
		removeChild(topLeft);
		TextureRegion texture = ((TextureSprite2)middleCenter).getTexture();
		TextureSprite2 cornerSprite = new TextureSprite2(texture);
		cornerSprite.setSize(r.getWidth(), r.getHeight());
		topLeft = cornerSprite;
		addChild(cornerSprite);
	}

	public void replaceTopRight() {
		Rectangle r = ((TextureSprite2)topRight).getTexture().getFrame();
		removeChild(topRight);
		TextureRegion texture = ((TextureSprite2)middleCenter).getTexture();
		TextureSprite2 cornerSprite = new TextureSprite2(texture);
		cornerSprite.setSize(r.getWidth(), r.getHeight());
		topRight = cornerSprite;
		addChild(cornerSprite);
	}

	public void replaceBottomLeft() {
		Rectangle r = ((TextureSprite2)bottomLeft).getTexture().getFrame();
		removeChild(bottomLeft);
		TextureRegion texture = ((TextureSprite2)middleCenter).getTexture();
		TextureSprite2 cornerSprite = new TextureSprite2(texture);
		cornerSprite.setSize(r.getWidth(), r.getHeight());
		bottomLeft = cornerSprite;
		addChild(cornerSprite);
	}

}
