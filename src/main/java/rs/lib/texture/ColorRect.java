/*
 * A textureless quad sprite drawn in flat colour. Its size is read back from the bounds of its
 * four vertices, and per-vertex colours are written as RGBA into the covers array with the lights
 * array zeroed. updateColorTransform merges the parent's composite colour transform with the
 * rect's own and writes the result to all four vertices the same way.
 */
package rs.lib.texture;

import rs.lib.core.color.ColorTransform;
import rs.lib.display.MathUtils;

public class ColorRect extends TextureSprite2 {

   public ColorRect() {
      super(null);
      this.setColor(16777215);
      this.setSize(1.0F, 1.0F);
   }

   @Override
   public float getWidth() {
      // Vertex x values sit at even indices 0, 2, 4 and 6; taking min and max keeps the width
      // right whatever order or rotation the corners have.
      float left = MathUtils.instance.min(this.getMyVertices()[0], this.getMyVertices()[2], this.getMyVertices()[4], this.getMyVertices()[6]);
      float right = MathUtils.instance.max(this.getMyVertices()[0], this.getMyVertices()[2], this.getMyVertices()[4], this.getMyVertices()[6]);
      return right - left;
   }

   @Override
   public void setWidth(float val) {
      this.setSize(val, this.getHeight());
   }

   @Override
   public float getHeight() {
      float top = MathUtils.instance.min(this.getMyVertices()[1], this.getMyVertices()[3], this.getMyVertices()[5], this.getMyVertices()[7]);
      float bottom = MathUtils.instance.max(this.getMyVertices()[1], this.getMyVertices()[3], this.getMyVertices()[5], this.getMyVertices()[7]);
      return bottom - top;
   }

   @Override
   public void setHeight(float val) {
      // Reads the current width so only the height changes.
      this.setSize(this.getWidth(), val);
   }

   @Override
   public void setVertexColor(int index, int color) {
      this.setVertexColor(index, color, 1.0F);
   }

   public void setVertexColor(int index, int color, float opacity) {
      // Setting an explicit colour drops the rect's own colour transform.
      this.myColorTransform = null;
      // Each vertex owns four floats in lights and covers, so vertex 2 writes offsets 8 to 11; red
      // comes from bits 16 to 23, so a byte of 255 gives 1.0.
      int offset = index * 4;
      this.getMyLights()[offset + 0] = 0.0F;
      this.getMyLights()[offset + 1] = 0.0F;
      this.getMyLights()[offset + 2] = 0.0F;
      this.getMyLights()[offset + 3] = 0.0F;
      this.getMyCovers()[offset + 0] = (color >>> 16 & 255) / 255.0F;
      this.getMyCovers()[offset + 1] = (color >> 8 & 255) / 255.0F;
      this.getMyCovers()[offset + 2] = (color & 255) / 255.0F;
      this.getMyCovers()[offset + 3] = opacity;
   }

   /**
    * Same as the three-argument form, but alpha comes from bits 24 to 31 of color: a top byte of
    * 128 gives about 0.502.
    */
   public void setVertexColor24(int index, int color) {
      this.myColorTransform = null;
      int offset = index * 4;
      this.getMyLights()[offset + 0] = 0.0F;
      this.getMyLights()[offset + 1] = 0.0F;
      this.getMyLights()[offset + 2] = 0.0F;
      this.getMyLights()[offset + 3] = 0.0F;
      this.getMyCovers()[offset + 0] = (color >>> 16 & 255) / 255.0F;
      this.getMyCovers()[offset + 1] = (color >> 8 & 255) / 255.0F;
      this.getMyCovers()[offset + 2] = (color & 255) / 255.0F;
      this.getMyCovers()[offset + 3] = (color >>> 24 & 255) / 255.0F;
   }

   public void setQuadVertexTransform(int index, float[] res) {
      int offset = index * 4;
      this.getMyLights()[offset + 0] = 0.0F;
      this.getMyLights()[offset + 1] = 0.0F;
      this.getMyLights()[offset + 2] = 0.0F;
      this.getMyLights()[offset + 3] = 0.0F;
      // Entries 4, 5 and 6 of the transform become the red, green and blue cover, and entry 3
      // becomes the alpha.
      this.getMyCovers()[offset + 0] = res[4];
      this.getMyCovers()[offset + 1] = res[5];
      this.getMyCovers()[offset + 2] = res[6];
      this.getMyCovers()[offset + 3] = res[3];
   }

   @Override
   public void updateColorTransform() {
      float[] res = null;
      float[] c;
      if(this.parent == null) {
         c = null;
      } else {
         c = this.parent.getCompositeColorTransform();
      }

      // Without a parent composite only the own transform applies; when both exist they are
      // concatenated into this rect's composite buffer, which is created as identity the first
      // time.
      if(c == null) {
         res = this.myColorTransform;
         this.setCompositeColorTransform((float[])null);
      } else if(this.myColorTransform == null) {
         // no own transform: the parent's composite is applied as is
         res = c;
         this.setCompositeColorTransform((float[])null);
      } else {
         if(this.getCompositeColorTransform() == null) {
            this.setCompositeColorTransform(ColorTransform.instance.identity());
         }

         res = ColorTransform.concat(this.myColorTransform, c, this.getCompositeColorTransform());
      }

      this.myColorTransformInvalid = false;
      // A null result leaves the vertex colours as they were.
      if(res != null) {
         this.setQuadVertexTransform(0, res);
         this.setQuadVertexTransform(1, res);
         this.setQuadVertexTransform(2, res);
         this.setQuadVertexTransform(3, res);
      }

   }
}
