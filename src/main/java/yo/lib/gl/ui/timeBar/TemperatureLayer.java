/*
 * Draws temperature labels along the time bar for the day being shown. Each layout hides every
 * existing label, then fills the span from the day start (or one hour after the current local time
 * on the live day) to the day's last second. The forecast minimum and maximum are placed at their
 * own times, and the gaps between them are filled with interpolated forecast temperatures spaced
 * at least mindx apart. When tomorrow is visible on the live day, a second span to the bar's right
 * edge is filled the same way. Labels are children named txt_0, txt_1 and so on, reused across
 * layouts. Location, unit-system and locale listeners are attached on stage add and removed on
 * stage remove, and each one invalidates the layer.
 */
package yo.lib.gl.ui.timeBar;

import java.util.ArrayList;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.core.display.font.FontStyle;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.DeltaEvent;
import rs.lib.gl.control.Control;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.text.TextField;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.unit.UnitFormatter;

import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.TemperaturePointRange;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.yodata.YoNumber;

public class TemperatureLayer extends Control {
	public FontStyle fontStyle;

	private TimeBar myHost;
	private int myColor = 0xffffff;
	private int myTxtCount = 0;
	/**
	 * Set to -1 under a mirrored layout, which flips the direction of the half-width shift used to
	 * centre labels.
	 */
	private int myDirectionSign = 1;
	/**
	 * Reused for every interpolation in layoutDay, so setNumber must be called before each
	 * interpolate.
	 */
	private YoNumber myTempYoNumber = new YoNumber();

	public TemperatureLayer(TimeBar host) {
		myHost = host;
		name = "temperatureLayer";
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		long start = System.currentTimeMillis();
		myHost.getLocation().onChange.add(onLocationChange);
		UnitFormatter.getInstance().onChange.add(onUnitSystemChange);
		LocaleManager.listeners.add(onLocaleChange);
		if (AppLog.verboseAnalytics) {
			AppLog.log("TemperatureLayer, enabled, ms=" + (System.currentTimeMillis() - start));
		}
	}

	@Override
	protected void doStageRemoved() {
		myHost.getLocation().onChange.remove(onLocationChange);
		UnitFormatter.getInstance().onChange.remove(onUnitSystemChange);
		LocaleManager.listeners.remove(onLocaleChange);
		super.doStageRemoved();
	}

	@Override
	protected void doLayout() {
		myDirectionSign = LocaleManager.mirrorLayout ? -1 : 1;
		hideAllTextFields();
		// Restarting the counter makes this layout reuse the same txt_N children rather than
		// create new ones.
		myTxtCount = 0;
		float scale = getStage().getViewController().getScale();
		Moment moment = myHost.getMoment();
		boolean live = moment.isLocalDayCached();
		long start = moment.getDayStart();
		// The last second of the day: dayStart + 86,399,000 ms.
		long end = start + 86400000 - 1000;
		layoutDay(live ? TimeUtils.getLocalTimeAt(moment.getTimeZone()) + 3600000 : start, end);
		if (myHost.isTomorrowVisible() && live) {
			float x0 = myHost.getXForTime(start + 86400000);
			// Tomorrow's span starts where the next midnight is drawn, moved left by sideMargin
			// and right by 4 scaled pixels, then mapped back to a time.
			start = myHost.getTimeForX(x0 - myHost.sideMargin + 4 * scale);

			float x1 = getWidth() - myHost.sideMargin;
			end = myHost.getTimeForX(x1);
			// The tomorrow span is skipped when it has no width.
			if (start < end) {
				layoutDay(start, end);
			}
		}
	}

	private void hideAllTextFields() {
		int n = getChildren().size();
		for (int i = 0; i < n; i++) {
			TextField child = (TextField)getChildAt(i);
			child.setVisible(false);
		}
	}

