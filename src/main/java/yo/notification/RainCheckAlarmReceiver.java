/*
 * Handles the rain-check alarm broadcast by passing the shared RainCheckAlarmRunnable to
 * Host.requestLoad, rather than running the check inside onReceive.
 */
package yo.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import rs.lib.AppLog;
import yo.host.Host;

public final class RainCheckAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.logFormattedIfDebug("RainCheckAlarmReceiver", "onReceiver");
        Host.getInstance().requestLoad(RainCheckAlarmRunnable.INSTANCE);
    }
}
