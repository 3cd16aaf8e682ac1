/*
 * Checked IOException carrying a message about photo reading or writing.
 */
package yo.skyeraser.core;

import java.io.IOException;

public class PhotoIOException extends IOException {
    public PhotoIOException(String text) {
        super(text);
    }
}
