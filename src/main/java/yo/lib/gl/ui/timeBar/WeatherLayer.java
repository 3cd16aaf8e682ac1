/*
 * Lays out a row of weather icons along a time bar. On the live day, a large live icon sits at the
 * current local time, and small forecast icons mark the forecast intervals of the shown day. When
 * tomorrow is visible, icons continue up to the bar's right edge. Attaching to the stage
 * subscribes to location changes and to a live moment model's weather, and either change requests
 * a new layout. doLayout hides every child and resets the icon counter, layoutDay places one icon
 * per interval and settles overlaps by importance, and fillForecastIcons adds evenly spaced extra
 * icons into the gaps between kept icons.
 */
package yo.lib.gl.ui.timeBar;

import java.util.List;

import com.crashlytics.android.Crashlytics;
import rs.lib.AppLog;
import rs.lib.gl.control.Control;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.DataEvent;
import rs.lib.texture.AnimatedSprite;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.locale.LocaleManager;

import yo.lib.gl.GlResources;
import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.model.MomentWeather;

public class WeatherLayer extends Control {
	private TimeBar myHost;
	private MomentModel myLiveMomentModel;
	private int myDirectionSign = 1;
	private Listener<Event> onLocationChange = new Listener<Event>() {
		public void onEvent (Event event) {
			LocationDelta delta = (LocationDelta)((DataEvent)event).data;
			// Only a full change, a weather change or an info change triggers a relayout; other
			// location deltas are ignored.
			if (delta.all || delta.weather != null || delta.info) {
				invalidateAll();
			}
		}
	};
	/**
	 * Set by invalidateLive and cleared at the start of each doLayout.
	 */
	protected boolean myIsLiveInvalid = false;
	private Listener<Event> onMomentWeatherChange = value -> invalidateLive();
	/**
	 * Counter used to name forecast icons "icon_0", "icon_1" and so on; resetting it in every
	 * doLayout makes each layout reuse the same children in the same order.
	 */
	private int myIconIndex = 0;
	private AnimatedSprite mySmallWeatherIconMc;
	private AnimatedSprite myLargeWeatherIconMc;
	
	private boolean myDebugShowAllIcons = false;

	public WeatherLayer(TimeBar host) {
		myHost = host;
		name = "weatherLayer";
		// These sprites serve only as texture sources: the small set is used for forecast icons
		// and the large set for the live icon.
		mySmallWeatherIconMc = new AnimatedSprite(GlResources.getInstance().uiAtlas.getRegions("weather_icons"));
		myLargeWeatherIconMc = new AnimatedSprite(GlResources.getInstance().uiAtlas.getRegions("weather_icons_large"));
	}
	
	@Override
	protected void doDispose () {
		mySmallWeatherIconMc.dispose();
		mySmallWeatherIconMc = null;
		myLargeWeatherIconMc.dispose();
		myLargeWeatherIconMc = null;
	}

	@Override
	protected void doStageAdded () {
		super.doStageAdded();
		
		// Each subscription here is removed in doStageRemoved, and the moment model exists only
		// while the layer is staged, which layoutDay relies on for the live day.
		myHost.getLocation().onChange.add(onLocationChange);
		myLiveMomentModel = new MomentModel(myHost.getLocation(), "WeatherLayer");
		myLiveMomentModel.weather.onChange.add(onMomentWeatherChange);
		myLiveMomentModel.setEnabled(true);
		
		invalidateAll();
	}
	
	@Override
	protected void doStageRemoved () {
		myHost.getLocation().onChange.remove(onLocationChange);
		myLiveMomentModel.weather.onChange.remove(onMomentWeatherChange);
		myLiveMomentModel.dispose();
		myLiveMomentModel = null;
		super.doStageRemoved();
	}

