/*
 * Display-list maths helpers reached through one shared instance: a new identity 3x3 matrix,
 * four-way min and max, and conversion of the row-major affine matrix into a 4x4 column-major
 * array.
 */
package rs.lib.display;

/**
 * Matrix and min/max helpers for the display list. Matrices are 3x3 affine, row-major in a
 * float[9] (as DisplayObject keeps them); GL wants 4x4 column-major, which toMatrix4 makes.
 */
public final class MathUtils {
    public static final MathUtils instance = new MathUtils();

    private MathUtils() {
    }

    public float[] createMatrix() {
        return MatrixUtil.create();
    }

    public float min(float a, float b, float c, float d) {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }

    public float max(float a, float b, float c, float d) {
        return Math.max(Math.max(a, b), Math.max(c, d));
    }

    /**
     * Writes the 3x3 affine m (row-major) into m4 as a 4x4 column-major GL matrix.
     */
    public void toMatrix4(float[] m, float[] m4) {
        // Column 0 of the 4x4 is the 3x3's first column (m[0], m[3]), column 1 is (m[1], m[4]), z
        // is the unit axis, and the translation m[2], m[5] lands in slots 12 and 13; a pure shift
        // by (5, 7) gives m4[12] = 5 and m4[13] = 7 with identity elsewhere.
        m4[0] = m[0];
        m4[1] = m[3];
        m4[2] = 0f;
        m4[3] = 0f;
        m4[4] = m[1];
        m4[5] = m[4];
        m4[6] = 0f;
        m4[7] = 0f;
        m4[8] = 0f;
        m4[9] = 0f;
        m4[10] = 1f;
        m4[11] = 0f;
        m4[12] = m[2];
        m4[13] = m[5];
        m4[14] = 0f;
        m4[15] = 1f;
    }
}
