/*
 * Drives each alarm instance through its states and keeps one exact system alarm for each waiting
 * instance. A system alarm fires a broadcast built by createStateChangeIntent. onReceive loads the
 * instance by id and hands it to setState, which routes it to the fired, snooze or dismiss step;
 * each step writes the instance back through AlarmRecord and then sets or cancels the system
 * alarm. Dismissing inserts the next instance for a repeating alarm or turns off a one-time alarm,
 * while applyAlarm and fixAlarmInstances rebuild instances after edits, reboots or clock changes.
 * The static runner, logger, fireHandler and debug flag are shared by every call, and each is
 * skipped when null.
 */
package yo.alarm.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.List;

import yo.alarm.lib.model.Alarm;
import yo.alarm.lib.provider.AlarmRecord;

/**
 * Moves alarm instances between their states and keeps the system alarm for each waiting one.
 * Each enabled alarm has one instance: its next ring. When the instance's time comes it fires;
 * a fired instance is snoozed (it rings again after the snooze time) or dismissed (it is removed
 * and a repeating alarm gets its next instance, while a one-time alarm is turned off).
 * State changes arrive as broadcasts made by createStateChangeIntent, and run through the host's
 * runner.
 */
public class AlarmStateManager extends BroadcastReceiver {
    private static final String TAG = "AlarmStateManager";
    /**
     * Only broadcasts with this action are handled; onReceive ignores all others.
     */
    public static final String CHANGE_STATE_ACTION = "yo.alarm.lib.CHANGE_STATE";
    public static final String ALARM_STATE_EXTRA = "intent.extra.alarm.state";
    public static final String ALARM_ID_EXTRA = "_id";

    /** Reports user actions on alarms (event, action, label), e.g. to analytics. */
    public interface Logger {
        void log(String event, String action, String label);
    }

    /** Hears of a fired alarm; true when it shows the alarm itself. */
    public interface FireHandler {
        boolean onAlarmFired(Context context, AlarmRecord record);
    }

    /**
     * Set by the host; when null, onReceive does the database work inline on the thread that
     * delivered the broadcast.
     */
    public static AlarmRunner runner;
    public static boolean debugMode;
    public static Logger logger;
    /**
     * When this is null, or when it returns false, a fired instance is handed to AlarmService
     * instead.
     */
    public static FireHandler fireHandler;