	@Override
	protected void doLayout () {
		Moment m = myHost.getMoment();
		// When the moment is on the live local day, the first segment starts at the current local
		// time instead of at the start of the day.
		boolean isLiveVisible = m.isLocalDayCached();
		myIsLiveInvalid = false;
		
		float densityScale = getStage().getViewController().getScale();
		long dayStart = m.getDayStart();

		// Every previously created icon is hidden first, so icons that are not requested again in
		// this pass stay hidden.
		for (int i = 0, n = getChildren().size(); i < n; i++) {
			((WeatherIcon)getChildren().get(i)).setVisible(false);
		}
		setHeight(25 * densityScale);
		
		myIconIndex = 0;
		// 86400000 ms is one day, so this segment runs to the end of the shown day.
		layoutDay(isLiveVisible ? TimeUtils.getLocalTimeAt(m.getTimeZone()) : dayStart, dayStart + 86400000L);
		
		// The second segment runs from tomorrow's start to the time at the right edge of the bar,
		// and only when tomorrow is shown on the live day.
		if (myHost.isTomorrowVisible() && isLiveVisible) {
			layoutDay(dayStart + 86400000L, myHost.getTimeForX(getWidth()));
		}
		// In a mirrored layout each visible icon is flipped: x becomes width - x - iconWidth, so
		// with width 300, x 20 and icon width 30 the new x is 250.
		boolean outside = LocaleManager.mirrorLayout;
		for (int i = 0, n = getChildren().size(); i < n; i++) {
			WeatherIcon icon = (WeatherIcon)getChildren().get(i);
			if (icon.isVisible() && outside) {
				icon.setX(getWidth() - icon.getX() - icon.getWidth());
			}
		}
	}
	
