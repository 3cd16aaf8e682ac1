/*
 * Base of a stage's font manager: subclasses supply dispose, while the reload signal and the
 * default style live here. The default style starts as 16-pixel sans-serif and can be replaced.
 */
package rs.lib.core.display.font;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

/**
 * A stage's fonts: the default style, and onReload dispatched when the glyph textures were lost
 * (texts then build their glyphs again).
 */
public abstract class FontManagerBase {
	private final Signal<Event> myOnReload = new Signal<>();
	private FontStyle myDefaultFontStyle = new FontStyle("sans-serif", 16);

	public Signal<Event> getOnReload() {
		return myOnReload;
	}

	public FontStyle getDefaultFontStyle() {
		return myDefaultFontStyle;
	}

	public void setDefaultFontStyle(FontStyle style) {
		myDefaultFontStyle = style;
	}

	public abstract void dispose();
}
