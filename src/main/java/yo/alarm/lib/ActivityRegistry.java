/*
 * Keeps, in one static field, the activity class that shows ringing alarms and builds the intent
 * that opens it; register overwrites any earlier class.
 */
package yo.alarm.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Holds the activity that shows a ringing alarm. The host registers it at start.
 */
public class ActivityRegistry {
    /** The action the alarm activity receives, with the alarm instance id in "_id". */
    public static final String ACTION_ALARM_TRIGGERED = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED";

    private static Class<? extends Activity> alarmActivity;

    public static void register(Class<? extends Activity> activityClass) {
        alarmActivity = activityClass;
    }

    public static Class<? extends Activity> getAlarmActivity() {
        return alarmActivity;
    }

    /** The intent that opens the registered activity for the alarm instance, or null if none is registered. */
    public static Intent createAlarmIntent(Context context, long instanceId) {
        // With no class registered there is no intent, and startAlarmActivity then returns false.
        if (alarmActivity == null) {
            return null;
        }
        Intent intent = new Intent(context, alarmActivity);
        intent.setAction(ACTION_ALARM_TRIGGERED);
        intent.putExtra("_id", instanceId);
        // NEW_TASK lets a service or receiver context start it; NO_USER_ACTION marks the launch as
        // not user-driven, so the activity left behind gets no onUserLeaveHint.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        return intent;
    }
}
