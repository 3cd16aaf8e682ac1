/*
 * Keeps one glyph cache per font style and packs glyph bitmaps left to right, row by row, into the
 * region named "reserved" of a sprite atlas texture. initialize must run before any glyph is
 * placed, because it reads that rectangle and texture and subscribes to the texture's reload
 * event. On reload, the packing cursor goes back to the reserved origin and every cache drops its
 * texture regions, so glyphs are uploaded again when next requested; after that this manager's own
 * reload event is dispatched.
 */
package rs.lib.render.font;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.HashMap;

import rs.lib.AppLog;
import rs.lib.display.Rectangle;
import rs.lib.core.display.font.FontStyle;
import rs.lib.core.display.font.FontManagerBase;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.texture.SceneRenderer;
import rs.lib.texture.Texture;

public class FontManager extends FontManagerBase {

	private HashMap<FontStyle, CharGlyphCache> fonts = new HashMap<FontStyle, CharGlyphCache>();

	/**
	 * Packing cursor inside the reserved area; rowHeight is the tallest bitmap in the current row.
	 */
	private int atlasX;
	private int atlasY;
	private int rowHeight = 0;
	private Texture textureManager;
	private int reservedX;
	private int reservedY;
	private int reservedWidth;
	private SceneRenderer renderer;

	private Listener reloadListener = new Listener() {
		@Override
		public void onEvent(Object data) {
			onTextureReload((Event)data);
		}

		public void onTextureReload(Event event) {
			AppLog.log("FontManager.onTextureReload()");
			atlasX = reservedX;
			atlasY = reservedY;
			rowHeight = 0;
			for (CharGlyphCache font: fonts.values()) {
				font.resetGlyphTextures();
			}
			
			FontManager.this.getOnReload().dispatch(null);
		}
	};
	
	public FontManager (SceneRenderer renderer) {
		this.renderer = renderer;
	}
	
	public void initialize (SpriteAtlas atlas) {
		Rectangle r = atlas.getRegionData("reserved");
		reservedX = (int)r.getX();
		reservedY = (int)r.getY();
		reservedWidth = (int)r.getWidth();
		textureManager = atlas.getTexture();
		atlasX = reservedX;
		atlasY = reservedY;
		rowHeight = 0;
		
		textureManager.getOnReload().add(reloadListener);
	}
	
	@Override
	public void dispose () {
		for (CharGlyphCache font: fonts.values()) {
			font.releaseGlyphs();
		}
		fonts = null;
		
		if (textureManager != null) {
			textureManager.getOnReload().remove(reloadListener);
			textureManager = null;
		}
	}
	
	/**
	 * Creates the cache for a style on first request; later requests with an equal style share it.
	 */
	public CharGlyphCache getFont (FontStyle fd) {
		CharGlyphCache font = fonts.get(fd);
		if (font == null) {
			font = new CharGlyphCache(this, fd);
			fonts.put(fd, font);
		}
		
		return font;
	}

	public Texture getTextureManager() {
		return textureManager;
	}
	
	/**
	 * Leaves a 1-pixel gap after each bitmap and below each row. With reservedX 0, width 256,
	 * atlasX 240 and w 20, the sum 261 is at least 256, so the bitmap starts a new row at y plus
	 * rowHeight plus 1.
	 */
	public Pair<Integer, Integer> placeBitmap (Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		
		// start a new row when the bitmap does not fit in the reserved area width
		if (atlasX + w + 1 >= reservedX + reservedWidth) {
			atlasX = reservedX;
			atlasY += rowHeight + 1;
			rowHeight = 0;
		}
		
	    // The upload is queued for the render thread while the position is returned at once.
	    renderer.getTextureManager().uploadSubImage(textureManager, atlasX, atlasY, bitmap);
	    
	    Pair<Integer, Integer> result = new Pair<Integer, Integer>(atlasX, atlasY);
	    
	    atlasX += w + 1;
	    rowHeight = Math.max(h, rowHeight);
	    
        // The atlas content changed, so its mipmaps are marked stale.
        textureManager.invalidateMipMapsGenerated();
		
		return result;
	}
}
