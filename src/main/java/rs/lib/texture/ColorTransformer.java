/*
 * Pushes a colour transform down a display tree: a TextureSprite2 receives it directly, a
 * container passes it to each visible child recursively, and a null transform changes nothing.
 */
package rs.lib.texture;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

public final class ColorTransformer {

   public static final ColorTransformer instance = new ColorTransformer();

   private ColorTransformer() {
   }

   public static final void applyColorTransform(DisplayObject target, float[] transform) {
      if (transform != null) {
         if (target instanceof TextureSprite2) {
            target.setColorTransform(transform);
         } else {
            if (target instanceof DisplayObjectContainer) {
               // Children hidden at call time are skipped along with their whole subtree.
               int childCount = ((DisplayObjectContainer)target).getChildren().size();
               int i = 0;

               while(i < childCount) {
                  DisplayObject kid = ((DisplayObjectContainer)target).getChildAt(i);
                  if (kid.isVisible()) {
                     applyColorTransform(kid, transform);
                  }

                  ++i;
               }
            }

         }
      }
   }
}
