/*
 * Rings one fired alarm at a time: start stops any ringing first, plays the alarm ringtone,
 * vibrates when asked and schedules autoSilence; stop undoes all of it, and a repeated stop only
 * clears what is still set.
 */
package yo.alarm;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import yo.alarm.lib.AlarmConfig;
import yo.alarm.lib.AlarmUtils;
import yo.alarm.lib.model.Alarm;
import yo.alarm.lib.provider.AlarmRecord;

/**
 * Rings a fired alarm: the alarm ringtone in a loop and, if the alarm asks for it, vibration.
 * Ringing stops on stop(), or by itself after AlarmConfig.autoSilenceMinutes.
 */
public class AlarmPresenter {
    private static final long[] VIBRATE_PATTERN = {500, 500};

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by start and removed by stop, so ringing ends on its own after the silence delay.
     */
    private final Runnable autoSilence = this::stop;
    private Ringtone ringtone;
    private Vibrator vibrator;
    private boolean started;

    public AlarmPresenter(Activity activity) {
        // The application context is kept, so ringing does not hold on to the activity.
        this.context = activity.getApplicationContext();
    }

    public boolean isStarted() {
        return started;
    }

    public void start(AlarmRecord record) {
        // A second start replaces the first ringing instead of layering on it.
        stop();
        if (AlarmUtils.isPresentationDisabled()) {
            // With presentation disabled nothing plays and started stays false.
            return;
        }
        started = true;
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        ringtone = uri == null ? null : RingtoneManager.getRingtone(context, uri);
        if (ringtone != null) {
            ringtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            // Looping exists from API 28; on older systems the ringtone plays once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtone.setLooping(true);
            }
            ringtone.play();
        }
        Alarm alarm = Alarm.getAlarm(context.getContentResolver(), record.alarmId);
        // An alarm that can't be loaded still vibrates.
        if (alarm == null || alarm.vibrate) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Repeat index 0 loops the whole pattern: wait 500 ms, vibrate 500 ms, again and
                // again.
                vibrator.vibrate(VIBRATE_PATTERN, 0);
            }
        }
        // The long literal keeps the product in long: 10 minutes gives 600000 ms.
        handler.postDelayed(autoSilence, AlarmConfig.autoSilenceMinutes * 60000L);
    }

    public void stop() {
        handler.removeCallbacks(autoSilence);
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        started = false;
    }

    public void dispose() {
        stop();
        handler.removeCallbacksAndMessages(null);
    }
}
