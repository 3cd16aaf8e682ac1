/*
 * Handles a broadcast by writing a debug log entry and cancelling the rain notification by its
 * fixed id through the system NotificationManager; nothing in the Intent is read.
 */
package yo.notification.rain;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import rs.lib.AppLog;

public class CancelRainNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AppLog.logFormattedIfDebug("CancelRainNotificationReceiver", "onReceive");

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// id of the rain notification
		nm.cancel(32);
	}
}
