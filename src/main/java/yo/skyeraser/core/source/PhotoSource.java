/*
 * Opens the bytes of a photo from the start each time, whatever storage lies behind it.
 */
package yo.skyeraser.core.source;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where the bytes of a photo come from. Each call opens a new stream from the start, so a reader
 * can go over the data twice (bounds first, then pixels).
 */
public interface PhotoSource {
    InputStream openStream() throws IOException;
}
