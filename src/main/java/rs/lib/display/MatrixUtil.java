/*
 * Makes identity 3x3 matrices: a zeroed float[9] with ones on the diagonal at indices 0, 4 and 8.
 */
package rs.lib.display;

/**
 * 3x3 matrices stored row-major in a float[9], as DisplayObject keeps its world transform.
 */
public final class MatrixUtil {
    private MatrixUtil() {
    }

    public static float[] create() {
        float[] m = new float[9];
        m[0] = 1f;
        m[4] = 1f;
        m[8] = 1f;
        return m;
    }
}
