/*
 * Checks that ColorKiller, given a photo, a mask bitmap and a target colour, marks in the mask
 * only the pixels that are connected to the tapped point and near the target colour. It writes
 * MASK into those pixels and leaves the rest transparent. Each test builds a small synthetic photo
 * and wires the killer with setPhoto, setMask and setTargetColor before calling killColorAt. It
 * then checks the returned count and chosen mask pixels.
 */
package yo.skyeraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import yo.lib.skyeraser.colorkill.ColorKiller;

/**
 * The colour remover marks the connected area of colours near the tapped one, and only that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class ColorRemoverTest {
    /**
     * Colour written into every marked mask pixel; the assertions compare against it exactly.
     */
    private static final int MASK = 0xB5000000;
    private static final int SKY = 0xFF6AA8E0;
    private static final int GROUND = 0xFF3C6E2A;

    /**
     * 20 x 10: sky in rows 0-4 (a little lighter on the right), ground below, and a sky-coloured
     * pond in the ground that the sky does not touch.
     */
    private static Bitmap photo() {
        Bitmap b = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 20; x++) {
                // Sky pixels drift with x: red runs 106 to 125 and green 168 to 177 across the 20
                // columns, so the fill must accept near colours, not only equal ones.
                int c = y < 5 ? Color.rgb(106 + x, 168 + x / 2, 224) : GROUND;
                b.setPixel(x, y, c);
            }
        }
        // This single SKY pixel sits inside the ground at (10, 8), with ground on all four sides,
        // so a connected fill from the sky can never reach it.
        b.setPixel(10, 8, SKY);
        return b;
    }

    @Test
    public void removesTheConnectedSkyButNotTheGroundOrAPondOfTheSameColour() {
        Bitmap photo = photo();
        // A decoded JPEG is opaque, and so is a copy of it.
        photo.setHasAlpha(false);
        Bitmap mask = photo.copy(Bitmap.Config.ARGB_8888, true);
        ColorKiller killer = new ColorKiller(MASK);
        killer.setPhoto(photo);
        killer.setMask(mask);
        // Targets the tapped pixel itself, rgb(108, 169, 224) at x = 2.
        killer.setTargetColor(photo.getPixel(2, 2));

        int count = killer.killColorAt(2, 2);

        // 100 is the whole sky band, 20 columns by rows 0 to 4, so every drifted shade was taken
        // and nothing else.
        assertEquals(100, count);
        assertEquals(MASK, mask.getPixel(19, 0));
        assertEquals(MASK, mask.getPixel(0, 4));
        assertEquals(Color.TRANSPARENT, mask.getPixel(0, 5));
        // The mask began as a copy of the photo, yet unmarked pixels must read as transparent.
        assertEquals(Color.TRANSPARENT, mask.getPixel(10, 8));
        // The mask keeps its transparency when it is stored as PNG for undo.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        mask.compress(Bitmap.CompressFormat.PNG, 100, png);
        Bitmap stored = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        assertEquals(Color.TRANSPARENT, stored.getPixel(0, 5));
        assertEquals(MASK, stored.getPixel(19, 0));
    }

    @Test
    public void aSecondRemovalKeepsTheFirst() {
        Bitmap photo = photo();
        // Unlike the first test, the photo keeps its alpha flag here, so the mask copy is
        // alpha-capable and both kinds of mask are covered.
        Bitmap mask = photo.copy(Bitmap.Config.ARGB_8888, true);
        ColorKiller killer = new ColorKiller(MASK);
        killer.setPhoto(photo);
        killer.setMask(mask);
        killer.setTargetColor(photo.getPixel(2, 2));
        killer.killColorAt(2, 2);

        killer.setTargetColor(GROUND);
        // 99 is the 20 by 5 ground band less the pond pixel, whose colour differs from GROUND.
        int count = killer.killColorAt(0, 9);

        assertEquals(99, count);
        // A sky pixel marked by the first call still holds MASK after the second.
        assertEquals(MASK, mask.getPixel(5, 1));
        assertEquals(MASK, mask.getPixel(5, 9));
        assertTrue(mask.getPixel(10, 8) == Color.TRANSPARENT);
    }
}
