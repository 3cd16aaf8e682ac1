/*
 * Runs AlarmStateManager.fixAlarmInstances, either on a broadcast or when a is called. It always
 * uses the application context when there is one. The work goes through the static runner when the
 * host has set one, or else runs on the calling thread. On the broadcast path, goAsync keeps the
 * receiver alive until the work ends.
 */
package com.android.deskclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import yo.alarm.lib.AlarmRunner;
import yo.alarm.lib.AlarmStateManager;

/**
 * Puts the alarms' system alarms back after a boot, an app update or a clock, time zone or
 * locale change, through the host's runner.
 */
public class AlarmInitReceiver extends BroadcastReceiver {
    /**
     * Null until the host sets it; while it is null, the work runs synchronously in the caller.
     */
    public static AlarmRunner runner;

    @Override
    public void onReceive(Context context, Intent intent) {
        final PendingResult result = goAsync();
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        run(() -> {
            try {
                AlarmStateManager.fixAlarmInstances(appContext);
            } finally {
                // This is in finally so the pending broadcast is finished even when fixing throws.
                if (result != null) result.finish();
            }
        });
    }

    /** Checks the alarm instances at once (the app calls this when it is ready). */
    public static void a(Context context) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        run(() -> AlarmStateManager.fixAlarmInstances(appContext));
    }

    private static void run(Runnable work) {
        if (runner != null) {
            runner.run(work);
        } else {
            work.run();
        }
    }
}
