/*
 * Mutable two-dimensional float point with public fields plus accessors. The no-argument
 * constructor starts at the origin, setXY sets both values at once, copyFrom copies another
 * point's values, and toString prints the form x=1.0, y=2.0.
 */
package rs.lib.display;

import kotlin.jvm.internal.Intrinsics;

public final class Point2 {
   public float x;
   public float y;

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

   public Point2() {
      this.x = 0.0F;
      this.y = 0.0F;
   }

   public Point2(float x, float y) {
      this.x = x;
      this.y = y;
   }

   public final void setXY(float x, float y) {
      this.x = x;
      this.y = y;
   }

   public final void copyFrom(Point2 p) {
      Intrinsics.checkParameterIsNotNull(p, "p");
      this.x = p.x;
      this.y = p.y;
   }

   @Override
   public String toString() {
      return "x=" + this.x + ", y=" + this.y;
   }
}
