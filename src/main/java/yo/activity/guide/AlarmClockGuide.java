/*
 * Decides whether to warn that alarms cannot ring, and shows that warning as a dialog at most
 * about once a day. GuideController calls shouldShowAlarmGuide during startup and starts this
 * guide when it returns true. launch stores the current time in GmtCorrectionStore.alarmGuideTime,
 * which the next check compares against. It then opens the dialog from buildAlarmDialog and
 * finishes the guide when that dialog is dismissed.
 */
package yo.activity.guide;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import rs.lib.locale.LocaleManager;
import rs.lib.android.util.DeviceInfo;
import rs.lib.time.TimeUtils;

import yo.alarm.lib.provider.AlarmRecord;
import app.R;
import yo.host.settings.GmtCorrectionStore;

public class AlarmClockGuide extends TimedGuide {


    public AlarmClockGuide(GuideController controller) {
        super(controller);
    }

    public static boolean shouldShowAlarmGuide(Context context) {
        boolean result = false;
        // Below Android 10 (API 29) the method always returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver contentResolver = context.getContentResolver();
            List<?> alarms = AlarmRecord.query(contentResolver, null, null, null);
            // The query passes no filter, so any returned alarm record counts.
            boolean haveActiveAlarm = alarms.size() != 0;

            if (haveActiveAlarm) {
                boolean silentMode = DeviceInfo.isSilentMode(context);
                boolean alarmMuted = DeviceInfo.isStreamMuted(context, "alarms");
                // Ringing counts as impossible only when silent mode is on and the alarm stream is
                // also muted; silent mode alone still counts as able to ring.
                boolean canAlarmClockRing = !silentMode || !alarmMuted ;

                if (canAlarmClockRing) {
                    // Clearing the stored time makes the guide show at once the next time ringing
                    // is not possible.
                    GmtCorrectionStore.alarmGuideTime.setValue(0L);
                }
                else {
                    long time = TimeUtils.getNow();
                    long guideShowTime = GmtCorrectionStore.alarmGuideTime.getValue();
                    // Zero means the guide has not been shown since the last reset, so it shows at
                    // once.
                    if (TimeUtils.isZero(guideShowTime)) {
                        result = true;
                    }
                    else {
                        // 24 * 3600000 is 86,400,000 ms, one day. If the guide was shown at 09:00,
                        // a check at 08:59 the next day returns false and one at 09:00 returns
                        // true.
                        result = time - guideShowTime >= 24 * 3600000;
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void launch() {
        long time = TimeUtils.getNow();
        // The time is stored before the dialog shows, so checks within the next day return false
        // even if the dialog is ignored.
        GmtCorrectionStore.alarmGuideTime.setValue(time);
        updateTimer();
    }

    private void updateTimer() {
        Activity guideActivity = this.controller.getGuideActivity().getActivity();
        AlertDialog.Builder builder = buildAlarmDialog(guideActivity, true);
        // The dismiss listener fires for either button and for a cancel, so every way of closing
        // the dialog finishes the guide.
        builder.setOnDismissListener((DialogInterface.OnDismissListener) dialogInterface -> finish());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @TargetApi(29)
    public static AlertDialog.Builder buildAlarmDialog(Activity context, boolean showSkipButton) {
        String caption = LocaleManager.translate("Alarm Clock");
        String message = LocaleManager.translate("Alarm Clock is not able to ring.") + " "
                + LocaleManager.translate("Please, enable \"Alarm Clock\" notification");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(caption);
        builder.setIcon(R.drawable.ic_alarm_gray600_24dp);
        builder.setCancelable(true);

        if (showSkipButton) {
            // The handler is empty, so this button only closes the dialog.
            builder.setNegativeButton(LocaleManager.translate("Skip"), (DialogInterface dialog, int i) -> {});
        }

        String actionTitle = LocaleManager.format("Open {0}", LocaleManager.getOptionsLabel());
        builder.setPositiveButton(actionTitle, (DialogInterface dialog, int i) -> DeviceInfo.openAlarmSettings(context));
        return builder;
    }
}