    /** An intent that changes the instance to the given state when it is broadcast. */
    public static Intent createStateChangeIntent(Context context, String tag, AlarmRecord instance, Integer state) {
        Intent intent = new Intent(context, AlarmStateManager.class);
        intent.setAction(CHANGE_STATE_ACTION);
        // The category takes part in intent matching, so intents built with different tags for the
        // same instance give separate PendingIntents.
        intent.addCategory(tag);
        intent.putExtra(ALARM_ID_EXTRA, instance.id);
        // A null state leaves the extra out; onReceive then reads -1, which setState sends to its
        // default case, where it only sets the system alarm again.
        if (state != null) {
            intent.putExtra(ALARM_STATE_EXTRA, state.intValue());
        }
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!CHANGE_STATE_ACTION.equals(intent.getAction())) {
            return;
        }
        // The application context is preferred because the work may run through the runner after
        // onReceive has returned.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A missing id reads as -1, for which AlarmRecord.getById returns null, so the broadcast
        // is only logged.
        final long id = intent.getLongExtra(ALARM_ID_EXTRA, -1);
        final int state = intent.getIntExtra(ALARM_STATE_EXTRA, -1);
        Runnable work = () -> {
            AlarmRecord record = AlarmRecord.getById(appContext.getContentResolver(), id);
            if (record == null) {
                log("onReceive: no instance " + id);
                return;
            }
            setState(appContext, record, state);
        };
        if (runner != null) {
            runner.run(work);
        } else {
            work.run();
        }
    }

    /** Applies a state to the instance: FIRED, SNOOZE or DISMISSED. */
    public static void setState(Context context, AlarmRecord record, int state) {
        log("setState: " + record + " -> " + state);
        switch (state) {
            case AlarmRecord.FIRED_STATE:
                setFiredState(context, record);
                break;
            case AlarmRecord.SNOOZE_STATE:
                setSnoozeState(context, record);
                break;
            case AlarmRecord.DISMISSED_STATE:
            case AlarmRecord.MISSED_STATE:
                setDismissState(context, record);
                break;
            default:
                // Any other state, including the -1 of an intent without a state, leaves the
                // stored instance untouched and only sets its system alarm again.
                registerInstance(context, record);
        }
    }

    /** The instance rings: it is marked fired and shown by the fire handler or the alarm activity. */
    public static void setFiredState(Context context, AlarmRecord record) {
        // The state is stored before the alarm is shown, so fixAlarmInstances will not register
        // this instance again.
        record.state = AlarmRecord.FIRED_STATE;
        AlarmRecord.update(context.getContentResolver(), record);
        // Drops any pending system alarm left for this instance so it cannot fire a second time.
        cancelSystemAlarm(context, record);
        logEvent("alarm_fired", "fire", null);
        // A handler that returns true takes over the display, and the service is not started.
        if (fireHandler != null && fireHandler.onAlarmFired(context, record)) {
            return;
        }
        Intent serviceIntent = new Intent(context, AlarmService.class);
        serviceIntent.putExtra(ALARM_ID_EXTRA, record.id);
        context.startService(serviceIntent);
    }

    /** The instance rings again after AlarmConfig.snoozeMinutes from now. */
    public static void setSnoozeState(Context context, AlarmRecord record) {
        // Counted from now, not from the ring time. Example: snoozed at 7:00:45 with snoozeMinutes
        // 10 gives 7:10:45, but setAlarmTime keeps only whole minutes, so the instance rings at
        // 7:10:00.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, AlarmConfig.snoozeMinutes);
        record.setAlarmTime(time);
        record.state = AlarmRecord.SNOOZE_STATE;
        AlarmRecord.update(context.getContentResolver(), record);
        // The instance keeps its id, so the same PendingIntent is reused and the new time replaces
        // the old one.
        scheduleSystemAlarm(context, record);
        logEvent("alarm_action", "snooze", null);
    }

    /**
     * The instance is removed; a repeating alarm gets its next instance and a one-time alarm is
     * turned off.
     */
    public static void setDismissState(Context context, AlarmRecord record) {
        ContentResolver cr = context.getContentResolver();
        // Cancelled before the row goes, so no broadcast arrives for an id that getById can no
        // longer find.
        cancelSystemAlarm(context, record);
        AlarmRecord.delete(cr, record.id);
        logEvent("alarm_action", "dismiss", null);
        // Looked up after the instance is deleted; if the alarm itself is gone, the deletion is
        // all that happens.
        Alarm alarm = Alarm.getAlarm(cr, record.alarmId);
        if (alarm == null) {
            return;
        }
        if (alarm.isRepeating()) {
            // the next ring counts from the dismissed one, so a late dismiss does not skip a day
            Calendar after = record.getAlarmTime();
            Calendar now = Calendar.getInstance();
            // Example: a weekday 7:00 instance for Monday dismissed at 7:05 Monday starts the
            // search at 7:05 and gives Tuesday 7:00; dismissed at 6:58, it starts at Monday 7:00,
            // which is not strictly later, so it also gives Tuesday.
            if (now.after(after)) after = now;
            registerInstance(context, AlarmRecord.insert(cr, alarm.createInstanceAfter(after)));
        } else {
            // A one-time alarm stays in the table, switched off, and gets no new instance.
            alarm.enabled = false;
            Alarm.updateAlarm(cr, alarm);
        }
    }

    /**
     * Brings the alarm's instances in line with the alarm after it was added or changed: old
     * instances go, and an enabled alarm gets its next one.
     */
    public static AlarmRecord applyAlarm(Context context, Alarm alarm) {
        // Old instances are removed first, so an enabled alarm ends with exactly one instance and
        // a disabled one with none.
        deleteInstances(context, alarm.id);
        if (!alarm.enabled) {
            return null;
        }
        // The search starts from now; an alarm saved at 7:00 for 7:00 lands on the next day,
        // because the ring time must be strictly later.
        AlarmRecord record = AlarmRecord.insert(context.getContentResolver(), alarm.createInstanceAfter(Calendar.getInstance()));
        registerInstance(context, record);
        logEvent("alarm_action", "set", null);
        return record;
    }

    /** Removes the alarm's instances and their system alarms. */
    public static void deleteInstances(Context context, long alarmId) {
        ContentResolver cr = context.getContentResolver();
        for (AlarmRecord r : AlarmRecord.getByAlarmId(cr, alarmId)) {
            cancelSystemAlarm(context, r);
            AlarmRecord.delete(cr, r.id);
        }
    }

    /**
     * After a reboot or a clock change: instances whose time passed while nothing could ring are
     * dismissed (their alarm moves on), the others get their system alarm again, and enabled
     * alarms without an instance get one.
     */
    public static void fixAlarmInstances(Context context) {
        ContentResolver cr = context.getContentResolver();
        Calendar now = Calendar.getInstance();
        // A snapshot taken before any change; instances inserted by the dismissals below are not
        // visited in this loop.
        List<AlarmRecord> records = AlarmRecord.query(cr, null);
        for (AlarmRecord r : records) {
            Alarm alarm = Alarm.getAlarm(cr, r.alarmId);
            // Instances of deleted or disabled alarms lose both their system alarm and their row.
            if (alarm == null || !alarm.enabled) {
                cancelSystemAlarm(context, r);
                AlarmRecord.delete(cr, r.id);
            } else if (r.state != AlarmRecord.FIRED_STATE && r.getAlarmTime().before(now)) {
                setDismissState(context, r);
            } else if (r.state != AlarmRecord.FIRED_STATE) {
                registerInstance(context, r);
            }
        }
        for (Alarm alarm : Alarm.getAlarms(cr)) {
            // Runs after the first loop, so an alarm that has just received an instance from a
            // dismissal is not given a second one.
            if (alarm.enabled && AlarmRecord.getByAlarmId(cr, alarm.id).isEmpty()) {
                registerInstance(context, AlarmRecord.insert(cr, alarm.createInstanceAfter(now)));
            }
        }
    }

    /** Sets the system alarm that fires the instance at its time. */
    public static void registerInstance(Context context, AlarmRecord record) {
        scheduleSystemAlarm(context, record);
    }

    private static PendingIntent createFireIntent(Context context, AlarmRecord record, int flags) {
        Intent intent = createStateChangeIntent(context, "FIRE_TAG", record, AlarmRecord.FIRED_STATE);
        // From API 23 the PendingIntent is made immutable; below that the flag does not exist.
        int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        // The instance id, cast to int, is the request code, so scheduling and cancelling the same
        // instance address the same PendingIntent.
        return PendingIntent.getBroadcast(context, (int) record.id, intent, flags | immutable);
    }

    private static void scheduleSystemAlarm(Context context, AlarmRecord record) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent for the instance and refreshes its
        // extras.
        PendingIntent pi = createFireIntent(context, record, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmCompat.setExact(am, record.getAlarmTime().getTimeInMillis(), pi);
        log("scheduled " + record);
    }

    private static void cancelSystemAlarm(Context context, AlarmRecord record) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // FLAG_NO_CREATE returns null when no PendingIntent exists, so cancelling an instance that
        // was never scheduled does nothing.
        PendingIntent pi = createFireIntent(context, record, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            am.cancel(pi);
            // Cancelling the PendingIntent as well makes a later FLAG_NO_CREATE lookup return
            // null.
            pi.cancel();
        }
    }

    private static void logEvent(String event, String action, String label) {
        if (logger != null) {
            logger.log(event, action, label);
        }
    }

    private static void log(String message) {
        // Either the receiver's own flag or the shared AlarmConfig flag turns debug output on.
        if (debugMode || AlarmConfig.debug) {
            Log.d(TAG, message);
        }
    }
}
