/*
 * Splits a texture region into three strips along one axis, horizontal by default. Both sizes are
 * divided by the base texture's hack scale; the first strip takes firstSize, the middle strip
 * takes the lastSize argument, and the final strip takes what remains of the frame, which is the
 * value getLastSize reports. Direction is compared by value with HORIZONTAL and VERTICAL, and any
 * other string leaves all three parts null.
 */
package rs.lib.gl.sprite;

import rs.lib.display.Rectangle;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureRegion;
import rs.lib.util.ObjectUtils;

public class RegionSplit {
	public static String HORIZONTAL = "horizontal";
	public static String VERTICAL = "vertical";
	
	private TextureRegion texture;
	private float firstSize;
	private float lastSize;
	
	private String direction;
	
	private TextureRegion firstPart;
	private TextureRegion lastPart;
	private TextureRegion middlePart;
	
	public RegionSplit(TextureRegion region, float firstSize, float lastSize) {
		this(region, firstSize, lastSize, HORIZONTAL);
	}

	public RegionSplit(TextureRegion region, float firstSize, float lastSize, String direction) {
		float dpr = region.getBaseTexture().getHackScale();
		
		// Example: with dpr 2, a firstSize of 20 becomes 10.
		firstSize = firstSize/dpr;
		lastSize = lastSize/dpr;

		this.texture = region;
		this.firstSize = firstSize;
		this.direction = direction;
		
		Rectangle r = region.getFrame();
		float x = r.getX();
		float y = r.getY();
		float rWidth = r.getWidth();
		float rHeight = r.getHeight();
		
		Texture t = region.getBaseTexture();
		if (ObjectUtils.equal(direction, HORIZONTAL)) {
			firstPart = new TextureRegion(t, new Rectangle(x, y,  firstSize, rHeight));
	
			middlePart = new TextureRegion(t, new Rectangle(x + firstSize, y,  lastSize, rHeight));
			
			// Example: frame width 100, firstSize 10, lastSize 30 gives a middle strip of width 30
			// at x + 10, and a last strip of width 60 at x + 40 reported as lastSize.
			this.lastSize = rWidth - (firstSize + lastSize);
			lastPart = new TextureRegion(t, new Rectangle(x + firstSize + lastSize, y, rWidth - (firstSize+lastSize), rHeight));
		}
		else if (ObjectUtils.equal(direction, VERTICAL)) {
			firstPart = new TextureRegion(t, new Rectangle(x, y, rWidth, firstSize));
	
			middlePart = new TextureRegion(t, new Rectangle(x, y + firstSize, rWidth, lastSize));
			
			// The same arithmetic as the horizontal case, applied to heights along y.
			this.lastSize = rHeight - (firstSize + lastSize);
			lastPart = new TextureRegion(t, new Rectangle(x, y + firstSize + lastSize, rWidth, rHeight - (firstSize+lastSize)));
			
		}
	}

	public String getDirection() {
		return direction;
	}

	public TextureRegion getFirstPart() {
		return firstPart;
	}

	public float getFirstSize() {
		return firstSize;
	}

	public TextureRegion getLastPart() {
		return lastPart;
	}

	public float getLastSize() {
		return lastSize;
	}

	public TextureRegion getTexture() {
		return texture;
	}

	public TextureRegion getMiddlePart() {
		return middlePart;
	}
}
