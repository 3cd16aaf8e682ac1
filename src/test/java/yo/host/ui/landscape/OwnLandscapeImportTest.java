/*
 * A picked landscape file is imported through the Android content-resolver path. A test content
 * provider answers the display-name query for a content URI. Robolectric's resolver shadow serves
 * the bytes of the setup's `own` file for that URI. The picker result is fed back to the activity,
 * and the test waits for the file in the imported folder and for the entry in the "recent"
 * category. Two further tests check that a landscape already in the imported folder is listed with
 * a file thumbnail, and that an orientation block without a size is dropped when a landscape file
 * is read.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.OpenableColumns;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import yo.host.Host;
import yo.host.ui.HostScreensTestSupport;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.skyeraser.landscape.LandscapeInfoHelper;

/**
 * Importing a landscape file in the landscape organizer: the file picked from the device's files
 * is copied into the landscape folder and listed among the imported landscapes.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnLandscapeImportTest extends OwnLandscapeJobSetup {
    @Test
    public void pickedLandscapeFileIsImported() throws Exception {
        openWithOwnLandscape();
        // a landscape file someone sent, as the device's file picker hands it over
        Uri lake = Uri.parse("content://downloads.test/document/lake.yla");
        // Registers Downloads under the URI's authority, so a name query on the lake URI reaches
        // Downloads.query and yields the last path segment "lake.yla".
        Robolectric.setupContentProvider(Downloads.class, "downloads.test");
        // Opening the lake URI for reading returns a stream over the `own` file, so the imported
        // copy has that file's content.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(lake, new FileInputStream(own));

        viewModel.onCameraClick();
        // The camera button must have started an activity for a result; that request is answered
        // with the lake URI as if the user picked it.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(picker);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(lake));
        // The file lands under the name the provider reported, "lake.yla".
        HostScreensTestSupport.waitFor(() -> Host.getInstance().getModel().getLandscapeStorage().getDir("imported").findFile("lake.yla") != null);

        // The listed entry is named "lake", without the ".yla" extension that the stored file
        // keeps.
        HostScreensTestSupport.waitFor(() -> {
            for (LandscapeViewModel c : viewModel.getLandscapes().getValue()) {
                if ("recent".equals(c.categoryId)) {
                    for (LandscapeEntry e : c.landscapes) if ("lake".equals(e.name)) return true;
                }
            }
            return false;
        });
        // The picked file is still there, so the import copies it rather than moving it.
        assertTrue(own.exists());
    }

    /** A landscape imported into the app's own imported folder is listed by its name, with its thumbnail. */
    @Test
    public void importedFolderLandscapeShowsNameAndThumbnail() throws Exception {
        // The folder is created before the organizer opens, so the first listing already finds the
        // landscape.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "imported_landscapes");
        dir.mkdirs();
        writePhotoLandscape(dir, "lake");
        openWithOwnLandscape();
        HostScreensTestSupport.waitFor(() -> !category(viewModel.getLandscapes().getValue(), "recent").landscapes.isEmpty());
        LandscapeEntry lake = category(viewModel.getLandscapes().getValue(), "recent").landscapes.get(0);
        assertEquals("lake", lake.name);
        // The URL itself is the failure message, so a wrong scheme shows in the report.
        assertTrue(lake.thumbnailUrl, lake.thumbnailUrl.startsWith("file://"));
    }

    /** A landscape file whose landscape orientation has no size is read without that orientation. */
    @Test
    public void orientationWithoutSizeIsLeftOut() throws Exception {
        File lake = tmp.newFile("lake.yla");
        // Closing the zip stream in try-with-resources writes the zip directory before the file is
        // read back.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(lake))) {
            zip.putNextEntry(new ZipEntry("landscape.ywlj"));
            // The "landscape" block carries a pivot but no width or height.
            zip.write("{\"name\":\"lake\",\"landscape\":{\"pivot\":{\"x\":400,\"y\":300}}}".getBytes(StandardCharsets.UTF_8));
        }
        LandscapeManifest manifest = new LandscapeInfoHelper().loadFromFile(Uri.fromFile(lake).toString()).getManifest();
        assertEquals("lake", manifest.getName());
        assertNull(manifest.getOrientationInfo(2));
    }

    /** The downloads provider, as far as the picker's answer is read: the file's name. */
    public static class Downloads extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A one-column, one-row cursor: DISPLAY_NAME holds the URI's last path segment, so
            // "…/document/lake.yla" gives "lake.yla".
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
