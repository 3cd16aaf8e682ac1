/*
 * Produces a short weekday-and-time label for the earliest alarm stored by the alarm provider, or
 * null when there is none. It queries every record with no selection, keeps the earliest alarm
 * time, and formats it with a pattern chosen by the device's 12/24-hour setting.
 */
package yo.widget.clock.layout;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import yo.alarm.lib.provider.AlarmRecord;

public class AlarmTimeFormatter {
	public static String getNextAlarmText(Context context) {
		List<AlarmRecord> list = AlarmRecord.query(context.getContentResolver(), (String) null, (String) null);
		AlarmRecord nextRecord = getNextRecord(list);
		// Null means the query returned nothing or a null list; callers treat null as "no alarm".
		if(nextRecord != null) return formatAlarmTime(context, nextRecord.getAlarmTime().getTimeInMillis());
		return null;
	}

	private static String formatAlarmTime(Context context, long millis) {
		CharSequence s;
		String format;
		StringBuilder builder = new StringBuilder();
		// getBestDateTimePattern exists only from JELLY_BEAN_MR2, so older devices use the
		// skeleton itself as the pattern.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if(DateFormat.is24HourFormat(context)) builder.append("EE H:mm");
			else builder.append("EE h:mm a");
		} else {
			if(DateFormat.is24HourFormat(context)) format = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE H:mm");
			else format = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE h:mm a");
			builder.append(format);
		}
		s = DateFormat.format(builder, new Date(millis));
		return s.toString();
	}

	private static AlarmRecord getNextRecord(List<AlarmRecord> list) {
		AlarmRecord r = null;
		// Linear scan keeping the earliest record; before() is strict, so on ties the first wins,
		// e.g. 9:00, 7:00, 7:00 keeps the first 7:00.
		if(list != null && !list.isEmpty()) for(AlarmRecord rr: list) r = r == null ? rr : rr.getAlarmTime().before(r.getAlarmTime()) ? rr : r;
		return r;
	}
}
