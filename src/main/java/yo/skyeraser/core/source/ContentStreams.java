/*
 * Opens a stream for a uri. Plain paths and file uris go through FileInputStream, and any other
 * uri goes through the content resolver.
 */
package yo.skyeraser.core.source;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens file and content URIs as input streams.
 */
public class ContentStreams {
    private final Context context;

    public ContentStreams(Context context) {
        this.context = context;
    }

    public InputStream open(Uri uri) throws IOException {
        return openStream(context, uri);
    }

    /**
     * Returns null when the provider denies access (a revoked document permission); a missing
     * file throws.
     */
    public static InputStream openStream(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        // A uri with no scheme is treated as a plain file path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return new FileInputStream(new File(uri.getPath()));
        }
        try {
            InputStream stream = context.getContentResolver().openInputStream(uri);
            // The resolver can return null instead of throwing. That case becomes an IOException,
            // so only denied access gives null.
            if (stream == null) throw new IOException("No stream for " + uri);
            return stream;
        } catch (SecurityException e) {
            return null;
        }
    }
}
