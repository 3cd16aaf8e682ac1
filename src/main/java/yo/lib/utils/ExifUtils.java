/*
 * Turns an image's EXIF orientation tag into a rotation of 0, 90, 180 or 270 degrees, read either
 * from a tag value or from an image stream.
 */
package yo.lib.utils;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class ExifUtils {

    public static int getRotationFromExifOrientation(int orientation) {
        // Orientations other than the three plain rotations, such as flips or undefined, give 0.
        int rotate = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
        }
        return rotate;
    }

    public static int getRotation(InputStream is) throws IOException {
        ExifInterface exif = new ExifInterface(is);
        // A missing tag reads as ORIENTATION_UNDEFINED, which maps to 0.
        return getRotationFromExifOrientation(exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_UNDEFINED));
    }
}