	private void layoutDay (long start, long end) {
		float densityScale = getStage().getViewController().getScale();
		long maxNowcastDist = (long)(MomentWeather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS * 3.6E6f);
		
		long nowTime = System.currentTimeMillis();
		Moment m = myHost.getMoment();
		float timezone = m.getTimeZone();
		long dayStart = TimeUtils.getDayStart(start);
		long localTime = TimeUtils.getLocalTimeAt(timezone);
		// A segment counts as live only when its own day is the moment's day, so the tomorrow
		// segment never gets a live icon.
		boolean isLiveDay = m.isLocalDayCached() && (TimeUtils.getDayStart(start) == m.getDayStart());
		long dayEnd = dayStart + 86400000L;
		// Right limit for icons, taken one second before midnight so the time stays inside this
		// day.
		float endX = myHost.getXForTime(dayEnd - 1000);
		
		float liveX = Float.NaN;
		WeatherIcon liveIcon = null;
		if (isLiveDay) {
			liveIcon = requestLiveIcon();
			long moment = TimeUtils.getNow();
			boolean isNight = myLiveMomentModel.isNight();
			liveIcon.selectWeather(myLiveMomentModel.weather, isNight);
			liveX = myHost.getXForTime(localTime);
			// Centres the live icon 2 density units left of the current time's x.
			float liveIconX = liveX - 2 * densityScale - liveIcon.getWidth() / 2;
			liveIcon.setX(liveIconX);
			liveIcon.setY(0);
		}

		ForecastWeather forecast = myHost.getLocation().weather.forecast;
		List<WeatherInterval> list = forecast.getForecastIntervals();
		int startIndex;
		int endIndex;
		if (isLiveDay) {
			// On the live day the search starts from the interval found for half an hour (1800000
			// ms) after now; -1 means that no interval was found.
			startIndex = forecast.findForecastPointIndexForGmt(TimeUtils.getNow() + 1800000L);
		} else {
			startIndex = forecast.findForecastPointIndexForGmt(TimeUtils.localToGmt(dayStart, timezone));
		}
		endIndex = forecast.findForecastPointIndexForGmt(TimeUtils.localToGmt(end, timezone));
		// If only one end was found, the other is clamped to the list bounds; if neither was
		// found, this day gets no forecast icons.
		if (startIndex == -1 && endIndex != -1) startIndex = 0;
		else if (startIndex != -1 && endIndex == -1) endIndex = list.size() - 1;
		if (startIndex == -1) return;
		
		
		if (isLiveDay) {
			long maxNowGmtTime = localTime + maxNowcastDist;
			float maxNowcastDistX = myHost.getXForTime(maxNowGmtTime);
		}
		
		WeatherIcon lastFp = null;
		WeatherIcon prevIcon = null;
		WeatherIcon fp = null;
		boolean lastIconVisible = false;
		for (int i = startIndex; i <= endIndex; i++) {
			WeatherInterval wi = list.get(i);
			// Converts the interval start from GMT to local time by adding the timezone in hours
			// times 3.6e6, e.g. timezone 3 adds 10,800,000 ms; on the live day the time is clamped
			// to one second before midnight.
			long timeStart = wi.getStart() + (long)(3.6E6f * timezone);
			if (isLiveDay) {
				if (timeStart >= (dayStart + 86400000L)) timeStart = dayStart + 86400000L - 1000;
			}
			float sx = myHost.getXForTime(timeStart);
			long timeEnd = wi.getEnd() + (long)(3.6E6f * timezone);
			if (isLiveDay) {
				if (timeEnd >= (dayStart + 86400000L)) timeEnd = dayStart + 86400000L - 1000;
			}
			float ex = myHost.getXForTime(timeEnd);
			
			// sx is the icon centre and is kept at or right of the side margin.
			if (sx < myHost.sideMargin) sx = myHost.sideMargin;
			long tm = wi.getStart();
			boolean isNight = myHost.getLocation().isNightAtGmt(tm);

			fp = requestForecastIcon();
			fp.selectWeather(wi.getWeather(), isNight);
			boolean fpNextIdsLike = lastFp != null && fp.frameIndex == lastFp.frameIndex;

			// If the forecast icon begins before the live icon's right edge plus half a forecast
			// width, an icon with the same frame is hidden. Otherwise it moves to now plus 30
			// minutes: an important icon (nonzero index) pushes the live icon left to stay 4
			// density units inside its half-width, and other icons start at the live icon's end.
			if (isLiveDay && !Float.isNaN(liveX)) {
				float liveEndX = liveIcon.getX() + liveIcon.getWidth() + 0.5f * fp.getWidth();
				if (sx < liveEndX) {
					if (liveIcon.frameIndex == fp.frameIndex) {
						fp.setVisible(false);
					} else {
						sx = myHost.getXForTime(localTime + 1800000L);
						int importanceIndexFp = WeatherIcon.getImportanceIndex(fp.frameIndex);
						if (importanceIndexFp != 0) {
							float threshold = sx - fp.getWidth() / 2 + 4 * densityScale;
							if (liveIcon.getX() + liveIcon.getWidth() > threshold) {
								liveIcon.setX(threshold - liveIcon.getWidth());
							}
						} else {
							sx = liveEndX;
						}
					}
				}
			}

			// Hides an icon that would reach past the day's right limit.
			if (fp.getWidth() + sx > myHost.sideMargin + endX) {
				fp.setVisible(false);
			}

			fp.setX((int)(sx - fp.getWidth() / 2)); 
			
			float offset = 0;
			fp.setY((int)(2 * densityScale));
			
			WeatherIcon nextIcon;
			
			// Overlap is measured against the previous icon or, failing that, the last anchored
			// icon; a positive deltaX is the overlap in pixels.
			WeatherIcon area = prevIcon;
			if (area == null) area = lastFp;
			
			float deltaX = 0;
			if (area != null) {
				deltaX = (area.getX() + area.getWidth() - offset) - (fp.getX() + offset);
			}
			// On overlap with the previous icon, hide or shift the less important one
			boolean needToHideIcons = deltaX > 0 && !myDebugShowAllIcons;
			if (needToHideIcons) {
				int importanceIndexFp = WeatherIcon.getImportanceIndex(fp.frameIndex);
				int importanceIndexArea = WeatherIcon.getImportanceIndex(area.frameIndex);
				// The icon with the higher importance index wins. Otherwise, a small overlap (at
				// most half a width), a hidden last icon or a more important area pushes fp right
				// to abut. For a large overlap at equal importance, an fp matching the anchor is
				// dropped and prevIcon is kept, and otherwise prevIcon is hidden.
				if (importanceIndexArea < importanceIndexFp) {
					area.setVisible(false);
					lastIconVisible = false;
					nextIcon = prevIcon;
				} else if (!(deltaX > (fp.getWidth() - 2 * offset) / 2) || !lastIconVisible || importanceIndexArea > importanceIndexFp) {
					fp.setX(area.getX() + area.getWidth() - 2 * offset);
					lastIconVisible = true;
					nextIcon = prevIcon;
				} else {
					if (fpNextIdsLike) {
						fp.setVisible(false);
						fp = null;
						if (prevIcon != null) {
							nextIcon = null;
							fp = prevIcon;
						} else {
							lastIconVisible = false;
							nextIcon = prevIcon;
						}
					} else {
						if (prevIcon != null) {
							prevIcon.setVisible(false);
							if (fp.getX() + offset < area.getX() + offset) {
								fp.setX(area.getX() - offset);
							} else {
								lastIconVisible = false;
							}
							nextIcon = prevIcon;
						} else {
							lastIconVisible = false;
							nextIcon = prevIcon;
						}
					}
				}

			} else {
				lastIconVisible = false;
				nextIcon = prevIcon;
			}
			// Once a visible icon is settled, the gap from the previous anchor up to it is filled
			// and it becomes the new anchor.
			if (nextIcon != null && nextIcon.isVisible()) {
				float endPos = nextIcon.getX() + offset;
				fillForecastIcons(lastFp, endPos);
				lastFp = nextIcon;
			}
			
			// Consecutive icons with the same frame merge: the anchor keeps the higher
			// precipitation chance, unless either value is NaN, and fp is hidden.
			if (lastFp != null && fp != null && fp.isVisible() && lastFp.frameIndex == fp.frameIndex && !myDebugShowAllIcons) {
				float a = lastFp.getPrecipitationChance();
				float b = fp.getPrecipitationChance();
				if (!Float.isNaN(b) && !Float.isNaN(a)) {
					if (b > a) lastFp.setPrecipitationChance(b);
				}
				fp.setVisible(false);
				lastIconVisible = false;
				prevIcon = null;
			} else {
				prevIcon = fp;
			}
			
			// After the last interval, the remaining space up to the interval's end x is filled,
			// with the final run treated as rightmost.
			if (i == endIndex) {
				if (lastFp != null) {
					if (prevIcon != null && prevIcon.isVisible()) {
						fillForecastIcons(lastFp, prevIcon.getX() + offset);
						fillForecastIcons(prevIcon, ex, true);
					} else {
						fillForecastIcons(lastFp, ex, true);
					}
				}
			}
		}
		if (AppLog.verboseAnalytics) AppLog.log("WeatherLayer.doLayout() ms=" + (System.currentTimeMillis() - nowTime));
	}
	
