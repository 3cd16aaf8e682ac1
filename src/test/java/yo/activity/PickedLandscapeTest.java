/*
 * Covers two ways a landscape gets selected on the main screen. The first opens the organizer
 * through menu item 17, waits for the town in the native category of the organizer's view model
 * and clicks it. It then polls the stage's landscape id on the GL thread until it is the town or
 * 15 seconds pass. The second calls glSelectLandscape twice within one GL task and waits until the
 * second task has finished and the first is no longer running, then checks which landscape the
 * stage shows.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;

import androidx.lifecycle.ViewModelProviders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.host.ui.HostScreensTestSupport;
import yo.host.ui.landscape.LandscapeEntry;
import yo.host.ui.landscape.LandscapeViewModel;
import yo.host.ui.landscape.OwnLandscapeJobSetup;
import yo.host.ui.landscape.event.LandscapeOrganizerViewModel;
import yo.lib.gl.landscapes.NativeLandscapeIds;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;

/**
 * A landscape picked in the organizer that the menu opens reaches the main screen: the town,
 * picked over the village, is the landscape the screen shows (the pick was selected in the main
 * thread's form on the GL thread, which threw there); of two landscapes picked at once, the
 * last stays (the first, cancelled before its start, was started all the same).
 */
@RunWith(RobolectricTestRunner.class)
public class PickedLandscapeTest extends MainScreenJobSetup {
    @Test
    public void theTownPickedInTheOrganizerShowsOnTheMainScreen() {
        clickMenuItem(17);
        HostScreensTestSupport.waitFor(() -> landscapeOrganizer() != null && landscapeOrganizer().isVisible());
        LandscapeOrganizerViewModel organizer = ViewModelProviders.of(landscapeOrganizer()).get(LandscapeOrganizerViewModel.class);
        // The native category may not list the town yet when the organizer first shows, so its
        // index is waited for before use.
        HostScreensTestSupport.waitFor(() -> indexOf(organizer, NativeLandscapeIds.TOWN) != -1);
        int i = indexOf(organizer, NativeLandscapeIds.TOWN);
        // The same index picks the entry passed to onLandscapeClick, so it must refer to the
        // native category's list.
        organizer.onLandscapeClick(i, OwnLandscapeJobSetup.category(organizer.getLandscapes().getValue(), "native").landscapes.get(i));

        String[] shown = {null};
        // The deadline ends the wait with whatever id is shown, so the assert below reports it
        // instead of the wait running on.
        long end = System.currentTimeMillis() + 15000;
        HostScreensTestSupport.waitFor(() -> {
            // The stage is read on the GL thread each time the condition is checked.
            onGlThread(() -> shown[0] = app.getView().mainView.yoStage.getLandscape().info.getId());
            return NativeLandscapeIds.TOWN.equals(shown[0]) || System.currentTimeMillis() > end;
        });
        assertEquals(NativeLandscapeIds.TOWN, shown[0]);
    }

    @Test
    public void ofTwoLandscapesPickedAtOnceTheLastStays() {
        HostScreensTestSupport.waitFor(() -> app.getView().waitScreen == null || !app.getView().waitScreen.isVisible());
        YoStageLandscapeSelectTask[] tasks = new YoStageLandscapeSelectTask[2];
        // the town picked, and at once the village that the screen shows
        onGlThread(() -> {
            // Both selections run inside one GL task, so nothing on that thread runs between them.
            tasks[0] = app.glSelectLandscape(NativeLandscapeIds.TOWN, true);
            tasks[1] = app.glSelectLandscape(NativeLandscapeIds.VILLAGE, true);
        });
        String[] shown = {null};
        HostScreensTestSupport.waitFor(() -> {
            onGlThread(() -> shown[0] = app.getView().mainView.yoStage.getLandscape().info.getId());
            // The first task must also have stopped running, since a still-running first selection
            // could change the stage after the second finishes.
            return tasks[1].isFinished() && !tasks[0].isRunning();
        });
        assertEquals(NativeLandscapeIds.VILLAGE, shown[0]);
    }

    private static int indexOf(LandscapeOrganizerViewModel organizer, String id) {
        LandscapeViewModel natives = OwnLandscapeJobSetup.category(organizer.getLandscapes().getValue(), "native");
        // Null while the organizer has no native category yet; -1 then keeps the caller waiting.
        if (natives == null) return -1;
        for (int i = 0; i < natives.landscapes.size(); i++) {
            LandscapeEntry entry = natives.landscapes.get(i);
            if (id.equals(entry.id)) return i;
        }
        return -1;
    }
}
