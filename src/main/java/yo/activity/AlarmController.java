/*
 * Drives an alarm shown over the main screen. It loads the alarm record by id, starts the
 * AlarmPresenter and shows a SnoozePrompt. The user's choice becomes a snooze or dismiss broadcast
 * built by AlarmStateManager. alarmInstance holds the active record: it is set when an alarm
 * starts and cleared before each snooze or dismiss broadcast. After a dismiss, when
 * showUnsupportedDialog reports true, a one-shot timer finishes the task once the system
 * screen-off timeout has passed since the host's last pause. Callers must wait until the Host
 * model is loaded.
 */
package yo.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;

import java.util.concurrent.TimeUnit;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;

import yo.alarm.AlarmPresenter;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.AlarmUtils;
import yo.alarm.lib.provider.AlarmRecord;
import app.AppController;
import yo.app.hud.SnoozePrompt;

public class AlarmController {
    private final MainFragment host;
    private AlarmPresenter alarmPresenter;
    private AlarmRecord alarmInstance;
    private RsTimer timer;
    private long screenTimeout;
    /**
     * Runs when the SnoozePrompt changes state. It unsubscribes itself first, so only the first
     * state change of a shown prompt is acted on.
     */
    private Listener promptListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            this.onPromptFinish((Event) event);
        }

        public void onPromptFinish(Event event) {
            AppLog.logFormattedIfDebug("MainAlarmController", "onAlarmPromptFinish", new Object[0]);
            SnoozePrompt snoozePrompt = getHost().getView().currentView.getMenuPanel();
            snoozePrompt.onStateChanged.remove(this);
            int result = snoozePrompt.result;
            // The result is acted on in a UI-thread task. A result of 1 snoozes and finishes the
            // activity, 2 dismisses, and any other value does nothing more. alarmInstance is
            // checked there because a screen-off snooze may already have cleared it.
            getActivity().runOnUiThread(() -> {
                if (!host.isAttached() && alarmInstance != null) {
                    if (result == 1) {
                        snoozeAlarm2();
                        getActivity().finish();
                    } else if (result == 2) {
                        dismissAlarm2();
                    }

                }
            });
        }
    };
    /**
     * Tick handler of the one-shot timer; the null check drops a tick that arrives after
     * cancelTimeout.
     */
    private Listener timeoutListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            onTimeout((Event) event);
        }

        public void onTimeout(Event event) {
            if (timer != null) {
                cancelTimeout();
                if (getActivity().showUnsupportedDialog()) {
                    // Example: with a 60000 ms timeout and a last pause 45000 ms ago, the timer is
                    // rescheduled for 15000 ms. Once 60000 ms or more have passed, the task is
                    // finished.
                    long elapsed = System.currentTimeMillis() - host.getLastPauseTime();
                    if (elapsed >= screenTimeout) {
                        getActivity().finishTask();
                    } else {
                        scheduleTimeout(screenTimeout - elapsed);
                    }
                }
            }
        }
    };

    public AlarmController(MainFragment host) {
        this.host = host;
        alarmPresenter = new AlarmPresenter(host.getActivity());
        // Reads the system screen-off timeout in milliseconds. If the setting is absent, the -1
        // default is replaced by one minute (60000 ms).
        screenTimeout = Settings.System.getLong(getActivity().getContentResolver(), "screen_off_timeout", -1L);
        if (screenTimeout == -1L) {
            screenTimeout = TimeUnit.MINUTES.toMillis(1L);
        }
    }

    public void dispose() {
        AppLog.logFormattedIfDebug("MainAlarmController", "dispose", new Object[0]);
        alarmPresenter.stop();
        alarmPresenter.dispose();
    }

    /**
     * Throws IllegalStateException before the Host model has loaded. An intent without an "_id"
     * extra is only logged.
     */
    public void handleIntent(Intent intent) {
        boolean loaded = yo.host.Host.getInstance().isLoaded();
        if (!loaded) {
            throw new IllegalStateException("HostModel is not loaded yet");
        } else {
            if (!intent.hasExtra("_id")) {
                AppLog.logTagged("MainAlarmController", "handleAlarmIntent(), alarm intent has NO alarm instance id");
            } else {
                long alarmInstanceId = intent.getLongExtra("_id", -1L);
                handleAlarmStart2(alarmInstanceId);
            }
        }
    }

    /**
     * Same as handleIntent, but takes the id from a record the caller already has;
     * handleAlarmStart2 still reloads the record by that id.
     */
    public void handleAlarm(AlarmRecord alarmRecord) {
        if (!yo.host.Host.getInstance().isLoaded()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        }

        long instanceId = alarmRecord.id;
        handleAlarmStart2(instanceId);
    }

    private void handleAlarmStart2(long alarmInstanceId) {
        AppLog.logTagged("MainAlarmController", "handleAlarmStart(), myAlarmInstance=" + this.alarmInstance + ", alarmInstanceId=" + alarmInstanceId);
        ContentResolver contentResolver = getActivity().getContentResolver();
        // Re-reads the record through the ContentResolver. A null result, such as for an unknown
        // id, ends the method with nothing shown and alarmInstance null.
        alarmInstance = AlarmRecord.getById(contentResolver, alarmInstanceId);
        if (alarmInstance != null) {
            // The presenter start is skipped when presentation is disabled, but the prompt is
            // still scheduled.
            if (!AlarmUtils.isPresentationDisabled()) {
                getActivity().runOnUiThread(() -> {
                    this.alarmPresenter.start(this.alarmInstance);
                });
            }

            // promptListener is attached before show(), so the prompt's first state change reaches
            // it.
            getHost().getThreadController().callSoon(() -> {
                if (!host.isAttached()) {
                    SnoozePrompt prompt = getHost().getView().currentView.getMenuPanel();
                    prompt.onStateChanged.add(promptListener);
                    prompt.show();
                }

                return null;
            });
        }
    }

    /**
     * Pausing cancels any pending finish timer; only dismissAlarm2 and the timer's own tick
     * schedule it again.
     */
    public void onPause() {
        this.cancelTimeout();
    }

    /**
     * Turning the screen off snoozes any active alarm, then schedules a task that dismisses the
     * prompt if it is still shown.
     */
    public void onScreenOff() {
        if (getActivity().showUnsupportedDialog()) {
            getActivity().finishTask();
        }

        if (alarmInstance != null) {
            snoozeAlarm2();
            getHost().getThreadController().callSoon(() -> {
                this.showAlarmPrompt();
                return null;
            });
        }
    }

    private void showAlarmPrompt() {
        if (!host.isAttached()) {
            SnoozePrompt prompt = getHost().getView().currentView.getMenuPanel();
            if (prompt.isShown()) {
                prompt.dismiss();
            }

        }
    }

    private void dismissAlarm2() {
        AppLog.logTagged("MainAlarmController", "dismissAlarm()");
        alarmPresenter.stop();
        // The intent must be built while alarmInstance is still set. Clearing it afterwards makes
        // later prompt results and screen-off events skip this alarm.
        Intent dismissIntent = AlarmStateManager.createStateChangeIntent(getActivity().getApplicationContext(), "DISMISS_TAG", alarmInstance, 7);
        alarmInstance = null;
        getActivity().sendBroadcast(dismissIntent);
        if (getActivity().showUnsupportedDialog()) {
            scheduleTimeout(screenTimeout);
        }
    }

    /**
     * Replaces any running timer, so at most one finish timer exists at a time.
     */
    private void scheduleTimeout(long delay) {
        cancelTimeout();
        timer = new RsTimer(delay, 1);
        timer.getTickSignal().add(timeoutListener);
        timer.start();
    }

    private void cancelTimeout() {
        if (timer != null) {
            // Disposing detaches the listener, and nulling the field also turns a late tick into a
            // no-op.
            timer.dispose();
            timer.getTickSignal().remove(timeoutListener);
            timer = null;
        }
    }

    private void snoozeAlarm2() {
        AppLog.logTagged("MainAlarmController", "snoozeAlarm()");
        alarmPresenter.stop();
        // Unlike a dismiss, a snooze may finish the task at once instead of after the screen
        // timeout.
        if (getActivity().showUnsupportedDialog()) {
            getActivity().finishTask();
        }

        // Built before alarmInstance is cleared, for the same reason as in dismissAlarm2.
        Intent snoozeIntent = AlarmStateManager.createStateChangeIntent(getActivity().getApplicationContext(), "SNOOZE_TAG", alarmInstance, 4);
        alarmInstance = null;
        getActivity().sendBroadcast(snoozeIntent);
    }

    private MainActivity getActivity() {
        return (MainActivity) host.getActivity();
    }

    private AppController getHost() {
        return host.getAppViewController();
    }
}
