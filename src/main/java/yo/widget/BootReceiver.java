/*
 * Responds to its broadcast only by asking the host to load; the loading itself is the whole
 * effect, and the callback just logs that the host is ready.
 */
package yo.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import rs.lib.AppLog;
import yo.host.Host;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        AppLog.log("BootReceiver.onReceive()");
		Host.getInstance().requestLoad(new Runnable () {
			@Override
			public void run() {
				AppLog.log("BootReceiver, host loaded");
			}
		});
	}
}
