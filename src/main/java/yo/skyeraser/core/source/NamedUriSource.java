/*
 * Streams a zip archive behind a uri and returns the named entry as a stream, scanning the archive
 * again on every openStream call.
 */
package yo.skyeraser.core.source;

import android.content.Context;
import android.net.Uri;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One named entry of a landscape file behind a URI that cannot be opened as a ZipFile (a content
 * document): the archive is streamed up to the entry. Closing the returned stream closes the
 * archive.
 */
public class NamedUriSource implements PhotoSource {
    private final Context context;
    private final Uri uri;
    private final String entryName;

    public NamedUriSource(Context context, Uri uri, String entryName) {
        this.context = context;
        this.uri = uri;
        this.entryName = entryName;
    }

    @Override
    public InputStream openStream() throws IOException {
        InputStream stream = ContentStreams.openStream(context, uri);
        if (stream == null) throw new IOException("Access denied to " + uri);
        ZipInputStream zis = new ZipInputStream(stream);
        ZipEntry entry;
        // Entries are scanned in order and their names compared exactly, case included. The first
        // match wins, and the time grows with the number of entries before it.
        while ((entry = zis.getNextEntry()) != null) {
            if (entryName.equals(entry.getName())) {
                // The empty subclass only wraps the ZipInputStream, so reads end at the end of
                // this entry and close closes the whole archive.
                return new FilterInputStream(zis) {
                };
            }
        }
        zis.close();
        throw new IOException("Entry " + entryName + " not found in " + uri);
    }

    @Override
    public String toString() {
        return "NamedUriSource{" + uri + "!" + entryName + "}";
    }
}
