package yo.skyeraser.landscape;

import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import rs.lib.Engine;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.utils.IoUtils;
import yo.skyeraser.core.source.ContentStreams;
import yo.skyeraser.util.AppLog;

public class LandscapeInfoHelper {

    public LandscapeInfo loadFromFile(String id) {
        LandscapeInfo info = null;
        if (!id.startsWith("file://")) {
            throw new RuntimeException("NOT implemented: " + id);
        }
        File file = new File(id.replace("file://", ""));
        InputStream manifestStream = null;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            String entryName = "landscape.ywlj";
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry == null) {
                rs.lib.AppLog.logSevere("manifest missing, name=" + file.getName() + ", skipped");
                return null;
            } else {
                manifestStream = zipFile.getInputStream(entry);
                if (manifestStream == null) {
                    AppLog.log("LandscapeInfoHelper", "loadItems: problem reading %s", entryName);
                    return null;
                }
                String manifestUrl = "file://" + file.getAbsolutePath();
                LandscapeManifest manifest = LandscapeManifest.loadJson(manifestStream);
                info = new LandscapeInfo(manifestUrl, Engine.getInstance().mainThreadController);
                info.setManifest(manifest);
            }
        } catch (Exception e) {
            AppLog.log("LandscapeInfoHelper", "loadItems: error %s", e);
            e.printStackTrace();
        } finally {
            // Both closes also run on the early null returns above, because finally executes after
            // a return inside try.
            IoUtils.closeSilently(manifestStream);
            IoUtils.closeSilently(zipFile);
        }
        return info;
    }

    /**
     * A content stream has no random access, so entries are read in order until the first one
     * named "landscape.ywlj"; loadJson reads straight from the zip stream, which ends at that
     * entry's boundary. If no entry matches, or an exception is caught, info stays null. The
     * result is keyed by uri.toString().
     */
    public LandscapeInfo loadFromUri(ContentStreams contentStreams, Uri uri) {
        LandscapeInfo info = null;
        ZipInputStream stream = null;
        try {
            ZipInputStream zis = new ZipInputStream(contentStreams.open(uri));
            stream = zis;
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String entryName = entry.getName();
                if (entryName.equals("landscape.ywlj")) {
                    LandscapeManifest manifest = LandscapeManifest.loadJson(zis);
                    info = new LandscapeInfo(uri.toString(), Engine.getInstance().mainThreadController);
                    info.setManifest(manifest);
                    break;
                }
            }
        } catch (Exception e) {
            AppLog.log("LandscapeInfoHelper", "loadItems: error %s", e);
            e.printStackTrace();
        } finally {
            IoUtils.closeSilently(stream);
        }

        return info;
    }

}
