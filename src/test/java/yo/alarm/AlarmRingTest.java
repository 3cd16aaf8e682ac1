/*
 * Runs one repeating alarm through the full main-screen path against a stub server. The test fires
 * the system alarm itself, starts AlarmService from the recorded intent, and builds MainActivity
 * from the intent the service starts. It waits for the snooze prompt and presses Dismiss on the GL
 * thread. It then fires the next ring while the activity is still open and presses Snooze.
 * Vibration and stored record states are checked after each step, and tearDown closes the activity
 * and stops the server.
 */
package yo.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import java.util.Calendar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.R;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.control.SkinnedButton;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.activity.MainScreenJobSetup;
import yo.activity.RewardedVideoController;
import yo.alarm.lib.ActivityRegistry;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.model.Alarm;
import yo.alarm.lib.provider.AlarmRecord;
import yo.app.hud.SnoozePrompt;
import yo.host.ui.HostScreensTestSupport;
import yo.stub.server.StubServer;

/**
 * An alarm ringing through the main screen: the system alarm goes off, the alarm service opens
 * MainActivity with the alarm action, and the screen rings with its snooze prompt. Dismiss moves
 * the repeating alarm to its next day; that ring comes while the screen is open, and Snooze moves
 * it on and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenJobSetup.NoWallpaperService.class)
public class AlarmRingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;
    private ActivityController<MainActivity> controller;
    private Context context;
    private RewardedVideoController app;

    @After
    public void tearDown() {
        // Either may still be null if the test failed before setting it; the activity closes
        // before the server stops.
        if (controller != null) controller.pause().stop().destroy();
        if (server != null) server.stop();
    }

    @Test
    public void alarmRingsOnTheMainScreenAndIsDismissedThenSnoozed() throws Exception {
        // The stub server is started on the temporary folder before the host is loaded.
        server = HostScreensTestSupport.startServer(folder.newFolder());
        HostScreensTestSupport.loadHost();
        context = RuntimeEnvironment.getApplication();
        ContentResolver cr = context.getContentResolver();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        Alarm alarm = new Alarm(7, 30);
        // Two repeat days keep the alarm alive after the dismiss, so a second ring exists.
        alarm.setRepeatingOn(Calendar.MONDAY, true);
        alarm.setRepeatingOn(Calendar.THURSDAY, true);
        Alarm.addAlarm(cr, alarm);
        // The id of the record that rings first, which must be gone after the dismiss.
        long first = AlarmStateManager.applyAlarm(context, alarm).id;

        // the alarm clock opens the main screen on its alarm action
        sendSystemAlarm();
        Intent service = nextStarted(false, AlarmService.class.getName());
        Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);
        Intent alarmIntent = nextStarted(true, MainActivity.class.getName());
        assertEquals(ActivityRegistry.ACTION_ALARM_TRIGGERED, alarmIntent.getAction());
        controller = Robolectric.buildActivity(MainActivity.class, alarmIntent).setup();
        // The dock fragment holds the app view controller, so it must be attached before that
        // controller is read.
        HostScreensTestSupport.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.dock) != null);
        app = ((MainFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.dock)).getAppViewController();
        SnoozePrompt prompt = waitForPrompt();
        assertEquals(AlarmRecord.FIRED_STATE, AlarmRecord.getById(cr, first).state);
        // The ring vibrates until the prompt is answered, and each answer below is followed by a
        // check that it stopped.
        assertTrue(shadowOf(vibrator).isVibrating());

        // Button 1 is Dismiss.
        press(prompt, 1);
        HostScreensTestSupport.waitFor(() -> AlarmRecord.getById(cr, first) == null);
        assertFalse(shadowOf(vibrator).isVibrating());
        // The record made for the next repeat day, whose state is watched after the snooze.
        AlarmRecord next = AlarmRecord.getByAlarmId(cr, alarm.id).get(0);

        // the next ring finds the main screen open
        sendSystemAlarm();
        prompt = waitForPrompt();
        assertTrue(shadowOf(vibrator).isVibrating());
        // Button 0 is Snooze, which also closes the main screen, as the next wait checks.
        press(prompt, 0);
        HostScreensTestSupport.waitFor(() -> controller.get().isFinishing());
        // The snooze state is written after the press, so it is polled rather than read once.
        HostScreensTestSupport.waitFor(() -> AlarmRecord.getById(cr, next.id).state == AlarmRecord.SNOOZE_STATE);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(Alarm.getAlarm(cr, alarm.id).enabled);
    }

    /** The next system alarm goes off. */
    private void sendSystemAlarm() throws Exception {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Sends the PendingIntent of the next alarm scheduled with AlarmManager, as if it had gone
        // off.
        shadowOf(am).getNextScheduledAlarm().operation.send();
    }

    /** The next started service or activity of the class. */
    private Intent nextStarted(boolean activity, String className) {
        Intent[] found = {null};
        HostScreensTestSupport.waitFor(() -> {
            // Each poll takes one intent off Robolectric's queue, and intents for other classes
            // are dropped, so only a matching start is kept.
            Intent i = activity ? shadowOf((Application) context).getNextStartedActivity() : shadowOf((Application) context).getNextStartedService();
            if (i != null && className.equals(i.getComponent().getClassName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    private SnoozePrompt waitForPrompt() {
        // The prompt is read only once the app has initialized, has finished preloading and shows
        // its menu panel.
        HostScreensTestSupport.waitFor(() -> app.isInitialized() && !app.isPreloading()
                && app.getView().currentView.getMenuPanel().isShown());
        return app.getView().currentView.getMenuPanel();
    }

    /** Taps the prompt's button: 0 Snooze, 1 Dismiss. */
    private void press(SnoozePrompt prompt, int index) {
        boolean[] done = {false};
        app.getThreadController().post(() -> {
            // Each child of the prompt is a wrapper whose first child is the button, and the press
            // is dispatched inside a GL-thread task.
            DisplayObjectContainer wrapper = (DisplayObjectContainer) prompt.getView().getChildAt(index);
            ((SkinnedButton) wrapper.getChildAt(0)).pressEvent.dispatch(null);
            // The flag is set inside the GL task, so the wait ends only after the press has run
            // there.
            done[0] = true;
        });
        HostScreensTestSupport.waitFor(() -> done[0]);
    }
}
