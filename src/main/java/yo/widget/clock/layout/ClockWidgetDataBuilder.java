/*
 * Assembles one ClockWidgetData per render: a day difference, a GMT-offset label, a date pattern,
 * the next alarm text and the text sizes. setWidget, setMoment and setWidgetSize must all be
 * called before buildWidgetData, which reads the widget, the moment and the stored sizes. Time
 * text size comes from a TextFitter configured from the same call. A height estimate built with
 * ClockSizeCalculator and DateTextMeasurer then decides whether the long date pattern is replaced
 * by a shorter day-month one.
 */
package yo.widget.clock.layout;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.Locale;

import rs.lib.Engine;
import rs.lib.android.util.ViewMatrixUtil;
import rs.lib.time.TimeUtils;
import rs.lib.time.TimeUtils2;

import app.R;
import yo.lib.model.location.moment.MomentModel;
import yo.widget.WidgetInfo;

public class ClockWidgetDataBuilder {
	private final Context context;
	private WidgetInfo widget;
	private boolean isBigView;
	private int widgetWidth;
	private MomentModel moment;
	private String nextAlarmText;
	private final TextFitter textFitter;
	private DateTextMeasurer dateMeasurer;
	private ClockSizeCalculator sizeCalculator;

	public ClockWidgetDataBuilder(Context context) {
		this.context = context;
		this.textFitter = new TextFitter(this.context);
		this.dateMeasurer = new DateTextMeasurer(this.context);
		this.dateMeasurer.textSize = this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
		// The calculator is created only on API levels above JELLY_BEAN, so on JELLY_BEAN and
		// older the field stays null.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			this.sizeCalculator = new ClockSizeCalculator(this.context);
			this.sizeCalculator.textSize = this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
			this.sizeCalculator.dateFormat = getLongDatePattern();
		}
	}

	public void setWidgetSize(int width, int height) {
		// The 145dp threshold is converted to pixels because the arguments are pixels; the fitter
		// receives the width as its cap and the height as its size input.
		isBigView = height >= ViewMatrixUtil.dpToPx(context, 145);
		widgetWidth = width;
		textFitter.setMaxWidth(width);
		textFitter.setWidthPx(height);
	}

	public ClockWidgetData buildWidgetData() {
		ClockWidgetData data = new ClockWidgetData();
		data.time = TimeUtils.diffDays(Engine.getInstance().getTime(), moment.moment.getLocalTime());
		// Float division keeps fractional values, e.g. an offset of 330 adds 5.5 rather than 5.
		data.timeZoneName = TimeUtils2.formatGmtOffset(moment.moment.getTimeZone() + TimeUtils2.getOffset() / 60f);
		data.dateFormat = getLongDatePattern();
		data.nextAlarmText = AlarmTimeFormatter.getNextAlarmText(context);
		// True only for non-null, non-empty text, so a null from the alarm lookup disables the
		// alarm line.
		data.hasNextAlarm = !TextUtils.isEmpty(data.nextAlarmText);
		int timeTextSize = isBigView ? toPx(R.dimen.clock_widget_big_view_time_text_size) : toPx(R.dimen.clock_widget_small_view_time_text_size);
		data.dateTextSize = isBigView ? context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size) : context.getResources().getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size);
		textFitter.setShowAmPm(!DateFormat.is24HourFormat(context));
		textFitter.setFixedThreshold(widget.showLocation);
		textFitter.setBigView(isBigView);
		// The fitter reads the flags set just above, so they must be set first; 4 is the size step
		// added per 10dp.
		data.timeTextSize = textFitter.fitTextSize(timeTextSize, 4);
		// Integer division, e.g. 40 gives 13.
		data.amPmTextSize = data.timeTextSize / 3;
		if(data.hasNextAlarm) data.showAlarmLine = true;
		int halfMargin = context.getResources().getDimensionPixelSize(R.dimen.half_content_margin);
		int height = 0;
		// The calculator is refreshed with this render's pattern, size and zone label before its
		// height is read.
		sizeCalculator.dateFormat = data.dateFormat;
		sizeCalculator.textSize = data.dateTextSize;
		sizeCalculator.timeZoneName = data.timeZoneName;
		height += sizeCalculator.getHeight();
		if(data.hasNextAlarm) {
			height += context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size) + halfMargin;
			dateMeasurer.textSize = data.dateTextSize;
			// The alarm line adds one big-view date text height plus a margin before the alarm
			// text is measured.
			height += dateMeasurer.measureWidth(data.nextAlarmText) + halfMargin;
		} else {
			dateMeasurer.textSize = data.dateTextSize;
			// With no alarm found, the text given through setNextAlarmText is measured instead.
			height += dateMeasurer.measureWidth(nextAlarmText) + halfMargin;
		}
		// Fall back to the shorter date pattern when the content does not fit
		if(height + (halfMargin * 4) >= widgetWidth) data.dateFormat = getDayMonthPattern();
		return data;
	}

	public void setWidget(WidgetInfo widget) {
		this.widget = widget;
	}

	public void setMoment(MomentModel moment) {
		this.moment = moment;
	}

	private final int toPx(int id) {
		return ViewMatrixUtil.getDimension(this.context, id);
	}

	private String getDayMonthPattern() {
		StringBuilder builder = new StringBuilder();
		// The short form uses the abbreviated weekday EE where the long form uses EEEE.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) builder.append("EE dd MMM");
		else builder.append(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE MMMM dd"));
		return builder.toString();
	}

	private String getLongDatePattern() {
		StringBuilder builder = new StringBuilder();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) builder.append("EEEE dd MMM");
		else builder.append(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE MMMM dd"));
		return builder.toString();
	}

	public void setNextAlarmText(String alarmText) {
		nextAlarmText = alarmText;
	}
}
