/*
 * A single shared Runnable that starts the notification helper's automatic check; the private
 * constructor leaves INSTANCE as the only instance.
 */
package yo.notification;

import yo.host.Host;

final class RainCheckAlarmRunnable implements Runnable {
    public static final RainCheckAlarmRunnable INSTANCE = new RainCheckAlarmRunnable();

    private RainCheckAlarmRunnable() {
    }

    @Override
    public final void run() {
        Host.getInstance().getNotificationHelper().onAutomaticCheck();
    }
}
