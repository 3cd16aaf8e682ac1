// Stand-in for androidx.exifinterface (an AAR, not served as a jar): ExifInterface, the framework
// ExifInterface under the name the code uses.
package androidx.exifinterface.media;

import java.io.IOException;
import java.io.InputStream;

public class ExifInterface extends android.media.ExifInterface {
    public ExifInterface(InputStream in) throws IOException {
        super(in);
    }

    public ExifInterface(String filename) throws IOException {
        super(filename);
    }
}
