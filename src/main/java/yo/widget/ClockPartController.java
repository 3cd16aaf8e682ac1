/*
 * Keeps a widget's clock current. fillViews writes the formatted local time and an optional AM/PM
 * marker into RemoteViews, sized by a TextFitter, and pushes them straight to the
 * AppWidgetManager. subscribe creates a one-shot RsTimer whose tick requests a widget update and
 * rearms itself for just after the next minute. Time-format changes also request an update.
 * unsubscribe stops and clears the timer, and the tick listener checks for this so that a late
 * tick does nothing.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtils;

import app.R;
import yo.widget.clock.layout.TextFitter;
import yo.widget.remote.RemoteViewsHelper;

public class ClockPartController extends WidgetController  {

	private boolean bigView;
	private final TextFitter clockSizer;
	private RsTimer ticker;
	private Listener weatherListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			// Registered for time-format changes; a new format only needs the widget redrawn.
			controller.requestUpdate();
		}
	};

	private Listener tickListener = new Listener() {
		@Override
		public void onEvent(Object e) {
			onTick((Event)e);
		}

		public void onTick(Event eventArgs) {
			// A tick arriving after unsubscribe finds ticker null and is ignored, so the timer is
			// not rearmed.
			if (ticker == null) return;
			controller.requestUpdate();
			scheduleTick();
		}
	};

	public ClockPartController(WidgetController2 c) {
		super(c);
		// The context comes from the controller that super has just stored.
		clockSizer = new TextFitter(controller.context);
	}

	@Override
	protected void subscribe() {
		ticker = new RsTimer(1000);
		ticker.getTickSignal().add(tickListener);
		Engine.getInstance().onTimeFormatChange.add(weatherListener);
	}

	@Override
	protected void unsubscribe() {
		if (ticker != null) {
			ticker.getTickSignal().remove(tickListener);
			Engine.getInstance().onTimeFormatChange.remove(weatherListener);
			ticker.stop();
			ticker = null;
		}
	}

	public void setBigView(boolean big) {
		bigView = big;
	}

	public void setWidthPx(int value) {
		clockSizer.setWidthPx(value);
	}

	public void setMaxWidth(int maxWidth) {
		clockSizer.setMaxWidth(maxWidth);
	}


	@Override
	protected void fillViews(RemoteViews views) {
		if (disposed) return;
		updateClock(views);
		// Each fill rearms the timer, but only while subscribed.
		if (ticker != null) scheduleTick();
	}

	private void updateClock(RemoteViews remoteViews) {

        Moment clock = controller.getController().getMomentModel().moment;
		TimeFormat timeFormat = Engine.getInstance().getTimeFormat();
		long localMillis = clock.getCurrentLocalTime();
		String text = timeFormat.formatSeconds(localMillis, false, false);
		remoteViews.setTextViewText(R.id.clock, text);
		setTextWithColor(remoteViews, R.id.clock, text);
		String amPm = timeFormat.formatAmPm(localMillis);
		// An empty AM/PM string means a 24-hour format, so the ampm view is hidden.
		boolean isAmPm = !"".equals(amPm);

		int smallTextSize = 48;
		int bigTextSize = 80;

		int sizePx = bigView ? bigTextSize : smallTextSize;

		// The base size (80 big, 48 small) goes through the fitter, and the AM/PM size is a third
		// of the fitted result. For example, a fitted 60 gives an AM/PM size of 20.
		int clockTextSize = clockSizer.fitTextSize(sizePx, 0);

		int amPmSize = clockTextSize/3;

		RemoteViewsHelper.setTextSize(remoteViews, R.id.clock, clockTextSize);
		remoteViews.setViewVisibility(R.id.ampm, isAmPm ? View.VISIBLE : View.GONE);
		if(isAmPm) {
			setTextWithColor(remoteViews, R.id.ampm, amPm);
			RemoteViewsHelper.setTextSize(remoteViews, R.id.ampm, amPmSize);
		}
		AppLog.logFormattedIfDebug("WidgetClockPartController", "updateContent: bigView=%b, clockTextSize=%d, amPmSize=%d", bigView, clockTextSize, amPmSize);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(controller.getContext());
		appWidgetManager.updateAppWidget(controller.getController().getWidgetInfo().id, remoteViews);
        if (AppLog.bannerLogging) {
            AppLog.log("ClockController, updated with text: " + text);
        }
	}


	private void scheduleTick()
	{
		Moment clock = controller.getController().getMomentModel().moment;
		ticker.stop();
		// A clock that is not live never ticks, and the timer is left stopped.
		if(!clock.isLive()) return;
		long moment = clock.getCurrentLocalTime();
		long sec = TimeUtils.getSecond(moment);
		long msec = moment%1000;
		// Waits until 100 ms past the next minute boundary. For example, at 12:34:20.300, sec=20
		// and msec=300, so the wait is 700+100+39*1000 = 39800 ms, landing at 12:35:00.100.
		long waitMs = 1000 - msec + 100 + (60 - sec - 1)*1000;

		ticker.setDelay(waitMs);
		ticker.start();
	}
}
