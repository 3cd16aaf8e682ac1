package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import androidx.lifecycle.ViewModelProviders;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import yo.host.Host;
import yo.host.ui.HostScreensTestSupport;
import yo.host.ui.landscape.event.LandscapeOrganizerViewModel;
import yo.stub.server.StubServer;

/**
 * What the tests of the own landscapes' jobs share: the landscape folder the user has picked,
 * holding one landscape made in the photo editor ("hill"), and the organizer opened for the
 * selected location as the main screen opens it, listing it under "My landscapes".
 */
public abstract class OwnLandscapeJobSetup {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    protected File own;
    protected LandscapeOrganizerActivity activity;
    protected LandscapeOrganizerViewModel viewModel;
    protected LandscapeViewModel mine;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /** The organizer's category of the sort type, once the list has it. */
    public static LandscapeViewModel category(List<LandscapeViewModel> categories, String sortType) {
        if (categories == null) return null;
        for (LandscapeViewModel c : categories) {
            if (sortType.equals(c.sortType)) return c;
        }
        return null;
    }

    /** Opens the organizer on the folder with "hill" in it; returns hill's entry. */
    protected LandscapeEntry openWithOwnLandscape() throws Exception {
        server = HostScreensTestSupport.startServer(tmp.newFolder("server"));
        HostScreensTestSupport.loadHost();
        HostScreensTestSupport.ensureSelectedLocationInfo();
        File storage = new File(RuntimeEnvironment.getApplication().getFilesDir(), "storage");
        storage.mkdirs();
        Host.getInstance().getModel().getLandscapeStorage().initializeWithUri(Uri.fromFile(storage));
        own = new File(storage, "YoWindow/my/hill.yla");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(own))) {
            zip.putNextEntry(new ZipEntry("landscape.ywlj"));
            zip.write("{\"name\":\"hill\"}".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }

        String locationId = Host.getInstance().getModel().getLocationManager().getSelectedId();
        Intent intent = new Intent().putExtra("selectedLandscapeId", Host.getInstance().getModel().resolveLandscapeId(locationId));
        activity = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
        HostScreensTestSupport.waitFor(() -> activity.getFragment() != null);
        viewModel = ViewModelProviders.of(activity.getFragment()).get(LandscapeOrganizerViewModel.class);
        HostScreensTestSupport.waitFor(() -> {
            LandscapeViewModel c = category(viewModel.getLandscapes().getValue(), "author");
            return c != null && c.landscapes.size() == 1;
        });
        mine = category(viewModel.getLandscapes().getValue(), "author");
        LandscapeEntry hill = mine.landscapes.get(0);
        assertEquals("hill", hill.name);
        return hill;
    }
}
