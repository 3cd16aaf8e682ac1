/*
 * Draws a clock widget's date line and optional next-alarm row into RemoteViews, pushes them to
 * the AppWidgetManager, and arms a timer that fires at the next day boundary of the moment's local
 * time. fillViews is the entry point: it fills the views with updateClock and then re-arms the
 * timer with scheduleNextTick. When the timer ticks, the listener asks the owning
 * WidgetController2 for an update and re-arms itself, so the cycle repeats once a day while the
 * moment is live. The size setters feed the alarm fit check, so they need to be called before
 * fillViews. unsubscribe both detaches the listener and stops the timer.
 */
package yo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.android.util.DeviceInfo;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.locale.DateNames;
import rs.lib.locale.LocaleManager;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.time.TimeUtils2;

import app.R;
import yo.widget.clock.layout.AlarmTimeFormatter;
import yo.widget.clock.layout.DateTextMeasurer;
import yo.widget.remote.RemoteViewsHelper;

public class ClockWidgetController extends WidgetController {
    private final Context context;
    private final DateTextMeasurer textMeasurer;
    /**
     * Chooses which date text size the fit check measures with: the big or the small view
     * dimension.
     */
    private boolean isBigView;
    private int height;
    /**
     * Pixel width that the short date plus the alarm row must stay under; it starts at 0, so the
     * alarm stays hidden until setAvailableWidth is called with a real width.
     */
    private int availableWidth;

    public ClockWidgetController(WidgetController2 controller) {
        super(controller);
        this.textMeasurer = new DateTextMeasurer(controller.context);
        context = controller.context;
    }

    /**
     * Each tick requests a redraw through the owning controller and then re-arms the timer for the
     * following day boundary.
     */
    private Listener tickListener = (Listener<Event>) event -> {
        controller.requestUpdate();
        scheduleNextTick();
    };

    /**
     * The 1000 ms delay given here is replaced by scheduleNextTick before every start.
     */
    private RsTimer tickTimer = new RsTimer(1000);

    @Override
    protected void subscribe() {
        tickTimer.getTickSignal().add(tickListener);
    }

    @Override
    protected void unsubscribe() {
        tickTimer.getTickSignal().remove(tickListener);
        tickTimer.stop();
    }

    @Override
    protected void fillViews(RemoteViews views) {
        updateClock(views);
        scheduleNextTick();
    }

    /**
     * The long date is written first and is replaced by the short date only when an alarm exists
     * and fits on the same row.
     */
    private void updateClock(RemoteViews views) {
        controller.getController().getMomentModel().moment.getCurrentLocalTime();

        String dateText = formatDate();
        setTextWithColor(views, R.id.date, dateText);

        String alarmText = AlarmTimeFormatter.getNextAlarmText(context);
        boolean haveAlarm = !TextUtils.isEmpty(alarmText);
        if (haveAlarm) {
            int spaceV = context.getResources().getDimensionPixelSize(R.dimen.half_content_margin);
            int alarmIconSize = context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
            int alarmContainerWidth = alarmIconSize + spaceV;

            int dateTextSize = isBigView ? context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size)
                    : context.getResources().getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size);

            String shortDateText = formatShortDate();
            // The text size is set before both measurements, so the date and the alarm text are
            // measured at the same size.
            textMeasurer.textSize = dateTextSize;
            float dateTextWidth = textMeasurer.measure(shortDateText);
            float alarmTextWidth = textMeasurer.measure(alarmText);

            // Example: a short date of 80 px, alarm text of 40 px, spaceV 8 and an icon of 24
            // (container 32) give a row of 80+40+8+32 = 160, so the alarm is shown only if
            // availableWidth is above 160.
            float rowWidth = dateTextWidth + alarmTextWidth + spaceV + alarmContainerWidth;
            boolean fitsOneRow = rowWidth < availableWidth;
            if (fitsOneRow) {
                setTextWithColor(views, R.id.date, shortDateText);
            }
            // the alarm is shown only when it fits next to the short date
            haveAlarm = fitsOneRow;
        }

        // GONE removes the alarm row from the layout when there is no alarm or it does not fit.
        views.setViewVisibility(R.id.alarm_container, haveAlarm ? View.VISIBLE : View.GONE);
        if (haveAlarm) {
            setTextWithColor(views, R.id.alarm_time, alarmText);
            WidgetSettings settings = controller.getStyle();
            RemoteViewsHelper.setColorFilter(views, R.id.alarm_icon, settings.textColor);

            final Intent alarmIntent = DeviceInfo.createAlarmsIntent();
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    alarmIntent, 0);
            views.setOnClickPendingIntent(R.id.alarm_container, pendingIntent);
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(controller.getContext());
        appWidgetManager.updateAppWidget(controller.getController().getWidgetInfo().id, views);
    }

    private String formatDate() {
        WidgetModel model = controller.getController();
        long impliedTime = model.getMomentModel().moment.getCurrentLocalTime();
        // The day-of-week value is shifted down by one to index the name list, while the month
        // value is used as the index as it is.
        String day = rs.lib.locale.DateNames.getLongDayNames().get(TimeUtils.getDayOfWeek(impliedTime) - 1);
        String date = TimeUtils.getDayOfMonth(impliedTime) + "";
        int monthIndex = TimeUtils.getMonth(impliedTime);
        String month = rs.lib.locale.DateNames.getShortMonthNames().get(monthIndex);
        String locale = rs.lib.locale.LocaleManager.normalizeLocale(LocaleManager.getLocale());
        return TimeUtils2.formatDate(day, month, date, locale);
    }

    private String formatShortDate() {
        WidgetModel model = controller.getController();
        long impliedTime = model.getMomentModel().moment.getCurrentLocalTime();
        String day = DateNames.getShortDayNames().get(TimeUtils.getDayOfWeek(impliedTime) - 1);
        String date = TimeUtils.getDayOfMonth(impliedTime) + "";
        int monthIndex = TimeUtils.getMonth(impliedTime);
        String month = rs.lib.locale.DateNames.getShortMonthNames().get(monthIndex);
        String locale = rs.lib.locale.LocaleManager.normalizeLocale(rs.lib.locale.LocaleManager.getLocale());
        return TimeUtils2.formatDate(day, month, date, locale);
    }

    /**
     * Stops the timer first, so at most one pending tick exists; when the moment is not live the
     * timer stays stopped and no further day-boundary redraws happen.
     */
    private void scheduleNextTick() {
        WidgetModel model = controller.getController();
        Moment moment = model.getMomentModel().moment;
        this.tickTimer.stop();
        if (!moment.isLive()) {
            return;
        }
        long currentTime = moment.getCurrentLocalTime();
        // Time left until the next multiple of one day in local time, plus 100 ms so the tick
        // lands past the boundary. Example: at 23:00 the remainder is 82,800,000 ms, so the delay
        // is 86,400,000 − 82,800,000 + 100 = 3,600,100 ms.
        long schedule = 24 * 60 * 60 * 1000 - (currentTime % (24 * 60 * 60 * 1000)) + 100;
        this.tickTimer.setDelay(schedule);
        this.tickTimer.start();
    }

    public void setBigView(boolean value) {
        this.isBigView = value;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setAvailableWidth(int width) {
        this.availableWidth = width;
    }
}
