/*
 * Removes a colour region from a photo by writing it into a mask bitmap. Setters store the photo,
 * mask, target colour and tolerance. killColorAt reads the photo pixels once per photo, rebuilds
 * the mask in an int array, flood-fills from the tapped pixel and writes the array back. Every
 * entry point is synchronized on the instance, so a fill never sees a setter's change halfway;
 * release drops the bitmaps and the cached pixels.
 */
package yo.lib.skyeraser.colorkill;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * The colour remover of the sky editor. From a tapped photo pixel it spreads over the neighbouring
 * pixels (4-connected) whose colour stays close to the target colour (a flood fill with a
 * tolerance), and paints them in the mask with the mask colour. Mask pixels already painted by an
 * earlier call are kept, so removals add up; any other mask pixel is cleared to transparent, so a
 * mask that starts as a copy of the photo holds only removed areas afterwards.
 */
public class ColorKiller {
    /**
     * Largest difference allowed on any of the red, green and blue channels.
     */
    public static final int DEFAULT_TOLERANCE = 40;

    private final int maskColor;
    private int tolerance = DEFAULT_TOLERANCE;
    /**
     * The ARGB colour that photo pixels are compared against; alpha takes no part in the
     * comparison.
     */
    private int targetColor;
    /**
     * Photo size, cached together with photoPixels and valid only while photoPixels is not null.
     */
    private int width;
    private int height;
    private int[] photoPixels;
    private Bitmap photo;
    private Bitmap mask;

    public ColorKiller(int maskColor) {
        this.maskColor = maskColor;
    }

    /**
     * The photo pixels are read on the first removal and reused while the photo stays the same.
     */
    public synchronized void setPhoto(Bitmap photo) {
        if (photo != this.photo) {
            this.photo = photo;
            photoPixels = null;
        }
    }

    public synchronized void setMask(Bitmap mask) {
        this.mask = mask;
    }

    public synchronized void setTargetColor(int color) {
        targetColor = color;
    }

    public synchronized void setTolerance(int tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * Paints the region around (x, y) into the mask, which must be mutable and as large as the
     * photo; returns the number of pixels of the region, 0 for a point outside the photo.
     */
    public synchronized int killColorAt(int x, int y) {
        if (photo == null || mask == null) throw new IllegalStateException("photo or mask missing");
        // Null after setPhoto with a new bitmap or after release, so the pixels and the size are
        // read again here.
        if (photoPixels == null) {
            width = photo.getWidth();
            height = photo.getHeight();
            photoPixels = new int[width * height];
            photo.getPixels(photoPixels, 0, width, 0, 0, width, height);
        }
        if (x < 0 || y < 0 || x >= width || y >= height) return 0;

        int[] maskPixels = new int[width * height];
        mask.getPixels(maskPixels, 0, width, 0, 0, width, height);
        // Anything that is not exactly maskColor, including a copied photo pixel, becomes
        // transparent. Earlier removals survive because they hold maskColor.
        for (int i = 0; i < maskPixels.length; i++) {
            if (maskPixels[i] != maskColor) maskPixels[i] = Color.TRANSPARENT;
        }

        boolean[] visited = new boolean[width * height];
        // A pixel is marked visited when it is pushed, so each index is pushed at most once and a
        // stack of width * height entries cannot overflow.
        int[] stack = new int[width * height];
        int top = 0;
        int count = 0;
        // Row-major index: on a photo 4 pixels wide, (1, 2) is 9, and 9 % 4 = 1 and 9 / 4 = 2
        // recover it below.
        int start = y * width + x;
        stack[top++] = start;
        visited[start] = true;
        while (top > 0) {
            int i = stack[--top];
            // A pixel outside the tolerance stays visited but is not spread from, which bounds the
            // region. If the start pixel itself fails, the result is 0.
            if (!isClose(photoPixels[i])) continue;
            maskPixels[i] = maskColor;
            count++;
            int px = i % width;
            int py = i / width;
            if (px > 0 && !visited[i - 1]) {
                visited[i - 1] = true;
                stack[top++] = i - 1;
            }
            if (px < width - 1 && !visited[i + 1]) {
                visited[i + 1] = true;
                stack[top++] = i + 1;
            }
            if (py > 0 && !visited[i - width]) {
                visited[i - width] = true;
                stack[top++] = i - width;
            }
            if (py < height - 1 && !visited[i + width]) {
                visited[i + width] = true;
                stack[top++] = i + width;
            }
        }
        // A mask copied from an opaque photo is flagged opaque; the cleared pixels must stay
        // transparent, also when the mask is saved as PNG.
        mask.setHasAlpha(true);
        mask.setPixels(maskPixels, 0, width, 0, 0, width, height);
        return count;
    }

    private boolean isClose(int color) {
        // Each channel is checked on its own. With target (100, 150, 200) and tolerance 40, pixel
        // (135, 110, 240) matches with differences 35, 40 and 40, but a red of 141 would not.
        return Math.abs(Color.red(color) - Color.red(targetColor)) <= tolerance
                && Math.abs(Color.green(color) - Color.green(targetColor)) <= tolerance
                && Math.abs(Color.blue(color) - Color.blue(targetColor)) <= tolerance;
    }

    public synchronized void release() {
        photo = null;
        photoPixels = null;
        mask = null;
    }
}
