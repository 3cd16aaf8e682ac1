/*
 * Lays out a string as rows of glyph sprites in two stages. layoutLines() splits and wraps the
 * text and measures it whenever a property changes. buildGlyphs() turns those lines into child
 * sprites, but only while the field is on a stage whose font manager has a texture manager. Every
 * setter that changes the look calls invalidate(), which runs both stages. myGlyphsValid keeps a
 * build from repeating; a font reload and leaving the stage clear it. Children are added as
 * outline copies, then shadow, then the text, so the text is drawn last, on top.
 */
package rs.lib.texture.text;

import java.util.ArrayList;
import java.util.Vector;

import rs.lib.core.display.font.FontStyle;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;
import rs.lib.gl.display.ScaleParams;
import rs.lib.render.font.CharGlyphCache;
import rs.lib.render.font.FontManager;
import rs.lib.render.font.GlyphBitmap;
import rs.lib.texture.TextureSprite2;

/**
 * A text drawn with glyph sprites: each character is a {@link TextureSprite2} on a glyph that the
 * stage's font manager has placed in its atlas. Lines break at '\n' and, with a max width, between
 * words. Alignment 0 is left, 1 centre, 2 right. A shadow is a tinted copy of the glyphs behind
 * them (by default dark, one pixel below and right); an outline is four dark copies around them.
 * <p>
 * The text is measured with the font at once (getTextWidth/getTextHeight); the glyph sprites are
 * made while the field is on a stage whose font manager is ready, and again after the font
 * textures were reloaded.
 */
public class TextField extends DisplayObjectContainer {
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;

	private FontStyle myFontStyle;
	private String myText = "";
	/**
	 * NaN means no width limit, so no line is wrapped.
	 */
	private float myMaxWidth = Float.NaN;
	/**
	 * ALIGN_LEFT, ALIGN_CENTER or ALIGN_RIGHT; read when the glyphs are laid out.
	 */
	public int alignment = ALIGN_LEFT;
	private boolean myShadow;
	private int myShadowColor = 0x000000;
	private float myShadowAlpha = 0.5f;
	private float myShadowDx = 1;
	private float myShadowDy = 1;
	private float myOutlineWidth;
	/**
	 * Extra space between letters, pixels.
	 */
	public float spacing = 0;
	private int myMaxLines = Integer.MAX_VALUE;
	/**
	 * Only the front copy of the glyphs; the shadow and outline sprites are children but not in
	 * this list.
	 */
	private final Vector<TextureSprite2> mySprites = new Vector<>();
	private ArrayList<String> myLines = new ArrayList<>();
	private float myTextWidth;
	private float myTextHeight;
	/**
	 * Set once the children match the current lines and font; cleared to force the next
	 * buildGlyphs() to rebuild.
	 */
	private boolean myGlyphsValid;
	/**
	 * The font manager whose reload signal this field listens to, kept so the listener can be
	 * removed again.
	 */
	private FontManager myFontManager;
	private int myFiltering = TextureSprite2.FILTER_DEFAULT;

