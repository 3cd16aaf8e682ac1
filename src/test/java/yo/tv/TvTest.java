/*
 * Runs TvActivity and TvSettingsActivity against a stub server that already has a home location.
 * The activity tests fetch the root fragment and ask it to show the current location. They then
 * wait on the location list and on the landscape screen's init, pause, resume and key handling.
 * The settings test walks leanback guided steps and reads the result back from SoundSettings.
 */
package yo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static yo.widget.HomeScreenTestSupport.waitFor;

import android.view.View;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidedAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.R;
import yo.host.settings.sound.SoundSettings;
import yo.host.ui.HostScreensTestSupport;
import yo.stub.server.StubServer;
import yo.tv.settings.SoundFragment;
import yo.tv.settings.TvSettingsActivity;
import yo.widget.HomeScreenTestSupport;

/**
 * The TV edition: its activity shows the location list with home in it, its landscape draws on
 * when it is paused and resumed, the D-pad focuses its controls, and it closes; its settings steps
 * change the app's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class TvTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Every test starts a fresh server in its own temp folder, serving a home location.
        server = HomeScreenTestSupport.startWithHome(tmp.newFolder("server"));
    }

    @After
    public void tearDown() {
        // the TV activity marks the process as a TV device; later tests run as a phone
        rs.lib.DisplayConfig.isSpecialDevice = false;
        if (server != null) server.stop();
    }

    /**
     * String.valueOf turns a null title into "null" rather than throwing.
     */
    private static List<String> titles(List<GuidedAction> actions) {
        List<String> result = new ArrayList<>();
        for (GuidedAction a : actions) result.add(String.valueOf(a.getTitle()));
        return result;
    }

    @Test
    public void activityListsTheLocationsWithHome() {
        org.robolectric.android.controller.ActivityController<TvActivity> controller = Robolectric.buildActivity(TvActivity.class).setup();
        TvActivity activity = controller.get();
        TvRootFragment root = (TvRootFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        assertNotNull(root);
        assertNotNull(activity.findViewById(R.id.search_orb_view));
        // The list is only checked after the current location is shown.
        root.showCurrentLocation();
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.location_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        LocationAdapter adapter = (LocationAdapter) list.getAdapter();
        // Home must be the first row.
        assertEquals(HomeScreenTestSupport.HOME_ID, adapter.getItem(0).locationId);
        assertTrue(adapter.getItem(0).home);

        // sent to the background once the horse holds a finished script of its own, and back: the
        // landscape slept and draws on
        app.AppController screen = root.getContentFragment().getScreen();
        waitFor(() -> screen.isInitialized() && !screen.isPreloading());
        // Waits for a settled scene so that the pause below does not cut into a running script.
        HostScreensTestSupport.waitForHorseWithFinishedScript(screen.getThreadController(), screen.getView().mainView.yoStage);
        controller.pause().stop();
        // After stop, the stage stops playing; waiting for that proves the landscape slept.
        waitFor(() -> !screen.getView().mainView.yoStage.isPlay());
        // restart, start, resume is the order the system uses to bring a stopped activity back.
        controller.restart().start().resume();
        HostScreensTestSupport.assertGlThreadDraws(screen.getThreadController());
        waitFor(() -> screen.getView().mainView.yoStage.isPlay());

        // the D-pad moves the focus among the landscape's controls, and the screen closes cleanly
        rs.lib.gl.control.FocusManager focus = (rs.lib.gl.control.FocusManager) screen.getView().getStage().getViewController().getDispatcher();
        // One D-pad right press with no prior focus must land focus on some control.
        screen.getView().component.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
        waitFor(() -> focus.getFocusedControl() != null);
        // Drawing must still go on after the key event.
        HostScreensTestSupport.assertGlThreadDraws(screen.getThreadController());
        controller.pause().stop().destroy();
    }

    @Test
    public void removingTheLastRowSelectsTheRowAboveIt() {
        org.robolectric.android.controller.ActivityController<TvActivity> controller = Robolectric.buildActivity(TvActivity.class).setup();
        TvActivity activity = controller.get();
        TvRootFragment root = (TvRootFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        root.showCurrentLocation();
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.location_list);
        // More than two rows are needed so that the last row has a row above it.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 2);
        int last = list.getAdapter().getItemCount() - 1;
        // A row can only take focus once the layout manager has laid out its view.
        waitFor(() -> list.getLayoutManager().findViewByPosition(last) != null);
        // Read before the delete, since the last row is gone afterwards.
        String above = ((LocationAdapter) list.getAdapter()).getItem(last - 1).locationId;

        // The test focuses the last row before pressing delete and expects that row to be the one
        // removed.
        list.getLayoutManager().findViewByPosition(last).requestFocus();
        ((LocationMenuView) activity.findViewById(R.id.navigation_location_menu)).deleteBetaButton.performClick();
        // One row fewer, so the count now equals the old last index.
        assertEquals(last, list.getAdapter().getItemCount());
        // The selection moves to the row that was above the removed last row.
        assertEquals(above, yo.host.Host.getInstance().getModel().getLocationManager().getSelectedId());
        app.AppController screen = root.getContentFragment().getScreen();
        // The screen must still finish loading after the removal.
        waitFor(() -> screen.isInitialized() && !screen.isPreloading());
        controller.pause().stop().destroy();
    }

    @Test
    public void settingsStepSetsTheSoundVolume() {
        org.robolectric.android.controller.ActivityController<TvSettingsActivity> controller = Robolectric.buildActivity(TvSettingsActivity.class).setup();
        TvSettingsActivity activity = controller.get();
        waitFor(() -> GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager()) != null);
        GuidedStepFragment root = GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager());
        assertTrue(titles(root.getActions()).contains("Sound"));

        // Pushes the sound step directly rather than through the root step's Sound action.
        GuidedStepFragment.add(activity.getFragmentManager(), new SoundFragment());
        // The add is only queued until pending transactions are executed, which makes the step
        // current at once.
        activity.getFragmentManager().executePendingTransactions();
        GuidedStepFragment sound = GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager());
        assertEquals(11, sound.getActions().size());
        // Walks the step's view tree by child index to the sixth action row: child 1 of the step's
        // view, its first child, then row 5.
        View row = ((android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup) sound.getView()).getChildAt(1)).getChildAt(0)).getChildAt(5);
        row.performClick();
        // Clicking the sixth row of eleven is expected to set the volume to 0.5 and leave that row
        // checked.
        assertEquals(0.5f, SoundSettings.getVolume(), 0.001f);
        assertTrue(sound.getActions().get(5).isChecked());
        controller.pause().stop().destroy();
    }
}
