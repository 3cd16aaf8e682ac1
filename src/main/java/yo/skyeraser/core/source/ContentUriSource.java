/*
 * Reads a photo file or document as a whole through ContentStreams, opening it again on every
 * openStream call.
 */
package yo.skyeraser.core.source;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * A photo file or content document, read whole.
 */
public class ContentUriSource implements PhotoSource {
    private final Context context;
    private final Uri uri;

    public ContentUriSource(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public InputStream openStream() throws IOException {
        InputStream stream = ContentStreams.openStream(context, uri);
        // ContentStreams gives null when the provider denies access. It becomes an IOException
        // here, so callers handle a single kind of failure.
        if (stream == null) throw new IOException("Access denied to " + uri);
        return stream;
    }

    @Override
    public String toString() {
        return "ContentUriSource{" + uri + "}";
    }
}
