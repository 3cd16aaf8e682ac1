/*
 * Reads one entry of a ZipFile that the caller opened and keeps open.
 */
package yo.skyeraser.core.source;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One entry of a landscape file on disk.
 */
public class ZipEntrySource implements PhotoSource {
    private final ZipEntry entry;
    private final ZipFile zipFile;

    public ZipEntrySource(ZipEntry entry, ZipFile zipFile) {
        this.entry = entry;
        this.zipFile = zipFile;
    }

    @Override
    public InputStream openStream() throws IOException {
        // The constructor accepts a null entry, which fails only here, as an IOException like
        // other read failures.
        if (entry == null) throw new IOException("No such entry in " + zipFile.getName());
        return zipFile.getInputStream(entry);
    }

    @Override
    public String toString() {
        return "ZipEntrySource{" + zipFile.getName() + "!" + (entry == null ? null : entry.getName()) + "}";
    }
}
