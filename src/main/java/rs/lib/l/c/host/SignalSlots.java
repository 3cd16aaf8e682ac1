/*
 * Holds two unrelated sets of FontStyle slots, each written by plain setters and read back by
 * getters. The six pointer slots are independent values. The six typographic styles are set
 * through the register methods and then served under several names: the three body getters and
 * getTextSize all read bodyStyle, getSmallFontStyle and getSecondaryFont both read captionStyle,
 * and getMediumFontStyle and getPrimaryFont both read titleStyle, so registering one style changes
 * every alias at once.
 */
package rs.lib.l.c.host;

import rs.lib.core.display.font.FontStyle;

public abstract class SignalSlots {
   private FontStyle pointerDown;
   private FontStyle pointerUp;
   private FontStyle pointerMove;
   private FontStyle pointerOver;
   private FontStyle pointerOut;
   private FontStyle pointerClick;

   /**
    * The pointer slots are only stored and returned here; nothing in this class reads them
    * otherwise.
    */
   public final void setPointerDown(FontStyle pointerDown) {
      this.pointerDown = pointerDown;
   }

   public final FontStyle getPointerDown() {
      return this.pointerDown;
   }

   public final void setPointerUp(FontStyle pointerUp) {
      this.pointerUp = pointerUp;
   }

   public final FontStyle getPointerUp() {
      return this.pointerUp;
   }

   public final void setPointerMove(FontStyle pointerMove) {
      this.pointerMove = pointerMove;
   }

   public final FontStyle getPointerMove() {
      return this.pointerMove;
   }

   public final void setPointerOver(FontStyle pointerOver) {
      this.pointerOver = pointerOver;
   }

   public final FontStyle getPointerOver() {
      return this.pointerOver;
   }

   public final void setPointerOut(FontStyle pointerOut) {
      this.pointerOut = pointerOut;
   }

   public final FontStyle getPointerOut() {
      return this.pointerOut;
   }

   public final void setPointerClick(FontStyle pointerClick) {
      this.pointerClick = pointerClick;
   }

   public final FontStyle getPointerClick() {
      return this.pointerClick;
   }

   // The typographic roles of the skin: caption (small), title (medium), display (big
   // numbers), body (default), label (buttons) and headline (wind).
   private FontStyle captionStyle;
   private FontStyle titleStyle;
   private FontStyle displayStyle;
   private FontStyle bodyStyle;
   private FontStyle labelStyle;
   private FontStyle headlineStyle;

   /**
    * Each register call replaces the previous style; passing null clears it, and every getter
    * aliasing it then returns null.
    */
   public final void registerCaptionStyle(FontStyle style) {
      this.captionStyle = style;
   }

   public final void registerTitleStyle(FontStyle style) {
      this.titleStyle = style;
   }

   public final void registerDisplayStyle(FontStyle style) {
      this.displayStyle = style;
   }

   public final void registerBodyStyle(FontStyle style) {
      this.bodyStyle = style;
   }

   public final void registerLabelStyle(FontStyle style) {
      this.labelStyle = style;
   }

   public final void registerHeadlineStyle(FontStyle style) {
      this.headlineStyle = style;
   }

   /**
    * The body style, the default of texts.
    */
   public final FontStyle getFontStyle() {
      return this.bodyStyle;
   }

   public final FontStyle getDefaultFontStyle() {
      return this.bodyStyle;
   }

   public final FontStyle getTextFormat() {
      return this.bodyStyle;
   }

   /**
    * NaN while no body style is registered; NaN fails every comparison, so callers test it with
    * Float.isNaN.
    */
   public final float getTextSize() {
      return this.bodyStyle != null ? this.bodyStyle.getTextSize() : Float.NaN;
   }

   public final FontStyle getSmallFontStyle() {
      return this.captionStyle;
   }

   public final FontStyle getMediumFontStyle() {
      return this.titleStyle;
   }

   public final FontStyle getTemperatureFontStyle() {
      return this.displayStyle;
   }

   public final FontStyle getWindFontStyle() {
      return this.headlineStyle;
   }

   /**
    * The first line of a two-line title: the title style.
    */
   public final FontStyle getPrimaryFont() {
      return this.titleStyle;
   }

   /**
    * The second line of a two-line title: the caption style.
    */
   public final FontStyle getSecondaryFont() {
      return this.captionStyle;
   }

   /**
    * The label style, of buttons and captions beside icons.
    */
   public final FontStyle getFont() {
      return this.labelStyle;
   }

   /**
    * Nothing is reset here; every slot and style keeps its value.
    */
   public void reset() {
   }
}
