/*
 * Keeps a widget's weather update-time text current. fillViews writes the text and arms a one-shot
 * RsTimer to fire just after the weather's age passes its next whole minute. Each tick requests a
 * widget update and rearms the timer. unsubscribe detaches the listener and stops the timer.
 */
package yo.widget;

import android.widget.RemoteViews;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;

import app.R;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

public class WeatherWidgetController extends WidgetController {

	private Listener weatherListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			// The update redraws the text; rearming here keeps ticks coming even between fills.
			controller.requestUpdate();
			scheduleUpdate();
		}
	};

	private RsTimer ticker = new RsTimer(1000);

	public WeatherWidgetController(WidgetController2 c) {
		super(c);
	}

	@Override
	protected void subscribe() {
		ticker.getTickSignal().add(weatherListener);
	}

	@Override
	protected void unsubscribe() {
		ticker.getTickSignal().remove(weatherListener);
		ticker.stop();
	}

	@Override
	protected void fillViews(RemoteViews views) {
		updateTimeText(views);
		scheduleUpdate();
	}

	private void scheduleUpdate() {
		MomentWeather weather = controller.getController().getMomentModel().weather;
		ticker.stop();
		long ageSec = WeatherUtil.getWeatherAgeSec(weather);
		// An age of -1 means the weather has no usable timestamp, so no tick is scheduled.
		if (ageSec == -1) return;
		long refreshPeriodSec = 60;
		// Targets one second past the next minute of age. For example, an age of 130 s gives
		// 60-10+1 = 51 s, and an age of exactly 120 s gives 61 s.
		long delaySec = refreshPeriodSec - ageSec % refreshPeriodSec + 1;
		long delayMs = delaySec * 1000;
		ticker.setDelay(delayMs);
		ticker.start();
	}

	private void updateTimeText(RemoteViews views) {
		MomentModel momentModel = controller.getController().getMomentModel();
		views.setTextViewText(R.id.update_time, WeatherUtil.formatUpdateTime(momentModel.weather, momentModel.moment.isLive()));
	}
}