	private void layoutDay(long start, long end) {
		float scale = getStage().getViewController().getScale();
		if (myHost.supportsRtl && LocaleManager.mirrorLayout) {
		}
		// Minimum horizontal gap between labels. For example, on a phone at scale 2 it is 115 px.
		float mindx = 57.5f * scale;
		if (!DisplayConfig.isPhone) {
			mindx = 90 * scale;
		}
		float c = myHost.sideMargin;

		Moment moment = myHost.getMoment();
		float timeZone = moment.getTimeZone();
		long dayStart = moment.getDayStart();
		long gmtDayStart = TimeUtils.getLocalTimeAt(timeZone);
		// Local times are turned into GMT by subtracting the zone offset. For example, timeZone 3
		// subtracts 10,800,000 ms.
		TemperaturePointRange r = findForecastTemperatureRange(start - (long)(3600000f * timeZone), end - (long)(3600000f * timeZone));
		ArrayList<TemperatureItem> items = new ArrayList<TemperatureItem>();
		if (r != null) {
			long gmt1 = r.min.time;
			long gmt2 = r.max.time;
			TemperatureItem item1 = new TemperatureItem(r.min.number, myHost.getXForTime(gmt1));

			TemperatureItem item2 = null;

			// The max label is added only if its value differs from the min and it is more than
			// mindx away from it. The two are swapped so the earlier one comes first.
			if (r.max.number != r.min.number) {
				float x = myHost.getXForTime(gmt2);
				if (Math.abs(x - item1.x) > mindx) {
					item2 = new TemperatureItem(r.max.number, x);
					if (gmt2 < gmt1) {
						TemperatureItem t = item1;
						item1 = item2;
						item2 = t;
					}
				}
			}
			items.add(item1);

			if (item2 != null) {
				items.add(item2);
			}
		}

		float temperature = 25;
		int i = 0;
		float x1 = 0;

		float x2 = myHost.getXForTime(start);
		YoNumber yoNumber = myTempYoNumber;
		ForecastWeather forecastWeather = myHost.getLocation().weather.forecast;
		int n = items.size();
		// Runs n+1 times: pass k fills the gap before fixed item k, and the last pass fills the
		// gap up to end. x1 is the gap's left edge, and x2 is the right edge of the last fixed
		// label's slot. i is the insert position in items, which moves as fillers are added.
		for (int k = 0; k <= n; k++) {
			if (x2 > x1) {
				x1 = x2;
			}

			float x3 = 0;
			if (k == n) {
				x3 = myHost.getXForTime(end);
			} else {
				TemperatureItem item = items.get(i);
				x3 = item.x;
				x2 = x3 + mindx / 2;
				x3 -= mindx / 2;
			}

			// The gap is already covered, so i only steps past the fixed item; continue skips the
			// increment at the loop's end.
			if (x3 < x1) {
				i++;
				continue;
			}

			// Number of fillers that fit. For example, a 300 px gap with mindx 115 gives 2,
			// centred at x1+75 and x1+225.
			int num = (int)Math.floor((x3 - x1) /  mindx);

			for (int j = 0; j < num; j++) {
				float x = x1 + (j + 0.5f) / num * (x3 - x1);
				long gmt = myHost.getTimeForX(x);
				if (gmt > end) {
					gmt = end;
				}

				// Changed back to GMT to look up the forecast interval.
				long mts = gmt - (long)(3600000f * timeZone);
				int stringPos = forecastWeather.findForecastPointIndexForGmt(mts);
				if (stringPos != -1) {
					WeatherInterval interval = (WeatherInterval)forecastWeather.getForecastIntervals().get(stringPos);
					if (interval != null) {
						yoNumber.setNumber(interval.getWeather().temperature);
						if (interval.getNext() != null) {
							// Fraction of the way through the interval. For example, 30 minutes
							// into a 3-hour interval gives 1/6, blended toward the next interval's
							// temperature.
							float c2 = (float)(mts - interval.getStart()) / (interval.getEnd() - interval.getStart());
							yoNumber.interpolate(interval.getNext().getWeather().temperature, c2);
							temperature = yoNumber.getValue();
						} else {
							temperature = interval.getWeather().temperature.getValue();
						}
					}
					// Each filler goes in before the current fixed item, and i moves on so fillers
					// keep time order.
					items.add(i, new TemperatureItem(temperature, x));
					i++;
				}
			}

			// Steps past the fixed item that bounded this gap.
			i++;
		}

		layoutItems(items);
	}