	private final Listener<Event> onFontReload = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			// The glyph textures were reloaded, so the sprites are rebuilt even though the text is
			// unchanged.
			myGlyphsValid = false;
			buildGlyphs();
		}
	};

	public TextField() {
		this(null);
	}

	public TextField(FontStyle fontStyle) {
		myFontStyle = fontStyle;
	}

	public FontStyle getFontStyle() {
		return myFontStyle;
	}

	public void setFontStyle(FontStyle style) {
		if (myFontStyle == style) return;
		myFontStyle = style;
		invalidate();
	}

	/**
	 * The same typeface at another size.
	 */
	public void setTextSize(float size) {
		// Without a font style there is nothing to resize.
		if (myFontStyle == null || myFontStyle.getTextSize() == size) return;
		setFontStyle(new FontStyle(myFontStyle.getTypefaceName(), size));
	}

	public String getText() {
		return myText;
	}

	public void setText(String text) {
		// Null is stored as the empty string.
		if (text == null) text = "";
		if (text.equals(myText)) return;
		myText = text;
		invalidate();
	}

	public void setMaxWidth(float width) {
		// Float.compare treats NaN as equal to NaN, so setting "no limit" again does not relayout.
		if (Float.compare(myMaxWidth, width) == 0) return;
		myMaxWidth = width;
		invalidate();
	}

	public float getMaxWidth() {
		return myMaxWidth;
	}

	/**
	 * At most this many lines; the rest of the text is cut off.
	 */
	public void setMaxLines(int lines) {
		if (myMaxLines == lines) return;
		// The stored limit is at least 1.
		myMaxLines = Math.max(1, lines);
		invalidate();
	}

	public void setAlignment(int alignment) {
		if (this.alignment == alignment) return;
		this.alignment = alignment;
		invalidate();
	}

	public int getAlignment() {
		return alignment;
	}

	public void setShadow(boolean value) {
		if (myShadow == value) return;
		myShadow = value;
		invalidate();
	}

	/**
	 * A shadow of the colour kind (0xRRGGBB) at alpha ratio, offset by scaleX and scaleY.
	 */
	public void setScaleParams(ScaleParams params) {
		// Always turns the shadow on and relayouts, even when the values are unchanged.
		myShadowColor = params.kind;
		myShadowAlpha = params.ratio;
		myShadowDx = params.scaleX;
		myShadowDy = params.scaleY;
		myShadow = true;
		invalidate();
	}

	public boolean isShadow() {
		return myShadow;
	}

	public void setOutlineWidth(float width) {
		if (myOutlineWidth == width) return;
		myOutlineWidth = width;
		invalidate();
	}

	/**
	 * Texture filtering of the glyph sprites (TextureSprite2.FILTER_...).
	 */
	public void setFiltering(int filtering) {
		myFiltering = filtering;
		// Existing glyph sprites are updated in place without a rebuild; new ones read
		// myFiltering.
		for (DisplayObject child : getChildren()) {
			if (child instanceof TextureSprite2) ((TextureSprite2) child).setFiltering(filtering);
		}
	}

	public float getTextWidth() {
		return myTextWidth;
	}

	public float getTextHeight() {
		return myTextHeight;
	}

	public float getWidth() {
		// The size reported to callers includes the field's own scale.
		return myTextWidth * getScaleX();
	}

	public float getHeight() {
		return myTextHeight * getScaleY();
	}

	/**
	 * Scales the text to the width.
	 */
	public void setWidth(float width) {
		// For text 200 pixels wide, setWidth(100) sets scaleX to 0.5. With no text there is
		// nothing to scale, and the call does nothing.
		if (myTextWidth > 0) setScaleX(width / myTextWidth);
	}

	/**
	 * Scales the text to the height.
	 */
	public void setHeight(float height) {
		if (myTextHeight > 0) setScaleY(height / myTextHeight);
	}

	/**
	 * The glyph sprites of the text (not of its shadow), in text order.
	 */
	public Vector<TextureSprite2> getSprites() {
		return mySprites;
	}

	private void invalidate() {
		// Lines are laid out first, so the glyph build uses the new lines and sizes.
		layoutLines();
		myGlyphsValid = false;
		buildGlyphs();
	}

	private void layoutLines() {
		myLines = new ArrayList<>();
		myTextWidth = 0;
		myTextHeight = 0;
		// With no font or no text, the field has no lines and zero size.
		if (myFontStyle == null || myText.length() == 0) return;
		// The limit -1 keeps trailing empty paragraphs, so "a\n" gives two lines and the height
		// counts both.
		for (String paragraph : myText.split("\n", -1)) {
			if (Float.isNaN(myMaxWidth) || myFontStyle.measureText(paragraph) <= myMaxWidth) {
				myLines.add(paragraph);
				continue;
			}
			StringBuilder line = new StringBuilder();
			// Greedy wrap: words join the line while the line still fits. "aa bb cc" with room for
			// five characters gives "aa bb" and "cc". A word wider than the limit is kept whole on
			// its own line.
			for (String word : paragraph.split(" ")) {
				String candidate = line.length() == 0 ? word : line + " " + word;
				if (line.length() != 0 && myFontStyle.measureText(candidate) > myMaxWidth) {
					myLines.add(line.toString());
					line = new StringBuilder(word);
				} else {
					line = new StringBuilder(candidate);
				}
			}
			myLines.add(line.toString());
		}
		while (myLines.size() > myMaxLines) myLines.remove(myLines.size() - 1);
		for (String line : myLines) {
			myTextWidth = Math.max(myTextWidth, measure(line));
		}
		// The height is the number of lines × the font's line height.
		myTextHeight = myLines.size() * myFontStyle.getLineHeight();
	}

	private float measure(String line) {
		float w = myFontStyle.measureText(line);
		// Spacing is added between code points: n code points give n - 1 gaps, so "abc" with
		// spacing 2 gains 4.
		if (spacing != 0 && line.length() > 1) w += spacing * (line.codePointCount(0, line.length()) - 1);
		return w;
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// Glyphs can be built only once the stage, and so its font manager, is reachable.
		buildGlyphs();
	}

	@Override
	protected void doStageRemoved() {
		// On leaving the stage the reload listener is removed and the glyphs are marked stale, so
		// the next stage rebuilds them.
		if (myFontManager != null) {
			myFontManager.getOnReload().remove(onFontReload);
			myFontManager = null;
			myGlyphsValid = false;
		}
		super.doStageRemoved();
	}

	private void clearGlyphs() {
		mySprites.clear();
		ArrayList<DisplayObject> children = getChildren();
		// Children are removed from the end one at a time and each is disposed.
		while (children != null && children.size() != 0) {
			DisplayObject child = children.get(children.size() - 1);
			removeChild(child);
			child.dispose();
		}
	}

	private void buildGlyphs() {
		// Returns without building while the glyphs are valid, or while there is no stage, font
		// style or ready font manager. A later stage add or reload retries.
		if (myGlyphsValid) return;
		Stage stage = getStageRoot();
		if (stage == null || myFontStyle == null) return;
		FontManager fm = stage.getFontManager();
		if (fm == null || fm.getTextureManager() == null) return;
		// A field moved to a stage with another font manager switches its reload listener to it.
		if (myFontManager != fm) {
			if (myFontManager != null) myFontManager.getOnReload().remove(onFontReload);
			myFontManager = fm;
			fm.getOnReload().add(onFontReload);
		}
		clearGlyphs();
		// Marked valid before building, so a nested call returns at once.
		myGlyphsValid = true;
		CharGlyphCache font = fm.getFont(myFontStyle);
		int lineHeight = myFontStyle.getLineHeight();
		// The outline is four black copies at half alpha, shifted by the width left, right, up and
		// down.
		if (myOutlineWidth > 0) {
			float d = myOutlineWidth;
			addCopy(font, lineHeight, -d, 0, 0x000000, 0.5f, null);
			addCopy(font, lineHeight, d, 0, 0x000000, 0.5f, null);
			addCopy(font, lineHeight, 0, -d, 0x000000, 0.5f, null);
			addCopy(font, lineHeight, 0, d, 0x000000, 0.5f, null);
		}
		if (myShadow) addCopy(font, lineHeight, myShadowDx, myShadowDy, myShadowColor, myShadowAlpha, null);
		// A tint of -1 leaves the front copy untinted and at full alpha.
		addCopy(font, lineHeight, 0, 0, -1, 1, mySprites);
	}

	private void addCopy(CharGlyphCache font, int lineHeight, float dx, float dy, int tint, float alpha, Vector<TextureSprite2> out) {
		float y = 0;
		for (String line : myLines) {
			float lineWidth = measure(line);
			float x = 0;
			// The line starts at an offset within the widest line: for a text width of 100 and a
			// line of 60, centre starts at 20 and right at 40.
			if (alignment == ALIGN_CENTER) x = (myTextWidth - lineWidth) / 2;
			else if (alignment == ALIGN_RIGHT) x = myTextWidth - lineWidth;
			for (int i = 0; i < line.length(); ) {
				int cp = line.codePointAt(i);
				i += Character.charCount(cp);
				GlyphBitmap glyph = font.getGlyph(cp);
				// A code point without a glyph or glyph texture is skipped and does not advance x.
				if (glyph == null || glyph.texture == null) continue;
				// Whitespace advances x but gets no sprite.
				if (!Character.isWhitespace(cp)) {
					TextureSprite2 sprite = new TextureSprite2(glyph.texture, true);
					sprite.setFiltering(myFiltering);
					sprite.setX(x + glyph.offsetX + dx);
					sprite.setY(y + glyph.offsetY + dy);
					if (tint != -1) {
						// Every corner gets the tint colour, and the sprite's alpha becomes the
						// copy's alpha.
						for (int v = 0; v < 4; v++) sprite.setVertexColor(v, tint);
						sprite.setAlpha(alpha);
					}
					addChild(sprite);
					if (out != null) out.add(sprite);
				}
				// Each drawn glyph advances x by its advance plus the letter spacing, matching
				// measure().
				x += glyph.advance + spacing;
			}
			y += lineHeight;
		}
	}
}
