/*
 * Keeps an ongoing notification alive from a background service. On creation the service asks the
 * host to load, and once loading finishes it builds and starts a notification controller. The
 * isDestroyed flag guards this asynchronous path, so a load callback that arrives after onDestroy
 * returns without starting a controller that nothing would later stop.
 */
package yo.host.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

import rs.lib.AppLog;

import yo.host.Host;
import yo.notification.OngoingNotificationController;

public class OngoingNotificationService extends Service {
    static public boolean debug = false;

    private OngoingNotificationController notification;
    /**
     * Set at the start of onDestroy and never cleared; onHostLoad checks it before creating the
     * controller.
     */
    private boolean isDestroyed;

    public OngoingNotificationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
    return null;
  }

    @Override
    public void onCreate() {
        super.onCreate();
        if (debug) AppLog.log("OngoingNotificationService.onCreate(), processId=" + Process.myPid());

        if (this.notification != null) {
            this.notification.stop();
            this.notification = null;
        }

        Host.getInstance().requestLoad(() -> {
            onHostLoad();
        });

    }

    private void onHostLoad() {
        if (debug) AppLog.log("OngoingNotificationService.onHostLoad(), myIsDestroyed=" + isDestroyed);
        if (isDestroyed) return;
        this.notification = new OngoingNotificationController(this);
        notification.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (debug) AppLog.log("OngoingNotificationService.onStartCommand()");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and the host load again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Set before stopping, so a pending host-load callback sees the flag and does nothing.
        isDestroyed = true;
        if (this.notification != null) {
            this.notification.stop();
            this.notification = null;
        }
        super.onDestroy();
    }
}