	private void layoutItems(ArrayList<TemperatureItem> items) {
		if (myHost.supportsRtl && LocaleManager.mirrorLayout) {
		}

		int n = items.size();
		for (int i = 0; i < n; i++) {
			TemperatureItem item = items.get(i);
			// The counter is not reset between the two layoutDay calls, so tomorrow's labels
			// continue the numbering.
			String name = "txt_" + myTxtCount;
			myTxtCount++;
			TextField txt = requestTxt(name);

			float temperature = item.temperature;
			// A NaN temperature leaves its label hidden.
			if (Float.isNaN(temperature)) {
				if (txt != null) {
					txt.setVisible(false);
				}
				continue;
			}

			String s = UnitFormatter.getInstance().formatValue("temperature", temperature, false);
			// A degree sign is appended only for non-metric unit systems.
			if (!UnitFormatter.getInstance().getUnitSystem().isMetric()) {
				s += "°";
			}

			txt.setText(s);
			txt.setVisible(true);
			txt.setColor(myColor);

			float x = item.x;
			// Centres the label on x by shifting half its width, with the direction set by
			// myDirectionSign, before the host's rtl mapping.
			txt.setX(myHost.rtl(x - myDirectionSign * txt.getTextWidth() / 2));
		}
	}

	private TextField requestTxt(String name) {
		TextField txt = (TextField)getChildByName(name);
		if (txt == null) {
			txt = new TextField(fontStyle);
			txt.name = name;
			addChild(txt);
		}
		return txt;
	}

	/**
	 * Returns null when min is not below max or when no forecast range is found; otherwise the
	 * result's times are converted to local time.
	 */
	private TemperaturePointRange findForecastTemperatureRange(long min, long max) {
		MomentModel model = myHost.getMomentModel();
		Moment moment = myHost.getMoment();
		float timeZone = moment.getTimeZone();
		TemperaturePointRange result = null;
		if (min < max) {
			// The day model is applied before it is queried.
			model.day.apply();
			result = model.day.findForecastTemperatureRangeGmtForGmtRange(min, max);
			if (result != null) {
				result.toLocalTime(timeZone);
			}
		}
		return result;
	}

	@Override
	public void setColor(int value) {
		// Unchanged colours return early; otherwise every child label is recoloured.
		if (myColor == value) return;
		myColor = value;
		int n = getChildren().size();
		for (int i = 0; i < n; i++) {
			TextField child = (TextField)getChildAt(i);
			child.setColor(myColor);
		}
	}

	private TextField requestTomorrowTxt() {
		TextField txt = (TextField)getChildByName("txt_tomorrow");
		if (txt == null) {
			txt = new TextField(myHost.getTimeLayer().fontStyle);
			txt.name = "txt_tomorrow";
			addChild(txt);
		}
		txt.setAlpha(0.9f);
		txt.setVisible(true);
		return txt;
	}

	private Listener<Event> onLocationChange = (e)->
	{
		LocationDelta delta = (LocationDelta)((DeltaEvent)e).delta;
		// Only full changes and changes to weather or info trigger a relayout.
		if (delta.all || delta.weather != null || delta.info) {
			invalidateAll();
		}
	};

	private Listener<Event> onUnitSystemChange = (e)->
	{
		// Invalidation is queued through callSoon instead of running inside the listener.
		getThreadController().callSoon(()->
		{
			invalidateAll();
			return null;
		});
	};

	private Listener<Event> onLocaleChange = (e)->
	{
		getThreadController().callSoon(()->
		{
			invalidateAll();
			return null;
		});
	};
}
