package rs.lib.l.c.host;

import rs.lib.core.display.element.DisplayElement;

/**
 * Plain holder for one display element per pointer event kind; any slot may be null and setters
 * never check.
 */
public abstract class SignalSlots {
   private DisplayElement pointerDown;
   private DisplayElement pointerUp;
   private DisplayElement pointerMove;
   private DisplayElement pointerOver;
   private DisplayElement pointerOut;
   private DisplayElement pointerClick;

   public final void setPointerDown(DisplayElement pointerDown) {
      this.pointerDown = pointerDown;
   }

   public final DisplayElement getPointerDown() {
      return this.pointerDown;
   }

   public final void setPointerUp(DisplayElement pointerUp) {
      this.pointerUp = pointerUp;
   }

   public final DisplayElement getPointerUp() {
      return this.pointerUp;
   }

   public final void setPointerMove(DisplayElement pointerMove) {
      this.pointerMove = pointerMove;
   }

   public final DisplayElement getPointerMove() {
      return this.pointerMove;
   }

   public final void setPointerOver(DisplayElement pointerOver) {
      this.pointerOver = pointerOver;
   }

   public final DisplayElement getPointerOver() {
      return this.pointerOver;
   }

   public final void setPointerOut(DisplayElement pointerOut) {
      this.pointerOut = pointerOut;
   }

   public final DisplayElement getPointerOut() {
      return this.pointerOut;
   }

   public final void setPointerClick(DisplayElement pointerClick) {
      this.pointerClick = pointerClick;
   }

   public final DisplayElement getPointerClick() {
      return this.pointerClick;
   }

   /**
    * Does nothing here; the slots keep their values unless a subclass clears them.
    */
   public void reset() {
   }
}
