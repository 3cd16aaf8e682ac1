package rs.lib.texture;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

public final class ColorTransformer {

   public static final ColorTransformer instance = new ColorTransformer();

   private ColorTransformer() {
   }

   /**
    * Recurses through containers and sets the transform only on TextureSprite2 leaves; invisible
    * children and their subtrees are skipped. A null transform does nothing, so it cannot clear an
    * existing one.
    */
   public static final void applyColorTransform(DisplayObject obj, float[] transform) {
      if (transform != null) {
         if (obj instanceof TextureSprite2) {
            obj.setColorTransform(transform);
         } else {
            if (obj instanceof DisplayObjectContainer) {
               // The child count is read once, so children added during the walk are not visited.
               int i1 = ((DisplayObjectContainer)obj).getChildren().size();
               int i2 = 0;

               while(i2 < i1) {
                  DisplayObject kid = ((DisplayObjectContainer)obj).getChildAt(i2);
                  if (kid.isVisible()) {
                     applyColorTransform(kid, transform);
                  }

                  ++i2;
               }
            }

         }
      }
   }
}
