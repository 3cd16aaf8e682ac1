/*
 * Reads the alarms from the alarm content provider and handles every user action the same way:
 * write the alarm to the store, hand it to AlarmStateManager to schedule, then reload the list.
 * The list reloads on create, on start, after each change, and whenever the store notifies the
 * observer, which is registered only between onStart and onStop. The time picker and the
 * repeat-days dialog call back into the public setters.
 */
package yo.host.ui.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.R;
import rs.lib.locale.LocaleManager;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.AlarmUtils;
import yo.alarm.lib.data.AlarmStore;
import yo.alarm.lib.model.Alarm;

/**
 * The alarm clock's list: every alarm with its time, repeat days and an on/off switch. The add
 * button and a tap on an alarm pick a time; the repeat button picks the days; delete removes the
 * alarm. Every change is saved in the alarm store and scheduled at once.
 */
public class AlarmListActivity extends Activity {
    /**
     * Monday-first order for the repeat dialog. The values are Calendar day constants (SUNDAY 1 to
     * SATURDAY 7); they index DateFormatSymbols.getWeekdays, whose slot 0 is empty, and they are
     * also passed to the alarm's repeat-day methods.
     */
    private static final int[] WEEK = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

    private ListView listView;
    private TextView emptyView;
    private AlarmAdapter adapter;
    /**
     * Runs reload on the main thread whenever alarm data changes, including changes this screen
     * makes, so edits made elsewhere also appear.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            reload();
        }
    };

    /** The text in the app's language; the text itself while the app's languages are not loaded yet. */
    private static String translate(String text) {
        return LocaleManager.isInitialized() ? LocaleManager.translate(text) : text;
    }

