/*
 * Sets the volume seek bar in settings to 25, closes settings, and checks that the stored sound
 * setting and the landscape's sound manager both read 0.25, then reopens settings to find the bar
 * at 25 again. openSettings clears the earlier started activities, clicks the settings menu item
 * and builds the started activity with Robolectric.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.R;
import yo.host.settings.sound.SoundSettings;
import yo.host.ui.HostScreensTestSupport;
import yo.host.ui.options.SettingsActivity;

/**
 * The sound volume set in Settings (opened from the overflow menu) is the volume of the
 * landscape's sounds on the main screen, and Settings shows it when opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundVolumeTest extends MainScreenJobSetup {
    @Test
    public void volumeSetInSettingsReachesTheLandscape() {
        ActivityController<SettingsActivity> settings = openSettings();
        ((SeekBar) settings.get().findViewById(R.id.seekBar)).setProgress(25);
        // The full pause, stop and destroy runs settings' own close path before the volumes are
        // read.
        settings.pause().stop().destroy();

        assertEquals(0.25f, SoundSettings.getVolume(), 0.001f);
        // The landscape's own sound manager must hold the value too, not only the stored setting.
        assertEquals(0.25f, app.getView().currentView.stage.getLandscape().getStageModel().soundManager.getVolume(), 0.001f);

        settings = openSettings();
        assertEquals(25, ((SeekBar) settings.get().findViewById(R.id.seekBar)).getProgress());
        settings.pause().stop().destroy();
        assertEquals(0.25f, SoundSettings.getVolume(), 0.001f);
    }

    private ActivityController<SettingsActivity> openSettings() {
        // Drains Robolectric's queue of started activities, so the intent read after the click is
        // the settings one and not one left from setup or the first opening.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what was opened before
        }
        clickMenuItem(1);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // setup takes the activity through create, start and resume with the captured intent.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, started).setup();
        HostScreensTestSupport.waitFor(() -> settings.get().findViewById(R.id.seekBar) != null);
        return settings;
    }
}
