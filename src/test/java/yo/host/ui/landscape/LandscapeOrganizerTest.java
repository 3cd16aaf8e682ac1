package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.lifecycle.ViewModelProviders;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


import yo.host.ui.HostScreensTestSupport;
import yo.host.ui.landscape.event.LandscapeOrganizerViewModel;
import yo.lib.gl.landscapes.NativeLandscapes;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.stub.server.StubServer;

/**
 * The landscape organizer: it lists the app's own landscapes, and picking one ends the organizer
 * with that landscape's id for the location.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeOrganizerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void pickingALandscapeReturnsItsId() throws Exception {
        server = HostScreensTestSupport.startServer(tmp.newFolder("server"));
        HostScreensTestSupport.loadHost();
        HostScreensTestSupport.ensureSelectedLocationInfo();
        // the app's own landscapes, as the landscape repository registers them when it reads its
        // database
        for (NativeLandscapes.Item item : NativeLandscapes.natives) {
            if (LandscapeInfoCollection.geti().get(item.id) == null) {
                LandscapeInfoCollection.geti().put(NativeLandscapes.create("landscape", item));
            }
        }

        Intent intent = new Intent().putExtra("extra_landscape_selection_mode", true);
        ActivityController<LandscapeOrganizerActivity> controller = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup();
        LandscapeOrganizerActivity activity = controller.get();
        HostScreensTestSupport.waitFor(() -> activity.getFragment() != null);
        LandscapeOrganizerViewModel viewModel = ViewModelProviders.of(activity.getFragment()).get(LandscapeOrganizerViewModel.class);
        HostScreensTestSupport.waitFor(() -> {
            LandscapeViewModel c = OwnLandscapeJobSetup.category(viewModel.getLandscapes().getValue(), "native");
            return c != null && !c.landscapes.isEmpty();
        });

        LandscapeViewModel nativeCategory = OwnLandscapeJobSetup.category(viewModel.getLandscapes().getValue(), "native");
        LandscapeEntry picked = nativeCategory.landscapes.get(nativeCategory.landscapes.size() - 1);
        viewModel.onLandscapeClick(nativeCategory.landscapes.size() - 1, picked);
        HostScreensTestSupport.waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertNotNull(result);
        assertEquals(picked.id, result.getStringExtra("selectedLandscapeId"));
    }
}
