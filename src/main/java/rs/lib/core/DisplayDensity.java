/*
 * Maps a density index from 0 to 5 onto a scale factor, with the bucket names kept at matching
 * positions.
 */
package rs.lib.core;

public final class DisplayDensity {
    public static final DisplayDensity instance = new DisplayDensity();
    private static final float[] scales = {0.75f, 1.0f, 1.5f, 2.0f, 3.0f, 4.0f};
    private static final String[] bucketNames = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};

    private DisplayDensity() {
    }

    public final float[] getScales() {
        return scales;
    }

    public final String[] getBucketNames() {
        return bucketNames;
    }

    /**
     * An index out of range falls back to 1.0, so 2 gives 1.5 and 6 gives 1.0.
     */
    public final float getScale(int dpiId) {
        return (dpiId < 0 || dpiId > 5) ? 1.0f : scales[dpiId];
    }
}
