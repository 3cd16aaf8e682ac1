/*
 * Axis-aligned float rectangle given by its top-left corner, width and height, with edge-inclusive
 * containment tests and an intersection that writes into an optional reusable rectangle.
 * intersectInto first handles containment, then picks the top-left corner of the overlap, then its
 * bottom-right corner, returning null when the edges do not cross.
 */
package rs.lib.display;

import kotlin.jvm.internal.Intrinsics;

public class Rectangle {
   private float x;
   private float y;
   private float width;
   private float height;
   private float pivotX;
   private float pivotY;

   public final float getX() {
      return this.x;
   }

   public final void setX(float x) {
      this.x = x;
   }

   public final float getY() {
      return this.y;
   }

   public final void setY(float y) {
      this.y = y;
   }

   public final float getWidth() {
      return this.width;
   }

   public final void setWidth(float width) {
      this.width = width;
   }

   public final float getHeight() {
      return this.height;
   }

   public final void setHeight(float height) {
      this.height = height;
   }

   public final void setPivotX(float pivotX) {
      this.pivotX = pivotX;
   }

   public final float getBottom() {
      return this.y + this.height;
   }

   public final void setPivotY(float pivotY) {
      this.pivotY = pivotY;
   }

   public final float getRight() {
      return this.x + this.width;
   }

   public Rectangle() {
      this.x = 0.0F;
      this.y = 0.0F;
      this.width = 0.0F;
      this.height = 0.0F;
   }

   public Rectangle(float x, float y, float width, float height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   public final boolean isEqualTo(Rectangle rect) {
      Intrinsics.checkParameterIsNotNull(rect, "rect");
      // Each field must match within 0.001.
      return !(Math.abs(this.x - rect.x) > 0.001D) && !(Math.abs(this.y - rect.y) > 0.001D) && !(Math.abs(this.width - rect.width) > 0.001D) && Math.abs(this.height - rect.height) < 0.001D;
   }

   public final Rectangle intersectionWith(Rectangle rect) {
      Intrinsics.checkParameterIsNotNull(rect, "rect");
      return this.intersectInto(rect, null);
   }

   /**
    * into is filled and returned; when it is null a new rectangle is made.
    */
   public final Rectangle intersectInto(Rectangle rect, Rectangle into) {
      Intrinsics.checkParameterIsNotNull(rect, "rect");
      if(into == null) {
         into = new Rectangle(0.0F, 0.0F, 0.0F, 0.0F);
      }

      // Containment shortcuts: the inner rectangle is copied whole.
      if(this.containsRect(rect)) {
         into.copyFrom(rect);
      } else if(rect.containsRect(this)) {
         into.copyFrom(this);
      } else {
         // Top-left of the overlap: a corner of one rectangle inside the other, or else where one
         // rectangle's left edge crosses the other's top edge; if no case holds the two do not
         // overlap and null comes back before into is written.
         if(rect.containsPoint(this.x, this.y)) {
            into.x = this.x;
            into.y = this.y;
         } else if(this.containsPoint(rect.x, rect.y)) {
            into.x = rect.x;
            into.y = rect.y;
         } else if(this.x <= rect.x && rect.x <= this.x + this.width && rect.y <= this.y && this.y <= rect.y + rect.height) {
            into.x = rect.x;
            into.y = this.y;
         } else {
            if(!(this.y <= rect.y) || !(rect.y <= this.y + this.height) || !(rect.x <= this.x) || !(this.x <= rect.x + rect.width)) {
               return null;
            }

            into.x = this.x;
            into.y = rect.y;
         }

         // Bottom-right of the overlap, by the same four cases. A side that comes out zero or
         // negative becomes 1, so rectangles that only touch still yield a 1-wide strip: this
         // (0,0,10,10) with rect (10,0,10,10) gives (10,0,1,10), while with rect (5,5,10,10) it
         // gives (5,5,5,5).
         if(rect.containsPoint(this.x + this.width, this.y + this.height)) {
            into.width = this.x + this.width - into.x;
            into.height = this.y + this.height - into.y;
            into.width = into.width > 0?into.width:1.0F;
            into.height = into.height > 0?into.height:1.0F;
         } else if(this.containsPoint(rect.x + rect.width, rect.y + rect.height)) {
            into.width = rect.x + rect.width - into.x;
            into.height = rect.y + rect.height - into.y;
            into.width = into.width > 0?into.width:1.0F;
            into.height = into.height > 0?into.height:1.0F;
         } else if(this.x <= rect.x + rect.width && rect.x + rect.width <= this.x + this.width && rect.y <= this.y + this.height && this.y + this.height <= rect.y + rect.height) {
            into.width = rect.x + rect.width - into.x;
            into.height = this.y + this.height - into.y;
            into.width = into.width > 0?into.width:1.0F;
            into.height = into.height > 0?into.height:1.0F;
         } else {
            // Null here comes after into's x and y have been overwritten, so a passed-in into is
            // not left unchanged.
            if(!(this.y <= rect.y + rect.height) || !(rect.y + rect.height <= this.y + this.height) || !(rect.x <= this.x + this.width) || !(this.x + this.width <= rect.x + rect.width)) {
               return null;
            }

            into.width = this.x + this.width - into.x;
            into.height = rect.y + rect.height - into.y;
            into.width = into.width > 0?into.width:1.0F;
            into.height = into.height > 0?into.height:1.0F;
         }
      }

      return into;
   }

   public final boolean containsPoint(float px, float py) {
      // Points on any of the four edges count as inside.
      return this.x <= px && this.y <= py && px <= this.x + this.width && py <= this.y + this.height;
   }

   public final boolean containsRect(Rectangle rect) {
      Intrinsics.checkParameterIsNotNull(rect, "rect");
      // Also true when the two rectangles are equal.
      return this.x <= rect.x && this.y <= rect.y && rect.x + rect.width <= this.x + this.width && rect.y + rect.height <= this.y + this.height;
   }

   public final void copyFrom(Rectangle rect) {
      Intrinsics.checkParameterIsNotNull(rect, "rect");
      this.x = rect.x;
      this.y = rect.y;
      this.width = rect.width;
      this.height = rect.height;
   }

   public final void setBounds(float x, float y, float width, float height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   public final float getArea() {
      return this.width * this.height;
   }

   @Override
   public String toString() {
      return "x=" + this.x + ", y=" + this.y + ", width=" + this.width + ", height=" + this.height;
   }
}
