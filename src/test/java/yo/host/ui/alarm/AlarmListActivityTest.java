/*
 * Drives AlarmListActivity under a plain Application, so the app's own application class does not
 * run. The test adds a 6:45 alarm through the activity and checks the list row and the ring record
 * stored through the content resolver. It then unchecks the row's switch and checks that the alarm
 * is disabled and its rings are removed.
 */
package yo.host.ui.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import app.R;
import rs.lib.locale.LocaleManager;
import yo.alarm.lib.model.Alarm;
import yo.alarm.lib.provider.AlarmRecord;

/**
 * The alarm list: an alarm set on the screen shows in the list with its time and schedules its
 * ring; switching it off removes the ring.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlarmListActivityTest {

    @Test
    public void setAlarmShowsInListAndSwitchesOff() {
        // Both the system locale and the app locale are set to English so the row's time text is
        // predictable. It is still checked only with startsWith, which allows a suffix after 6:45.
        LocaleManager.setSystemLocale("en");
        LocaleManager.setLocale("en");
        AlarmListActivity activity = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        TextView empty = activity.findViewById(R.id.alarm_list_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());

        // Passing null adds a new alarm rather than editing one, as the single list entry below
        // confirms.
        Alarm alarm = activity.setAlarmTime(null, 6, 45);
        // Idling runs the list update posted to the main looper before the adapter is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.alarm_list);
        assertEquals(1, list.getAdapter().getCount());
        // With a null convertView, getView builds a fresh row bound to position 0, outside the
        // ListView's own layout.
        View row = list.getAdapter().getView(0, null, list);
        String time = ((TextView) row.findViewById(R.id.alarm_time)).getText().toString();
        assertTrue(time, time.startsWith("6:45"));
        assertEquals(View.GONE, empty.getVisibility());
        List<AlarmRecord> rings = AlarmRecord.getByAlarmId(activity.getContentResolver(), alarm.id);
        assertEquals(1, rings.size());
        assertEquals(6, rings.get(0).hour);

        ((CompoundButton) row.findViewById(R.id.alarm_enabled)).setChecked(false);
        assertFalse(Alarm.getAlarm(activity.getContentResolver(), alarm.id).enabled);
        assertTrue(AlarmRecord.getByAlarmId(activity.getContentResolver(), alarm.id).isEmpty());
    }
}
