/*
 * Draws another display object mirrored vertically at half height inside a box that clips to its
 * bounds, with a color rect laid over the whole box. The inner sprite draws no texture of its own:
 * during its render pass it puts its world transform and clip rect on the renderer as temporary
 * fields, draws the source through them, and then clears them.
 */
package rs.lib.texture;

import rs.lib.display.DisplayObject;
import rs.lib.gl.display.Box;

public class ReflectionView extends Box {

	private DisplayObject source;
	private ReflectionContent reflection;
	private ColorRect gradient;
	private float offset;
	
	public ReflectionView() {
		setClipToBounds(true);
		
		reflection = new ReflectionContent();
		// A negative scale flips the content, and 0.5 halves its height.
		reflection.setScaleY(-0.5f);
		addChild(reflection);
		
		gradient = new ColorRect();
		addChild(gradient);
		gradient.setVertexColor(0, 0, 0.4f);
		gradient.setVertexColor(1, 0, 0.4f);
		gradient.setVertexColor(2, 0, 1f);
		gradient.setVertexColor(3, 0, 1f);
	}

	@Override
	protected void doLayout () {
		// Only the overlay is sized; the mirrored content keeps the source's size, scaled.
		gradient.setWidth(myWidth);
		gradient.setHeight(myHeight);
	}

	public void setSource(DisplayObject source) {
		this.source = source;
	}
	

	public void setOffset(float offset) {
		if (this.offset != offset) {
			this.offset = offset;
			// Scaling the offset keeps it in source units: offset 100 with scale -0.5 gives y 50.
			reflection.setY(-this.offset * reflection.getScaleY());
		}
	}
	
	private class ReflectionContent extends TextureSprite {

		@Override
		protected void doInit() {
		}
		
        @Override
        protected void doRender(float[] parentWorldTransform) {
        	
            SceneRenderer renderer = (SceneRenderer)((GameStage)getStage()).getRenderer();
        	// Set before drawObject and cleared afterwards so that other objects drawn later are
        	// not affected.
        	renderer.scratchMatrix = getWorldTransform();
        	renderer.overlay = getWorldClipRect();
        	
        	if (source != null) {
        		renderer.drawObject(source);
        	}
        	
        	renderer.scratchMatrix = null;
        	renderer.overlay = null;
       }
	}
}
