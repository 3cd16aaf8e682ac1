/*
 * In-place operations on a 2D affine matrix held in six floats, rows [0 1 2] and [3 4 5] with
 * translation at 2 and 5. Scale and rotate also transform the translation, so they act after the
 * existing transform: scaling by 2 moves a translation of 10 to 20.
 */
package rs.lib.texture;

public class MatrixUtils {

   public static void setIdentity(float[] matrix) {
      matrix[0] = 1.0F;
      matrix[1] = 0.0F;
      matrix[2] = 0.0F;
      matrix[3] = 0.0F;
      matrix[4] = 1.0F;
      matrix[5] = 0.0F;
   }

   public static void translate(float[] matrix, float dx, float dy) {
      matrix[2] += dx;
      matrix[5] += dy;
   }

   public static void scale(float[] matrix, float sx, float sy) {
      matrix[0] *= sx;
      matrix[1] *= sx;
      matrix[3] *= sy;
      matrix[4] *= sy;
      matrix[2] *= sx;
      matrix[5] *= sy;
   }

   /**
    * sa and ca are the sine and cosine of the angle.
    */
   public static void rotate(float[] matrix, float sa, float ca) {
      float m00 = matrix[0];
      float m10 = matrix[3];
      float m01 = matrix[1];
      float m11 = matrix[4];
      float m02 = matrix[2];
      float m12 = matrix[5];
      matrix[0] = m00 * ca - m10 * sa;
      matrix[3] = m00 * sa + m10 * ca;
      matrix[1] = m01 * ca - m11 * sa;
      matrix[4] = m01 * sa + m11 * ca;
      matrix[2] = m02 * ca - m12 * sa;
      matrix[5] = m02 * sa + m12 * ca;
   }
}
