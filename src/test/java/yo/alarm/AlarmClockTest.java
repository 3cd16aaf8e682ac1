/*
 * Runs alarms through the content resolver and AlarmStateManager. applyAlarm creates a record and
 * schedules it with AlarmManager, and receive feeds state-change intents straight to onReceive.
 * One test takes a one-time alarm through fired, the service start, snooze and dismiss. The second
 * dismisses a repeating alarm and expects its next record on the other repeat day, and the third
 * checks the next ring time for a repeat day and for a one-time alarm around its minute.
 */
package yo.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import yo.alarm.lib.ActivityRegistry;
import yo.alarm.lib.AlarmConfig;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.model.Alarm;
import yo.alarm.lib.provider.AlarmRecord;

/**
 * The alarm clock: an alarm set in the store gets its next ring scheduled; when it fires, the
 * alarm activity opens with the instance; snooze moves the ring on, dismiss ends a one-time alarm.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlarmClockTest {
    private Context context;
    private ContentResolver cr;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        cr = context.getContentResolver();
        // Both static fields are set to null before each test, so nothing one test put there
        // carries into the next.
        AlarmStateManager.runner = null;
        AlarmStateManager.fireHandler = null;
        // Plain Activity is registered before any alarm fires.
        ActivityRegistry.register(Activity.class);
    }

    /**
     * Builds the state-change intent for the record and hands it to onReceive directly, so the
     * transition runs inside this call instead of waiting on a broadcast.
     */
    private void receive(AlarmRecord record, int state) {
        new AlarmStateManager().onReceive(context, AlarmStateManager.createStateChangeIntent(context, "TEST", record, state));
    }

    @Test
    public void setAlarmRingsAndIsSnoozedThenDismissed() {
        Alarm alarm = Alarm.addAlarm(cr, new Alarm(7, 30));
        // applyAlarm returns the record it made, and its id is used to reread the stored state at
        // every step.
        AlarmRecord record = AlarmStateManager.applyAlarm(context, alarm);

        AlarmRecord stored = AlarmRecord.getById(cr, record.id);
        assertEquals(7, stored.hour);
        assertEquals(30, stored.minutes);
        long ringAt = stored.getAlarmTime().getTimeInMillis();
        // 7:30 is always scheduled ahead of now: later today if that time has not passed,
        // otherwise the next day, as the last test shows for a one-time alarm.
        assertTrue(ringAt > System.currentTimeMillis());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The trigger scheduled with AlarmManager must equal the record's alarm time exactly.
        assertEquals(ringAt, alarms.getNextScheduledAlarm().triggerAtTime);

        // the ring: the service opens the alarm activity with the instance id
        receive(stored, AlarmRecord.FIRED_STATE);
        assertEquals(AlarmRecord.FIRED_STATE, AlarmRecord.getById(cr, record.id).state);
        // Firing asks for AlarmService; Robolectric only records that start, so the test builds
        // the service from the intent.
        Intent service = shadowOf((Application) context).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        // startCommand with flags 0 and start id 1 runs the service's start handling, which starts
        // the alarm activity read next.
        Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);
        Intent ring = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(ActivityRegistry.ACTION_ALARM_TRIGGERED, ring.getAction());
        // The activity gets the record id in the _id extra, and the -1 default makes a missing
        // extra fail.
        assertEquals(record.id, ring.getLongExtra("_id", -1));

        // snooze: it rings again after the snooze time
        receive(AlarmRecord.getById(cr, record.id), AlarmRecord.SNOOZE_STATE);
        AlarmRecord snoozed = AlarmRecord.getById(cr, record.id);
        assertEquals(AlarmRecord.SNOOZE_STATE, snoozed.state);
        // The new ring time is measured from now and must be more than snoozeMinutes - 1 minutes
        // and at most snoozeMinutes away; with 10 minutes that is over 540000 and up to 600000 ms,
        // leaving room for time passed since the snooze.
        long delay = snoozed.getAlarmTime().getTimeInMillis() - System.currentTimeMillis();
        assertTrue(delay > (AlarmConfig.snoozeMinutes - 1) * 60000L && delay <= AlarmConfig.snoozeMinutes * 60000L);

        // dismiss: the instance goes and the one-time alarm is off
        receive(snoozed, AlarmRecord.DISMISSED_STATE);
        // Dismissing a one-time alarm deletes its record and disables the alarm, leaving no
        // records at all.
        assertNull(AlarmRecord.getById(cr, record.id));
        assertFalse(Alarm.getAlarm(cr, alarm.id).enabled);
        assertTrue(AlarmRecord.query(cr, null).isEmpty());
    }

    @Test
    public void dismissedRepeatingAlarmMovesToItsNextDay() {
        Alarm alarm = new Alarm(6, 0);
        // With two repeat days, the ring after a dismiss must be on the other day.
        alarm.setRepeatingOn(Calendar.MONDAY, true);
        alarm.setRepeatingOn(Calendar.THURSDAY, true);
        Alarm.addAlarm(cr, alarm);
        AlarmRecord record = AlarmStateManager.applyAlarm(context, alarm);
        // Whichever repeat day comes first from now carries the first ring.
        int firstDay = record.getAlarmTime().get(Calendar.DAY_OF_WEEK);
        assertTrue(firstDay == Calendar.MONDAY || firstDay == Calendar.THURSDAY);

        receive(record, AlarmRecord.DISMISSED_STATE);
        AlarmRecord next = AlarmRecord.getByAlarmId(cr, alarm.id).get(0);
        assertNotNull(next);
        // Monday must move to Thursday and Thursday to Monday; the same weekday again fails.
        assertEquals(firstDay == Calendar.MONDAY ? Calendar.THURSDAY : Calendar.MONDAY, next.getAlarmTime().get(Calendar.DAY_OF_WEEK));
        // Unlike the one-time alarm above, a repeating alarm stays enabled after a dismiss.
        assertTrue(Alarm.getAlarm(cr, alarm.id).enabled);
    }

    @Test
    public void nextAlarmTimeSkipsToTheFirstRepeatDay() {
        Alarm alarm = new Alarm(8, 15);
        alarm.setRepeatingOn(Calendar.MONDAY, true);
        Calendar friday = Calendar.getInstance();
        friday.set(2026, Calendar.DECEMBER, 18, 9, 0, 0); // Friday 9:00, after the alarm time
        // From Friday 9:00, past 8:15, the only repeat day is Monday, so the ring comes three days
        // later at hour 8.
        Calendar next = alarm.getNextAlarmTime(friday);
        assertEquals(Calendar.MONDAY, next.get(Calendar.DAY_OF_WEEK));
        assertEquals(21, next.get(Calendar.DAY_OF_MONTH));
        assertEquals(8, next.get(Calendar.HOUR_OF_DAY));

        Alarm once = new Alarm(8, 15);
        Calendar early = Calendar.getInstance();
        early.set(2026, Calendar.DECEMBER, 18, 8, 14, 0);
        // With no repeat days, 8:14 is before the alarm time, so it rings the same day; at exactly
        // 8:15 the time is no longer ahead, so it moves to the next day.
        assertEquals(18, once.getNextAlarmTime(early).get(Calendar.DAY_OF_MONTH));
        early.set(Calendar.MINUTE, 15);
        assertEquals(19, once.getNextAlarmTime(early).get(Calendar.DAY_OF_MONTH));
    }
}