	/**
	 * A single live child, created on first use and looked up by name afterwards.
	 */
	private WeatherIcon requestLiveIcon () {
		String name = "icon_live";
		WeatherIcon icon = (WeatherIcon)getChildByName(name);
		if (icon == null) {
			icon = new WeatherIcon(myLargeWeatherIconMc.getTextures());
			icon.name = name;
			addChild(icon);
		}
		icon.setAlpha(1.0f);
		return icon;
	}
	
	/**
	 * Each call takes the next name in sequence, so the number of calls per layout decides which
	 * children are reused.
	 */
	private WeatherIcon requestForecastIcon () {
		String name = "icon_" + myIconIndex;
		myIconIndex++;
		WeatherIcon icon = (WeatherIcon)getChildByName(name);
		if (icon == null) {
			icon = new WeatherIcon(mySmallWeatherIconMc.getTextures());
			icon.name = name;
			addChild(icon);
		}
		icon.setVisible(true);
		icon.setAlpha(0.9f);
		return icon;
	}

	private void fillForecastIcons (WeatherIcon lastIcon, float endX) {
		fillForecastIcons(lastIcon, endX, false);
	}
	
	/**
	 * iconSide is the width less 4 density units, and each extra icon needs 2.5 sides, up to 4
	 * icons. With scale 1, width 24 and length 130: side 20, span 50, 2 icons, gaps (130-40)/3 =
	 * 30, or (130-40)/2 = 45 when rightmost, which leaves no trailing gap.
	 */
	private void fillForecastIcons (WeatherIcon lastIcon, float endX, boolean isRightMost) {
		if (lastIcon == null) return;
		if (Float.isNaN(endX)) {
			AppLog.logSevere("endX is Float.NaN");
			return;
		}
		float densityScale = getStage().getViewController().getScale();
		Moment m = myHost.getMoment();
		float timezone = m.getTimeZone();
		float spacing = 2 * densityScale;
		float iconSide = lastIcon.getWidth() - 2 * spacing;
		float iconSpanWidth = iconSide + 1.5f * iconSide;
		float xOffset = lastIcon.getX() + lastIcon.getWidth() - spacing;
		float length = endX - xOffset;
		int numIconsNeed = (int)Math.floor(length / iconSpanWidth);
		if (numIconsNeed > 4) numIconsNeed = 4;
		float icSpacing = (length - numIconsNeed * iconSide) / (numIconsNeed + 1);
		if (isRightMost) {
			icSpacing = (length - numIconsNeed * iconSide) / numIconsNeed;			
		}
		float x0 = xOffset + icSpacing;
		ForecastWeather forecast = myHost.getLocation().weather.forecast; 
		for (int i = 0; i < numIconsNeed; i++) {
			float x = x0 + i * (iconSide + icSpacing);
			// Each slot's x is converted to local time, then to GMT, to find its interval; when
			// none is found, context values and a non-fatal exception are sent to Crashlytics
			// instead of selecting weather.
			long time = myHost.getTimeForX(x);
			long gmt = (time - (long)(3.6E6f * timezone));
			WeatherInterval fp = forecast.findForecastIntervalForGmt(gmt);
			long nightGmt = time - (long)(3.6E6f * timezone);
			boolean isNight = myHost.getLocation().isNightAtGmt(nightGmt);
			WeatherIcon nextIcon = requestForecastIcon();
			if (fp == null) {
				Crashlytics.setString("gmt", TimeUtils.formatDateTime(gmt));
				Crashlytics.setString("time", TimeUtils.formatDateTime(time));
				Crashlytics.setFloat("startX", x0);
				Crashlytics.setFloat("endX", endX);
				Crashlytics.setFloat("x", x);
				Crashlytics.setString("forecast.getLongTermGmtRange()", forecast.getLongTermGmtRange() != null ? forecast.getLongTermGmtRange().toString() : null);
				Crashlytics.setString("forecast.getNowcastingGmtRange()", forecast.getNowcastingGmtRange() != null ? forecast.getNowcastingGmtRange().toString() : null);
				Crashlytics.logException(new IllegalStateException("WeatherLayer.fillForecastIcons(), fp is null"));
			} else {
				nextIcon.selectWeather(fp.getWeather(), isNight);
				nextIcon.setX(x);
				nextIcon.setY(lastIcon.getY());
			}
		}
	}
	
	/**
	 * Marks the live icon as stale and then requests a relayout.
	 */
	public void invalidateLive () {
		myIsLiveInvalid  = true;
		invalidate();
	}

	/**
	 * A relayout is requested only when the value actually changes.
	 */
	public void setDebugShowAllIcons (boolean value) {
		if (myDebugShowAllIcons != value) {
			myDebugShowAllIcons = value;
			invalidate();
		}
	}

	public boolean isDebugShowAllIcons () {
		return myDebugShowAllIcons;
	}
	
}