    /**
     * A context that is not an activity has no task to start into, and startActivity then needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static void open(Context context) {
        Intent intent = new Intent(context, AlarmListActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void start(Activity activity) {
        open(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(translate("Alarm Clock"));
        setContentView(R.layout.alarm_list_activity);
        listView = findViewById(R.id.alarm_list);
        emptyView = findViewById(R.id.alarm_list_empty);
        emptyView.setText(translate("No alarms"));
        Button addButton = findViewById(R.id.alarm_add);
        addButton.setText(translate("Add alarm"));
        addButton.setOnClickListener(v -> pickTime(null));
        adapter = new AlarmAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> pickTime(adapter.getItem(position)));
        reload();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The second argument also reports changes to URIs below CONTENT_URI. The reload right
        // after picks up anything that changed while the screen was stopped and not listening.
        getContentResolver().registerContentObserver(AlarmStore.Alarms.CONTENT_URI, true, observer);
        reload();
    }

    @Override
    protected void onStop() {
        getContentResolver().unregisterContentObserver(observer);
        super.onStop();
    }

    /**
     * Replaces the whole adapter content with a fresh read instead of patching rows, so the list
     * always matches the store; the empty text shows only when there are no alarms.
     */
    private void reload() {
        List<Alarm> alarms = Alarm.getAlarms(getContentResolver());
        adapter.clear();
        adapter.addAll(alarms);
        emptyView.setVisibility(alarms.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** A new alarm (null) starts at the next full hour. */
    private void pickTime(final Alarm alarm) {
        int hour;
        int minutes;
        if (alarm == null) {
            Calendar c = Calendar.getInstance();
            // Example: at 23:40 the hour is (23 + 1) % 24 = 0, so the picker opens at 00:00; at
            // exactly 10:00 it opens at 11:00.
            hour = (c.get(Calendar.HOUR_OF_DAY) + 1) % 24;
            minutes = 0;
        } else {
            hour = alarm.hour;
            minutes = alarm.minutes;
        }
        // Only a confirmed pick reaches setAlarmTime, with the same alarm, so a cancelled picker
        // changes nothing; the clock style follows the device's 24-hour setting.
        new TimePickerDialog(this, (view, h, m) -> setAlarmTime(alarm, h, m), hour, minutes, DateFormat.is24HourFormat(this)).show();
    }

    /** Adds an alarm at the time, or moves an existing one there; either way it is switched on. */
    public Alarm setAlarmTime(Alarm alarm, int hour, int minutes) {
        if (alarm == null) {
            alarm = new Alarm(hour, minutes);
            Alarm.addAlarm(getContentResolver(), alarm);
        } else {
            alarm.hour = hour;
            alarm.minutes = minutes;
            alarm.enabled = true;
            Alarm.updateAlarm(getContentResolver(), alarm);
        }
        // Scheduling follows the store write and uses the alarm that now carries the new time; the
        // alarm is then returned to the caller.
        AlarmStateManager.applyAlarm(this, alarm);
        reload();
        return alarm;
    }

    public void setAlarmEnabled(Alarm alarm, boolean enabled) {
        // No write when the switch already matches; getView also removes the listener before
        // setChecked, so binding a row does not land here.
        if (alarm.enabled == enabled) return;
        alarm.enabled = enabled;
        Alarm.updateAlarm(getContentResolver(), alarm);
        AlarmStateManager.applyAlarm(this, alarm);
        reload();
    }

    public void setAlarmDays(Alarm alarm, int daysOfWeek) {
        alarm.daysOfWeek = daysOfWeek;
        Alarm.updateAlarm(getContentResolver(), alarm);
        AlarmStateManager.applyAlarm(this, alarm);
        reload();
    }

    public void deleteAlarm(Alarm alarm) {
        // The alarm's scheduled instances are removed through AlarmStateManager first, then its
        // row is deleted from the store by id.
        AlarmStateManager.deleteInstances(this, alarm.id);
        Alarm.deleteAlarm(getContentResolver(), alarm.id);
        reload();
    }

    private void pickDays(final Alarm alarm) {
        String[] names = new DateFormatSymbols().getWeekdays();
        CharSequence[] items = new CharSequence[WEEK.length];
        final boolean[] checked = new boolean[WEEK.length];
        for (int i = 0; i < WEEK.length; i++) {
            items[i] = names[WEEK[i]];
            checked[i] = alarm.isRepeatingOn(WEEK[i]);
        }
        // Taps change only the local checked array; nothing is stored until OK, and Cancel simply
        // drops the array.
        new AlertDialog.Builder(this)
                .setTitle(translate("Repeat"))
                .setMultiChoiceItems(items, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // A new Alarm is used only to turn the seven checked flags into a daysOfWeek
                    // value through setRepeatingOn; that value then replaces the real alarm's
                    // days, so unchecking every day clears all repeat days.
                    Alarm a = new Alarm();
                    for (int i = 0; i < WEEK.length; i++) {
                        a.setRepeatingOn(WEEK[i], checked[i]);
                    }
                    setAlarmDays(alarm, a.daysOfWeek);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private class AlarmAdapter extends ArrayAdapter<Alarm> {
        AlarmAdapter(Context context) {
            super(context, R.layout.alarm_list_item, new ArrayList<>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one, so everything below must be rebound,
            // listeners included.
            View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.alarm_list_item, parent, false);
            final Alarm alarm = getItem(position);
            TextView time = view.findViewById(R.id.alarm_time);
            time.setText(AlarmUtils.formatTime(getContext(), alarm.hour, alarm.minutes));
            TextView days = view.findViewById(R.id.alarm_days);
            String daysText = AlarmUtils.formatDays(alarm);
            // An alarm with no repeat days formats to an empty string and shows "Once" instead.
            days.setText(daysText.length() == 0 ? translate("Once") : daysText);
            CompoundButton enabled = view.findViewById(R.id.alarm_enabled);
            // On a recycled row the old listener still points at the previous alarm, and
            // setChecked would switch that alarm if the listener were left in place.
            enabled.setOnCheckedChangeListener(null);
            enabled.setChecked(alarm.enabled);
            enabled.setOnCheckedChangeListener((button, isChecked) -> setAlarmEnabled(alarm, isChecked));
            Button repeat = view.findViewById(R.id.alarm_repeat);
            repeat.setText(translate("Repeat"));
            repeat.setOnClickListener(v -> pickDays(alarm));
            Button delete = view.findViewById(R.id.alarm_delete);
            delete.setText(translate("Delete"));
            delete.setOnClickListener(v -> deleteAlarm(alarm));
            return view;
        }
    }
}
