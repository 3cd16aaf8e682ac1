/*
 * Stretches a texture that is split into three parts along one direction. The first and last parts
 * keep their length along that axis, the middle part fills the rest, and all three are scaled
 * across the other axis to fill it. The constructor places the parts in texture units and sets the
 * initial size to the scaled frame, which runs layout. If the direction matches neither constant,
 * nothing is placed or laid out.
 */
package rs.lib.gl.display;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.gl.sprite.RegionSplit;
import rs.lib.texture.TextureSprite2;
import rs.lib.util.ObjectUtils;

public class ThreeSliceImage extends SizeableImage {

	private RegionSplit settings;
	private float scale = 1.0f;
	private DisplayObjectContainer startImage;
	private DisplayObjectContainer middleImage;
	private DisplayObjectContainer endImage;
	private float middleSize;
	
	public ThreeSliceImage(RegionSplit settings) {
		this(settings, 1.0f);
	}
	
	public ThreeSliceImage(RegionSplit settings, float scale) {
		this.settings = settings;
		this.scale = scale;
				
		startImage = new TextureSprite2(settings.getFirstPart());
		// middleImage shows the last part and endImage the middle part; the placement below and
		// layout both treat them this way.
		middleImage = new TextureSprite2(settings.getLastPart());
		endImage = new TextureSprite2(settings.getMiddlePart());
		
		addChild(startImage);
        addChild(middleImage);
        addChild(endImage);
        
        float t1 = settings.getFirstSize();
        float t2 = settings.getLastSize();
        Rectangle r = settings.getTexture().getFrame();
        if (ObjectUtils.equal(settings.getDirection(), RegionSplit.HORIZONTAL))
        {
        	// Unscaled length left for the stretched part: frame length minus the two fixed parts.
        	middleSize = r.getWidth() - t1 - t2;
        	middleImage.setX(t1 + middleSize);
        	endImage.setX(t1);
        }
        else
        if (ObjectUtils.equal(settings.getDirection(), RegionSplit.VERTICAL))
        {
        	middleSize = r.getHeight() - t1 - t2;
        	middleImage.setY(t1 + middleSize);
        	endImage.setY(t1);
        }
        
        // initialize size
        setSize(r.getWidth() * scale, r.getHeight() * scale);
	}
	
	@Override
	protected void layout() {
		Rectangle r = settings.getTexture().getFrame();
		if (ObjectUtils.equal(settings.getDirection(), RegionSplit.HORIZONTAL)) {
			float t1 = settings.getFirstSize() * scale;
			float t2 = settings.getLastSize() * scale;
			// Cross-axis stretch. The result, times scale, makes each part as tall as height.
			float scaleY = height / (r.getHeight() * scale);

			startImage.setScaleX(1 * scale);
			startImage.setScaleY(scaleY * scale);
			endImage.setX(t1);
			// Stretch for the middle part: with a frame 100 wide, fixed parts of 20 each, scale 1
			// and a width of 160, s1 is 120 and scaleX is 120/60 = 2.
			float s1 = width - t1 - t2;
			float scaleX = s1 / (middleSize * scale);
			endImage.setScaleX(scaleX * scale);
			endImage.setScaleY(scaleY * scale);
			
			// The last part is pinned to the far edge, its start at width minus its scaled length.
			middleImage.setX(width - t2);
			middleImage.setScaleX(1 * scale);
			middleImage.setScaleY(scaleY * scale);
		}
		else
		if (ObjectUtils.equal(settings.getDirection(), RegionSplit.VERTICAL)) {
			float t1 = settings.getFirstSize() * scale;
			float t2 = settings.getLastSize() * scale;
			float scaleX = width / (r.getWidth() * scale);
			startImage.setScaleX(scaleX * scale);
			startImage.setScaleY(1 * scale);
			endImage.setY(t1);
			endImage.setScaleX(scaleX * scale);
			float s1 = height - t1 - t2;
			float scaleY = s1 / (middleSize * scale);
			endImage.setScaleY(scaleY * scale);
			
			middleImage.setY(height - t2);
			middleImage.setScaleX(scaleX * scale);
			middleImage.setScaleY(1 * scale);
		}
	}

}
