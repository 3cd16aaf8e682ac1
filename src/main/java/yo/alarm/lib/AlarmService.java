/*
 * A started, unbound service: each start reads the instance id from its intent, opens the alarm
 * activity through startAlarmActivity and stops that start, running the work through runner when
 * one is set.
 */
package yo.alarm.lib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import yo.alarm.lib.provider.AlarmRecord;

/**
 * Shows a fired alarm when the app has no screen for it: it opens the registered alarm activity
 * with the instance id, then stops.
 */
public class AlarmService extends Service {
    public static boolean debugMode;
    public static AlarmRunner runner;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent or missing extra gives -1, which is looked up like any other id.
        final long id = intent == null ? -1 : intent.getLongExtra(AlarmStateManager.ALARM_ID_EXTRA, -1);
        Runnable work = () -> {
            startAlarmActivity(getApplicationContext(), id);
            // stopSelf with this start id stops the service only if no newer start has arrived.
            stopSelf(startId);
        };
        if (runner != null) {
            runner.run(work);
        } else {
            work.run();
        }
        // The service is not restarted after its process is killed.
        return START_NOT_STICKY;
    }

    /** Opens the alarm activity for a fired instance; false when there is none to show. */
    public static boolean startAlarmActivity(Context context, long instanceId) {
        AlarmRecord record = AlarmRecord.getById(context.getContentResolver(), instanceId);
        // Only a record in the fired state opens the activity; a missing record or any other state
        // returns false.
        if (record == null || record.state != AlarmRecord.FIRED_STATE) {
            if (debugMode) Log.d("AlarmService", "no fired instance " + instanceId);
            return false;
        }
        Intent intent = ActivityRegistry.createAlarmIntent(context, instanceId);
        if (intent == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }
}
