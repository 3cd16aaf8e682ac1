/*
 * Opens four screens over the main screen in turn and closes each one, then checks that the GL
 * thread still draws and the stage plays. The help dialog is dismissed, the popup menu is
 * dismissed directly, and the organizer closes through its view model's back handling. Settings is
 * only recorded by Robolectric, so its cover and close are reproduced by stepping the main
 * activity through pause, stop, restart and resume around a cancelled result.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.lifecycle.ViewModelProviders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import yo.host.ui.HostScreensTestSupport;
import yo.host.ui.landscape.event.LandscapeOrganizerViewModel;
import yo.host.ui.options.SettingsActivity;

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
        // Waits first for the horse whose start script has finished, so each close below happens
        // while that finished script is present.
        HostScreensTestSupport.waitForHorseWithFinishedScript(app.getThreadController(), app.getView().mainView.yoStage);

        clickMenuItem(11);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        assertLandscapeLives();

        // showMenu opens the overflow as a PopupWindow, and dismissing the application's latest
        // popup closes it without picking an item.
        fragment.getClockController().showMenu();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        assertLandscapeLives();

        clickMenuItem(17);
        HostScreensTestSupport.waitFor(() -> landscapeOrganizer() != null && landscapeOrganizer().isVisible());
        // Backing out through the organizer's view model takes its own close path, the same one
        // the back button takes.
        ViewModelProviders.of(landscapeOrganizer()).get(LandscapeOrganizerViewModel.class).onBackPressed();
        HostScreensTestSupport.waitFor(() -> !landscapeOrganizer().isVisible());
        assertLandscapeLives();

        clickMenuItem(1);
        // Robolectric records the launch for a result without running settings, and this intent is
        // used below to return the result.
        ShadowActivity.IntentForResult settings = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // the settings cover the main screen, and their back button uncovers it
        controller.pause().stop();
        controller.restart().start();
        // A cancelled result with no data is what a back press from settings returns, and it is
        // delivered before resume, as Android orders it.
        shadowOf(controller.get()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        assertLandscapeLives();
    }

    private void assertLandscapeLives() {
        HostScreensTestSupport.assertGlThreadDraws(app.getThreadController());
        // isPlay is read on the GL thread, so the flag is set there, and the wait polls until it
        // turns true; the one-element array lets the lambda write it.
        boolean[] play = {false};
        HostScreensTestSupport.waitFor(() -> {
            onGlThread(() -> play[0] = app.getView().mainView.yoStage.isPlay());
            return play[0];
        });
    }
}
