/*
 * Opens the landscape organizer in selection mode against the stub server, with a one-group
 * showcase written into its documents, and registers the app's native landscapes by hand. It waits
 * on the fragment's view model until both the "native" category and category "13" exist. It then
 * waits until the rendered entries outnumber the native ones and checks that the last native
 * landscape's name and the showcase entry's download count are shown. Finally it clicks that
 * native entry and checks that the activity finishes with RESULT_OK and the entry's id.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.R;

import yo.host.ui.HostScreensTestSupport;
import yo.host.ui.landscape.event.LandscapeOrganizerViewModel;
import yo.lib.gl.landscapes.NativeLandscapes;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.stub.server.StubServer;

/**
 * The landscape organizer: it lists the app's own landscapes, each entry showing its name under
 * its picture (the selected showcase entry, of group 13, its footer's count), and picking one ends
 * the organizer with that landscape's id for the location.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeOrganizerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The server is kept in a field so that tearDown stops it even when an assertion fails midway.
     * It stays null if starting it threw.
     */
    private StubServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void entriesShowTheirNamesAndPickingOneReturnsItsId() throws Exception {
        File documents = tmp.newFolder("server");
        server = HostScreensTestSupport.startServer(documents);
        // a showcase group 13, whose entries are the selected ones
        Files.write(new File(documents, "showcase/showcase.json").toPath(), ("{\"version_timestamp\": \"2026-12-01T10:00:00Z\", \"total_group_count\": 1, \"groups\": ["
                + "{\"id\": 13, \"name\": \"Popular\", \"landscapes\": [{\"id\": 1001, \"name\": \"Alps morning\", \"downloads\": 1500}]}]}").getBytes("UTF-8"));
        HostScreensTestSupport.loadHost();
        // The organizer's screens need the selected location's info, which this call supplies from
        // the sample document when it is missing.
        HostScreensTestSupport.ensureSelectedLocationInfo();
        // the app's own landscapes, as the landscape repository registers them when it reads its
        // database
        for (NativeLandscapes.Item item : NativeLandscapes.natives) {
            // Only missing ids are added, so landscapes that are already registered keep their
            // existing info.
            if (LandscapeInfoCollection.geti().get(item.id) == null) {
                LandscapeInfoCollection.geti().put(NativeLandscapes.create("landscape", item));
            }
        }

        // In selection mode, clicking an entry finishes the activity with the picked id, which is
        // what the end of the test checks.
        Intent intent = new Intent().putExtra("extra_landscape_selection_mode", true);
        ActivityController<LandscapeOrganizerActivity> controller = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup();
        LandscapeOrganizerActivity activity = controller.get();
        // The fragment may not exist right after setup, so the view model can only be fetched once
        // getFragment returns it.
        HostScreensTestSupport.waitFor(() -> activity.getFragment() != null);
        LandscapeOrganizerViewModel viewModel = ViewModelProviders.of(activity.getFragment()).get(LandscapeOrganizerViewModel.class);
        // The landscapes value fills in over time, and waiting for both categories avoids reading
        // a partial list.
        HostScreensTestSupport.waitFor(() -> {
            LandscapeViewModel c = OwnLandscapeJobSetup.category(viewModel.getLandscapes().getValue(), "native");
            return c != null && !c.landscapes.isEmpty() && OwnLandscapeJobSetup.category(viewModel.getLandscapes().getValue(), "13") != null;
        });

        LandscapeViewModel nativeCategory = OwnLandscapeJobSetup.category(viewModel.getLandscapes().getValue(), "native");
        // The last native entry is picked, and its index is passed to onLandscapeClick below along
        // with the entry.
        LandscapeEntry picked = nativeCategory.landscapes.get(nativeCategory.landscapes.size() - 1);
        // The views render after the data arrives. With N native landscapes, at least N + 1 entry
        // views means an entry from another category is on screen as well.
        HostScreensTestSupport.waitFor(() -> items(activity.getFragment().getView()).size() > nativeCategory.landscapes.size());
        // the entry's name shows in its title; the selected showcase entry's footer keeps its count
        boolean named = false, counted = false;
        for (View item : items(activity.getFragment().getView())) {
            TextView title = item.findViewById(R.id.text);
            TextView footerText = item.findViewById(R.id.footer).findViewById(R.id.text);
            // Because of |=, one matching view anywhere is enough, and isShown leaves out entries
            // that exist but are hidden.
            named |= title.isShown() && picked.name.contentEquals(title.getText());
            // findViewById returns the first match in tree order, so the title lookup can return
            // the footer's own text view. The != check keeps such a view from counting as both the
            // title and the footer.
            counted |= footerText.isShown() && footerText != title && "1.5k".contentEquals(footerText.getText());
        }
        assertTrue(picked.name + " shown", named);
        assertTrue("the selected entry's count shown", counted);
        viewModel.onLandscapeClick(nativeCategory.landscapes.size() - 1, picked);
        // The click ends the activity through the main looper, so the test waits for isFinishing
        // before reading the result.
        HostScreensTestSupport.waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertNotNull(result);
        assertEquals(picked.id, result.getStringExtra("selectedLandscapeId"));
    }

    /** The landscape entries' views under the view (each holds a thumbnail section). */
    private static List<View> items(View view) {
        // An entry is a view whose direct child is the thumbnail section. The search does not
        // descend into an entry it has found, so each entry is listed once.
        List<View> items = new ArrayList<>();
        View thumbnail = view.findViewById(R.id.thumbnail_section);
        if (thumbnail != null && thumbnail.getParent() == view) {
            items.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) items.addAll(items(((ViewGroup) view).getChildAt(i)));
        }
        return items;
    }
}
