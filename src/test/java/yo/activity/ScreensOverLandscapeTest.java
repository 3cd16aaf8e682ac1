package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.lifecycle.ViewModelProviders;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.R;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.script.Script;
import rs.lib.script.ScriptGroup;
import yo.host.ui.HostScreensTestSupport;
import yo.host.ui.landscape.LandscapeOrganizerFragment;
import yo.host.ui.landscape.event.LandscapeOrganizerViewModel;
import yo.host.ui.options.SettingsActivity;
import yo.lib.gl.animals.horse.Horse;

/**
 * The landscape lives on under the screens that open over it: the "Problem?" help, the overflow
 * menu, the landscape organizer and the settings put it to sleep while they show; when each
 * closes, the GL thread still draws and the landscape plays again. The village's horse walks in
 * and starts to graze: its start script has finished while the grazing goes on, and that finished
 * script heard the sleep and ended the GL thread.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensOverLandscapeTest extends MainScreenJobSetup {
    @Test
    public void landscapeLivesOnUnderTheHelpMenuOrganizerAndSettings() {
        HostScreensTestSupport.waitFor(this::aHorseHoldsAFinishedScript);

        clickMenuItem(11);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        assertLandscapeLives();

        fragment.getClockController().showMenu();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        assertLandscapeLives();

        clickMenuItem(17);
        HostScreensTestSupport.waitFor(() -> organizer() != null && organizer().isVisible());
        ViewModelProviders.of(organizer()).get(LandscapeOrganizerViewModel.class).onBackPressed();
        HostScreensTestSupport.waitFor(() -> !organizer().isVisible());
        assertLandscapeLives();

        clickMenuItem(1);
        ShadowActivity.IntentForResult settings = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // the settings cover the main screen, and their back button uncovers it
        controller.pause().stop();
        controller.restart().start();
        shadowOf(controller.get()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        assertLandscapeLives();
    }

    private LandscapeOrganizerFragment organizer() {
        return (LandscapeOrganizerFragment) fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container);
    }

    private void assertLandscapeLives() {
        HostScreensTestSupport.assertGlThreadDraws(app.getThreadController());
        boolean[] play = {false};
        HostScreensTestSupport.waitFor(() -> {
            onGlThread(() -> play[0] = app.getView().mainView.yoStage.isPlay());
            return play[0];
        });
    }

    private boolean aHorseHoldsAFinishedScript() {
        ArrayList<Horse> horses = new ArrayList<>();
        boolean[] holds = {false};
        onGlThread(() -> {
            collectHorses(app.getView().mainView.yoStage, horses);
            for (Horse h : horses) holds[0] |= holdsFinishedScript(h.getScript());
        });
        return holds[0];
    }

    private static void collectHorses(DisplayObject d, ArrayList<Horse> out) {
        if (d instanceof Horse) out.add((Horse) d);
        if (d instanceof DisplayObjectContainer) {
            for (DisplayObject child : ((DisplayObjectContainer) d).getChildren()) collectHorses(child, out);
        }
    }

    /** A running script that still holds a script of its own that has finished. */
    private static boolean holdsFinishedScript(Script s) {
        if (s == null || !s.isRunning()) return false;
        if (s instanceof ScriptGroup) {
            for (int i = 0; i < ((ScriptGroup) s).size(); i++) {
                Script child = ((ScriptGroup) s).get(i);
                if (child.isFinished() || holdsFinishedScript(child)) return true;
            }
        }
        return holdsFinishedScript(s.getSubScript());
    }
}
