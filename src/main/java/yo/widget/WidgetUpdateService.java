/*
 * Each start command asks the host's WidgetHost to start its controllers. START_STICKY asks the
 * system to recreate the service after the process is killed, and onBind returning null means it
 * cannot be bound.
 */
package yo.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import rs.lib.AppLog;
import yo.host.Host;

public class WidgetUpdateService extends Service {

	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
        AppLog.log("WidgetUpdateService.onStartCommand(), startId=" + startId);
		Host.getInstance().getWidget().startControllers();
		return START_STICKY;
	}
	
	@Override
    public void onDestroy()
	{
        AppLog.log("WidgetUpdateService.onDestroy()");
	}

}
