/*
 * Draws a horizontal time strip with weather, temperature and time layers and a cursor, and maps
 * times of its Moment to x positions and back through getXForTime and getTimeForX. Touch drags,
 * taps and left/right keys move the moment's local time, and any target at or before the current
 * local time switches the moment to live instead. doLayout stacks the layers, sizes the today and
 * tomorrow skins, places the midnight separator and the limited-forecast button, and finally
 * places the cursor. The today, tomorrow and separator skins must be set before doInit, which adds
 * them. Moment, location, scheme and day-change listeners exist only while the bar is on stage.
 */
package yo.lib.gl.ui.timeBar;

import android.view.KeyEvent;
import android.view.MotionEvent;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.core.BuildFlags;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.l.c.host.ViewController;
import rs.lib.event.EventDispatcher;
import rs.lib.event.DataEvent;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.HighlightableButton;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.ColorRect;
import rs.lib.texture.KeyInput;
import rs.lib.texture.PointerEvent;
import rs.lib.texture.TextureSprite2;
import rs.lib.time.DayWatcher;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;

import yo.lib.gl.GlResources;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.moment.MomentModel;

public class TimeBar extends Control {
	public float gap;
	/**
	 * The number of hours that spans the usable width once fewer hours than this remain in today
	 * (default 15); the partial-day mapping in getXForTime, getTimeForX, getDayWidth and
	 * findDayHourToXFactor switches on it.
	 */
	private float myMinimalHoursToFillScreen;
	/**
	 * Lower bound for the x where today ends in the partial-day mapping; it is 0 until doLayout
	 * sets it to 80 * density.
	 */
	private float myMinTodayEndX;
	/**
	 * Extra space between today's end and tomorrow's start (12 * density), recomputed on every
	 * layout pass.
	 */
	private float myTomorrowGapWidth;
	/**
	 * Starts at -1, so the first setLight with any other value calls updateColor; the stored value
	 * is read only by setLight's comparison.
	 */
	private float myLight;
	/**
	 * Inset on both sides; the usable width is everywhere getWidth() - 2 * sideMargin.
	 */
	public float sideMargin;

	private Location myLocation;
	private MomentModel myMomentModel;
	private Moment myMoment;

	private RsTimer myLiveMinuteTimer;

	private DisplayObject mySkin;

	private DisplayObjectContainer myContentContainer;
	private DisplayObjectContainer myContent;
	private HighlightableButton myTodaySkin;
	private HighlightableButton myTomorrowSkin;
	private HighlightableButton mySeparatorSkin;
	private DisplayObject myMidnightSeparator;

	private TimeLayer myTimeLayer;
	private WeatherLayer myWeatherLayer;
	private TemperatureLayer myTemperatureLayer;

	private TimeBarCursor myCursor;
	/**
	 * Set once horizontal movement passes the touch slop; a vertical move past the slop first
	 * locks horizontal dragging out for the rest of the gesture.
	 */
	private boolean myIsDragged;
	private boolean myIsVerticalDragged;
	/**
	 * Local "now" captured at touch-down; drags and taps landing at or before it make the moment
	 * live.
	 */
	private long myCurrentTime;
	/**
	 * Time under the finger, first at touch-down, then replaced at the point the horizontal drag
	 * starts.
	 */
	private long myDragStartLocalMs;
	private Point2 myDragStartPoint;
	/**
	 * Pixels per hour, captured at touch-down so one gesture uses one scale.
	 */
	private float myDragHourToXFactor;
	private SkinnedButton myLimitedButton;

	/**
	 * Half an hour for a single key press; a repeating key moves a full hour per event.
	 */
	private static final long KEY_PRESS_DELTA_MS = 1800000;
	private static final long KEY_SCROLL_DELTA_MS = 3600000;

	/**
	 * -1 disables the limit; otherwise the day distance at which doLayout shows the
	 * limited-forecast button.
	 */
	private int myLimitedDayCount;
	private boolean myIsFocusKeyListened;
	private boolean myIsTomorrowVisible;

	/**
	 * Exists only while on stage: created in doStageAdded, stopped and cleared in doStageRemoved.
	 */
	private DayWatcher myDateChangeMonitor;

	/**
	 * Dispatched with null data at the end of every non-cancelled gesture that had a recorded
	 * touch-down.
	 */
	public EventDispatcher onDragFinish;

	public TimeBar(Location location, MomentModel momentModel) {
		name = "TimeBar";
		supportsRtl = true;
		myMinTodayEndX = 0;
		gap = 8f;
		myLight = -1;
		sideMargin = 50f;
		myIsDragged = false;
		myIsVerticalDragged = false;
		myDragHourToXFactor = 1;
		myLimitedDayCount = -1;
		myIsFocusKeyListened = false;
		myIsTomorrowVisible = false;
		myMinimalHoursToFillScreen = 15f;
		myLocation = location;
		myMomentModel = momentModel;
		myMoment = new Moment();

		setInteractive(true);
		setFocusable(true);

		myLiveMinuteTimer = new RsTimer(60000L);
		myLiveMinuteTimer.getTickSignal().add(onMinuteTick);

		myContentContainer = new DisplayObjectContainer();
		myContent = new DisplayObjectContainer();
		myContentContainer.addChild(myContent);
		addChild(myContentContainer);

		myTimeLayer = new TimeLayer(this);
		myContent.addChild(myTimeLayer);

		myWeatherLayer = new WeatherLayer(this);
		myContent.addChild(myWeatherLayer);

		myTemperatureLayer = new TemperatureLayer(this);
		myContent.addChild(myTemperatureLayer);

		myCursor = new TimeBarCursor(this);
		myContent.addChild(myCursor);

		// Touch listening is tied to the object's lifetime, not to the stage; doDispose removes
		// it.
		startTouchListening();

		// Starts or stops the minute timer from the moment's live state at construction; this
		// class does not re-run the check later.
		validateMinuteTimer();

		onDragFinish = new EventDispatcher();
	}

	@Override
	protected void doDispose() {
		if (!myCursor.isDisposed()) {
			myCursor.dispose();
		}
		myCursor = null;

		myLiveMinuteTimer.getTickSignal().remove(onMinuteTick);
		myLiveMinuteTimer.stop();
		myLiveMinuteTimer = null;

		stopTouchListening();

		myMoment = null;
		myLocation = null;
	}

	@Override
	protected void doInit() {
		super.doInit();
		getStage().getViewController().prepare();
		// Each addChildAt(…, 0) puts the new skin beneath the previous ones, so bottom to top the
		// order ends as separator, tomorrow, today, then the layers and cursor.
		myContent.addChildAt(myTodaySkin, 0);
		myContent.addChildAt(myTomorrowSkin, 0);
		myContent.addChildAt(mySeparatorSkin, 0);
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		getStage().getViewController().getChanged().add(onSchemeChange);

		// The watcher follows myMoment and fires onDateChange when its day changes.
		myDateChangeMonitor = new DayWatcher(myMoment);
		myDateChangeMonitor.onDayChange.add(onDateChange);
		myMoment.onChange.add(onMomentChange);
		myLocation.onChange.add(onLocationChange);
		if (BuildFlags.debugMode) TimeUtils.onTimeChange.add(onDebugGmtChange);

		// Starts key listening at once if focus already sits inside this control.
		updateFocusKeyListener();
		updateColor();
	}

	@Override
	protected void doStageRemoved() {
		getStage().getViewController().getChanged().remove(onSchemeChange);
		// The key listener is removed only if updateFocusKeyListener added it.
		if (myIsFocusKeyListened) {
			getStage().getKeyDispatcher().remove(onKey);
			myIsFocusKeyListened = false;
		}
		myDateChangeMonitor.onDayChange.remove(onDateChange);
		myDateChangeMonitor.stop();
		myDateChangeMonitor = null;
		myMoment.onChange.remove(onMomentChange);
		if (BuildFlags.debugMode) TimeUtils.onTimeChange.remove(onDebugGmtChange);
		myLocation.onChange.remove(onLocationChange);

		super.doStageRemoved();
	}

	public void startTouchListening() {
		getOnMotion().add(onMotionSignal);
	}

	public void stopTouchListening() {
		getOnMotion().remove(onMotionSignal);
	}

	@Override
	public void invalidateAll() {
		if (myWeatherLayer != null) {
			myWeatherLayer.invalidateAll();
			myTemperatureLayer.invalidateAll();
			myTimeLayer.invalidateAll();
		}
		super.invalidateAll();
	}

	@Override
	protected void doLayout() {
		super.doLayout();
		float density = getStage().getViewController().getScale();
		// Recomputed on every pass because getXForTime and getTimeForX read it even when the size
		// is unchanged.
		myTomorrowGapWidth = 12 * density;
		// Everything below runs only on full or size invalidation.
		if (myIsAllInvalid || myIsSizeInvalid) {
			if (mySkin != null) {
				DisplayUtil.INSTANCE.setSize2(mySkin, getWidth(), getHeight());
			}
			myMinTodayEndX = 80 * density;
			float topOffset = 2 * density;
			if (!DisplayConfig.isPhone) {
			}
			myWeatherLayer.setWidth(getWidth());
			myWeatherLayer.validate();
			myWeatherLayer.setX(0f);
			myWeatherLayer.setY((float) Math.floor(topOffset));

			myTimeLayer.setWidth(getWidth());
			myTimeLayer.validate();
			myTimeLayer.setX(0f);
			// The time layer sits on the bottom edge, and the temperature layer overlaps its top
			// by 2 * density.
			myTimeLayer.setY((float) Math.floor(getHeight() - myTimeLayer.getHeight()));

			myTemperatureLayer.setWidth(getWidth());
			myTemperatureLayer.apply();
			myTemperatureLayer.setX(0f);
			myTemperatureLayer.setY((float) Math
					.floor(myTimeLayer.getY() - myTemperatureLayer.getHeight() + 2 * density));

			long localMs = myMoment.getLocalTime();
			long tzMs = TimeUtils.getLocalTimeAt(myMoment.getTimeZone());
			boolean limited;

			// Limited when TimeUtils.diffDays between the moment's local time and now reaches the
			// limit; for example, with a limit of 3, a difference of 3 or more shows the button.
			if (myLimitedDayCount != -1 && TimeUtils.diffDays(localMs, tzMs) >= myLimitedDayCount) {
				limited = true;
			}
			else {
				limited = false;
			}
			// Today fills the whole width unless the tomorrow block below shortens it.
			int todayWidth = (int) getWidth();
			mySeparatorSkin.setVisible(false);
			myTomorrowSkin.setVisible(myMoment.isLocalDayCached() && myIsTomorrowVisible);
			// The tomorrow area needs a cached local day, because only then does getXForTime place
			// times after midnight separately.
			if (myMoment.isLocalDayCached() && myIsTomorrowVisible) {
				if (myMidnightSeparator == null) {
					myMidnightSeparator = createMidnightSeparator();
					myContent.addChild(myMidnightSeparator);
				}
				myMidnightSeparator.setVisible(false);
				// Start of the next day; its x marks where today's area ends.
				long tomorrowMs = TimeUtils.getDayStart(tzMs) + 86400000L;
				float xvalue = getXForTime(tomorrowMs);
				// Today ends one gap before tomorrow: with xvalue 500, sideMargin 50 and gap 12,
				// today is 438 wide and the separator's centre sits at 444.
				todayWidth = (int) (xvalue - sideMargin - myTomorrowGapWidth);
				myMidnightSeparator.setX(xvalue - sideMargin - myTomorrowGapWidth / 2);
				myMidnightSeparator.setY(getHeight());
				mySeparatorSkin.setX(0);
				DisplayUtil.INSTANCE.setSize2(mySeparatorSkin, getWidth(), getHeight());
				// Overrides the earlier visibility and hides tomorrow when its start falls past
				// the right edge.
				myTomorrowSkin.setVisible(xvalue - sideMargin < getWidth());
				int shadowMargin = 16;
				int tomorrowX = (int) (xvalue - sideMargin);
				myTomorrowSkin.setX(tomorrowX);
				myTomorrowSkin.setY(4 * density);
				// Tomorrow's skin reaches 32 * density past the right edge, and its top is offset
				// by 4 * density.
				DisplayUtil.INSTANCE.setSize2(myTomorrowSkin, getWidth() - tomorrowX + shadowMargin * 2 * density,
						getHeight() - 4 * density);
			}
			else if (myMidnightSeparator != null) myMidnightSeparator.setVisible(false);
			DisplayUtil.INSTANCE.setSize2(myTodaySkin, todayWidth, getHeight());

			if (limited) {
				// The button is created lazily on the first limited layout and afterwards only
				// shown or hidden.
				if (myLimitedButton == null) {
					myLimitedButton = createLimitedButton();
					addChild(myLimitedButton);
				}
				myLimitedButton.validate();
				myLimitedButton.setX(getWidth() / 2 - myLimitedButton.getWidth() / 2);
				// Centred vertically in the band from the top down to the bottom of the
				// temperature layer.
				myLimitedButton.setY((myTemperatureLayer.getY() + myTemperatureLayer.getHeight()) / 2 - myLimitedButton.getHeight() / 2);
			}
			if (myLimitedButton != null) {
				myLimitedButton.setVisible(limited);
			}
			updateCursor();

		}
	}

	/**
	 * Places the cursor at the floored x of the moment's local time, mirrored for RTL, and
	 * vertically at the centre of the time layer minus 1 * density.
	 */
	private void updateCursor() {
		float density = getStage().getViewController().getScale();
		myCursor.setLive(myMoment.isLive());
		myCursor.validate();
		float xvalue = getXForTime(myMoment.getLocalTime());
		myCursor.setX(rtl((float) Math.floor(xvalue)));
		myCursor.setY((float) Math.floor(myTimeLayer.getY() + myTimeLayer.getHeight() / 2) - 1 * density);

	}

	/**
	 * A non-interactive label with a lock icon at 0.2 alpha as its default skin.
	 */
	private SkinnedButton createLimitedButton() {
		float density = getStage().getViewController().getScale();
		SkinnedButton result = new SkinnedButton();
		result.setInteractiveEnabled(false);
		result.name = "yo-transparent-button";
		result.ensureTextField().setText(LocaleManager.translate("Weather forecast is limited"));
		SpriteAtlas atlas = GlResources.getInstance().uiAtlas;
		TextureSprite2 skin = new TextureSprite2(atlas.getRegion("lock"));
		skin.setAlpha(0.2f);
		result.setDefaultSkin(skin);
		result.setLabelSpacing(5 * density);
		result.setAlignment(SkinnedButton.ALIGN_RIGHT);
		return result;
	}

	/**
	 * Resets both drag flags and records the local start point, "now", the time under the finger
	 * and the pixels-per-hour factor for this gesture.
	 */
	private void onTouchBegan(PointerEvent event) {
		if (supportsRtl && LocaleManager.mirrorLayout) {
		}
		myIsDragged = false;
		myIsVerticalDragged = false;
		Point2 p = new Point2(event.getX(), event.getY());
		globalToLocal(p, p);

		myDragStartPoint = p;
		myCurrentTime = TimeUtils.getLocalTimeAt(getMoment().getTimeZone());
		myDragStartLocalMs = getTimeForX(myDragStartPoint.getX());
		myDragHourToXFactor = findDayHourToXFactor();
	}

	/**
	 * Decides between a vertical and a horizontal drag, then moves the moment while the horizontal
	 * drag lasts.
	 */
	private void onMove(PointerEvent event) {
		if (supportsRtl && LocaleManager.mirrorLayout) {
		}
		Point2 p = new Point2(event.getX(), event.getY());
		globalToLocal(p, p);
		if (myDragStartPoint != null) {
			float dx = p.getX() - myDragStartPoint.getX();
			float dy = p.getY() - myDragStartPoint.getY();
			// The vertical test comes first, so a vertical move past the slop before any
			// horizontal drag blocks horizontal dragging for this gesture.
			if (!myIsDragged && Math.abs(dy) > DisplayConfig.touchSlop) {
				myIsVerticalDragged = true;
			}
			float width = getWidth() - sideMargin * 2;
			if (!myIsDragged && !myIsVerticalDragged && Math.abs(dx) > DisplayConfig.touchSlop) {
				myIsDragged = true;
				// Re-anchoring at the current point keeps the slop distance from jumping the time.
				myDragStartLocalMs = getTimeForX(p.getX());
			}
			if (myIsDragged) {
				// Elapsed hours are dx divided by pixels per hour: with a factor of 40 and dx =
				// 100, the time moves 2.5 hours, or 9,000,000 ms.
				long timeMs = myDragStartLocalMs + (long) (dx / myDragHourToXFactor * 3.6E06F);
				AppLog.log("dx=" + dx + ", localMs, hours=" + (timeMs % 86400000L) / 3.6E06F);
				if (timeMs > myCurrentTime) {
					getMoment().setLocalTimeMs(timeMs);
				}
				else {
					getMoment().goLive();
				}
				getMoment().notifyChanged();
			}
		}
	}

	/**
	 * On ACTION_CANCEL nothing happens: no tap handling, flag reset or onDragFinish.
	 */
	private void onTouchEnd(PointerEvent event) {
		int rtlSign;

		if (supportsRtl && LocaleManager.mirrorLayout) {
			rtlSign = -1;
		}
		else {
			rtlSign = 1;
		}
		if (event.getMotionEvent().getAction() != MotionEvent.ACTION_CANCEL) {
			if (myDragStartPoint != null) {
				Point2 p = new Point2(event.getX(), event.getY());
				globalToLocal(p, p);
				// A tap, with no drag in either direction, maps its small dx over the usable width
				// as 24 hours: width 400 and dx 5 give 1,080,000 ms added to the time under the
				// touch-down point.
				if (!myIsDragged && !myIsVerticalDragged) {
					float width = getWidth() - sideMargin * 2;
					long deltaTime = (long) (rtlSign * (p.getX() - myDragStartPoint.getX()) / width * 8.64E07F);
					long timeMs = myDragStartLocalMs + deltaTime;
					if (timeMs > myCurrentTime) {
						getMoment().setLocalTimeMs(timeMs);
					}
					else {
						getMoment().goLive();
					}
					getMoment().notifyChanged();
				}
				// Reset so the next gesture starts clean, then listeners are told the gesture
				// finished.
				myIsDragged = false;
				myIsVerticalDragged = false;
				myDragStartPoint = null;
				onDragFinish.dispatch(null);
			}
		}

	}


	/**
	 * Without a cached local day, the moment's day maps linearly, 24 hours over the usable width.
	 * For example, with width 500 and margin 50, 6 hours after day start lands at 50 + 0.25 * 400
	 * = 150. With a cached day, the origin is "now" and the scale depends on h =
	 * TimeUtils.getRealHour(now).
	 */
	public float getXForTime(long timeMs) {
		float result;
		Moment moment = getMoment();
		long localNow;
		long todayStart;
		float timeLeftHours;
		float timeHours;
		if (!moment.isLocalDayCached()) {
			timeHours = (timeMs - moment.getDayStart()) / 3.6E06F / 24;
			result = sideMargin + timeHours * (getWidth() - sideMargin * 2);
		}
		else {
			localNow = TimeUtils.getLocalTimeAt(moment.getTimeZone());
			todayStart = TimeUtils.getDayStart(localNow);
			timeLeftHours = TimeUtils.getRealHour(localNow);
			float hourWidth;
			timeHours = (timeMs - localNow) / 3.6E06F;
			result = sideMargin;
			// When 24 - h exceeds the minimal hours, those hours span the usable width from
			// sideMargin, and times from the next day start are pushed past the right edge. For
			// example, with h = 6, 18 hours span 400 px, so 9 hours ahead lands at 250.
			if (timeLeftHours < 24 - myMinimalHoursToFillScreen) {
				if (timeMs >= todayStart + 86400000L) {
					result = getWidth() + sideMargin * 2 + myTomorrowGapWidth;
				}
				else {
					result += timeHours / (24 - timeLeftHours) * (getWidth() - sideMargin * 2);
				}
			}
			else {
				// Otherwise each hour is usable / minimal wide. Today takes (24 - h) hourWidths,
				// and its end is clamped up to myMinTodayEndX.
				hourWidth = (getWidth() - sideMargin * 2) / myMinimalHoursToFillScreen;
				float todayWidth = (24 - timeLeftHours) * hourWidth;
				float endTodayX = sideMargin + todayWidth;
				if (endTodayX < myMinTodayEndX) endTodayX = myMinTodayEndX;
				if (timeMs >= todayStart + 86400000L && myIsTomorrowVisible) {
					// Tomorrow continues after today's end plus two margins and the gap, at 24
					// hours per usable width, counted from the next day start.
					float tomorrowHourWidth = findTomorrowHourToXFactor();
					result = endTodayX + sideMargin * 2 + myTomorrowGapWidth + (timeHours - (24 - timeLeftHours)) * tomorrowHourWidth;
				}
				else {
					if (myIsTomorrowVisible) {
						result = endTodayX - todayWidth;
					}
					else {
						// Without tomorrow, today's end is pinned to the right margin: width 500,
						// margin 50, minimal 15 and h = 20 put "now" at 500 - 50 - 106.7 = 343.3.
						result = getWidth() - sideMargin - (24 - timeLeftHours) * hourWidth;
					}
					result += timeHours * hourWidth;
				}
			}
		}
		return result;
	}

	/**
	 * Inverse of getXForTime using the same branches. The full-day and wide-today branches divide
	 * by getDayWidth, which is truncated to an int.
	 */
	public long getTimeForX(float x) {
		long result;
		Moment moment = getMoment();
		long localNow = TimeUtils.getLocalTimeAt(moment.getTimeZone());
		long todayStart = TimeUtils.getDayStart(localNow);
		float dayWidth = getDayWidth();
		if (!moment.isLocalDayCached()) {
			result = (long) (moment.getDayStart() + 8.64E07F * (x - sideMargin) / dayWidth);
		}
		else {
			float timeLeftHours = TimeUtils.getRealHour(localNow);
			if (timeLeftHours < 24 - myMinimalHoursToFillScreen) {
				result = (long) (localNow + (24 - timeLeftHours) * (x - sideMargin) / dayWidth * 3.6E06F);
			}
			else {
				float hourWidth = (getWidth() - sideMargin * 2) / myMinimalHoursToFillScreen;
				float todayWidth = (24 - timeLeftHours) * hourWidth;
				float todayEndX = sideMargin + todayWidth;
				if (todayEndX < myMinTodayEndX) todayEndX = myMinTodayEndX;
				float todayStartX;
				if (myIsTomorrowVisible) {
					todayStartX = todayEndX - todayWidth;
				}
				else {
					todayStartX = getWidth() - sideMargin - (24 - timeLeftHours) * hourWidth;
				}
				if (x < todayEndX || !myIsTomorrowVisible) {
					result = (long) (localNow + (x - todayStartX) * 3.6E06F / hourWidth);
				}
				else {
					// Matches the offset used in getXForTime. Any x in the gap between today's end
					// and this point snaps to the next day start.
					float tomorrowStartX = todayEndX + sideMargin + myTomorrowGapWidth + sideMargin;
					if (x < tomorrowStartX) {
						result = todayStart + 86400000L;
					}
					else {
						float tomorrowHourWidth = findTomorrowHourToXFactor();
						result = (long) (todayStart + ((x - tomorrowStartX) / tomorrowHourWidth + 24) * 3.6E06F);
					}
				}
			}

		}
		return result;
	}

	/**
	 * Mirrors x across the control's width when RTL layout is active.
	 */
	public float rtl(float x) {
		if (supportsRtl && LocaleManager.mirrorLayout) {
			return getWidth() - x;
		}
		return x;
	}

	/**
	 * Pixels per hour for drags. It uses the moment's computed local time rather than the wall
	 * clock, and divides by the larger of 24 - h and the minimal hours.
	 */
	private float findDayHourToXFactor() {
		float result;
		if (!myMoment.isLocalDayCached()) {
			result = (getWidth() - sideMargin * 2) / 24;
		} else {
			long timeMs = myMoment.computeLocalTime();
			float localLeftHours = TimeUtils.getRealHour(timeMs);
			float hoursToDisplay;
			if (24 - localLeftHours > myMinimalHoursToFillScreen) {
				hoursToDisplay = 24 - localLeftHours;
			}
			else {
				hoursToDisplay = myMinimalHoursToFillScreen;
			}
			result = (getWidth() - sideMargin * 2) / hoursToDisplay;
		}
		return result;
	}

	private float findTomorrowHourToXFactor() {
		return (getWidth() - sideMargin * 2) / 24;
	}

	/**
	 * Width of today's part, truncated to an int: the full usable width unless the remaining hours
	 * fall to the minimal count or below.
	 */
	public float getDayWidth() {
		float result;
		Moment moment = getMoment();
		if (!moment.isLocalDayCached()) {
			result = (int) (getWidth() - sideMargin * 2);
		}
		else {
			long localNow = TimeUtils.getLocalTimeAt(moment.getTimeZone());
			float timeLeftHours = TimeUtils.getRealHour(localNow);
			if (timeLeftHours < 24 - myMinimalHoursToFillScreen) {
				result = (int) (getWidth() - sideMargin * 2);
			}
			else {
				result = (int) ((24 - timeLeftHours) * (getWidth() - sideMargin * 2) / myMinimalHoursToFillScreen);
			}
		}
		return result;
	}

	private void validateMinuteTimer() {
		if (myMoment.isLive()) {
			myLiveMinuteTimer.start();
		}
		else {
			myLiveMinuteTimer.stop();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// //////////////////////////// APPEARANCE ////////////////////////////////////

	public void setLight(int value) {
		if (myLight != value) {
			myLight = value;
			updateColor();
		}
	}

	/**
	 * Does nothing off stage. Colours and alpha come from the view controller's scheme, and the
	 * time text turns white and opaque while focus is inside this control.
	 */
	private void updateColor() {
		if (getStage() == null) return;
		ViewController scheme = getStage().getViewController();
		int minorColor = scheme.getIntValue("minorColor");
		float alpha = scheme.getFloatValue("alpha");
		myTemperatureLayer.setColor(minorColor);
		myTemperatureLayer.setAlpha(alpha);
		myWeatherLayer.setColor(0xffffff);
		myWeatherLayer.setAlpha(alpha);
		DisplayObject txtContainer = myTimeLayer.getTxtContainer();
		txtContainer.setColor(isFocusPartOfMe() ? 0xffffff : minorColor);
		txtContainer.setAlpha(isFocusPartOfMe() ? 1 : alpha);
		if (myMidnightSeparator != null) {
			myMidnightSeparator.setColor(minorColor);
			myMidnightSeparator.setAlpha(alpha);
		}
	}

	public Location getLocation() {
		return myLocation;
	}

	public Moment getMoment() {
		return myMoment;
	}

	public MomentModel getMomentModel() {
		return myMomentModel;
	}

	public void setSkin(DisplayObject skin) {
		// The background goes to index 0, beneath whatever is present at the time of the call.
		if (mySkin != skin) {
			if (mySkin != null) {
				myContent.removeChild(mySkin);
			}
			mySkin = skin;
			if (skin != null) {
				myContent.addChildAt(skin, 0);
			}
		}
	}

	public void setLimitedDayCount(int count) {
		if (myLimitedDayCount != count) {
			myLimitedDayCount = count;
			invalidateAll();
		}
	}

	public int getLimitedDayCount() {
		return myLimitedDayCount;
	}

	public TemperatureLayer getTemperatureLayer() {
		return myTemperatureLayer;
	}

	public TimeLayer getTimeLayer() {
		return myTimeLayer;
	}

	public WeatherLayer getWeatherLayer() {
		return myWeatherLayer;
	}

	public TimeBarCursor getCursor() {
		return myCursor;
	}

	/**
	 * Steps back from the moment's time. A target at or before now goes live, except that a first
	 * press while already live fires the view controller's dispatcher instead.
	 */
	private void onLeft(KeyInput e) {
		long current = TimeUtils.getLocalTimeAt(myMoment.getTimeZone());
		long step = e.getKeyEvent().getRepeatCount() == 0 ? KEY_PRESS_DELTA_MS : KEY_SCROLL_DELTA_MS;
		long timeMs = myMoment.getLocalTimeMs() - step;
		if (timeMs > current) {
			myMoment.setLocalTimeMs(timeMs);
		}
		else {
			if (myMoment.isLive() && e.getKeyEvent().getRepeatCount() == 0) {
				getStage().getViewController().getDispatcher().fire();
			}
			else {
				myMoment.goLive();
			}
		}
	}

	/**
	 * Moves the moment forward with no upper bound applied here.
	 */
	private void onRight(KeyInput e) {
		long step = e.getKeyEvent().getRepeatCount() == 0 ? KEY_PRESS_DELTA_MS : KEY_SCROLL_DELTA_MS;
		myMoment.setLocalTimeMs(myMoment.getLocalTimeMs() + step);
	}

	@Override
	public void setFocused(boolean value) {
		// Acts only when the focus value differs from myIsFocused: focus is passed to the cursor,
		// and the time layer and key listener are refreshed.
		if (myIsFocused != value) {
			myCursor.setFocused(value);
			myTimeLayer.invalidate();
			updateFocusKeyListener();
		}
	}

	/**
	 * Also recolours, because the time text colour depends on whether focus is inside.
	 */
	public void afterCursorFocused(boolean value) {
		updateFocusKeyListener();
		myTimeLayer.invalidate();
		updateColor();
	}

	/**
	 * Keeps onKey registered exactly while focus is inside; the flag prevents adding or removing
	 * it twice.
	 */
	private void updateFocusKeyListener() {
		if (getStage() == null) return;
		boolean value = isFocusPartOfMe();
		if (myIsFocusKeyListened != value) {
			myIsFocusKeyListened = value;
			if (value) {
				getStage().getKeyDispatcher().add(onKey);
			}
			else {
				getStage().getKeyDispatcher().remove(onKey);
			}
		}

	}

	/**
	 * Builds five dashes, each two thirds of a fifth of the height, with the first offset by half
	 * a gap. Height 60 gives 8-px dashes at y 2, 14, 26, 38 and 50. The pivot at bottom centre
	 * lets doLayout place it by its centre x and bottom y.
	 */
	private DisplayObject createMidnightSeparator() {
		DisplayObjectContainer result = new DisplayObjectContainer();
		float density = getStage().getViewController().getScale();
		float separatorWidth = 2.5f * density;
		float totalHeight = getHeight();
		int count = 5;
		int dashHeight = (int) (totalHeight / count * 2 / 3);
		int barHeight = (int) (totalHeight / count * 1 / 3);
		int dashY = barHeight / 2;
		for (int i = 0; i< count; i++) {
			ColorRect rect = new ColorRect();
			rect.setWidth(separatorWidth);
			rect.setHeight(dashHeight);
			rect.setColor(0xffffff);
			rect.setY(dashY);
			dashY += dashHeight + barHeight;
			result.addChild(rect);
		}
		result.setPivotX(separatorWidth / 2);
		result.setPivotY(totalHeight);
		return result;
	}

	public void setTomrrowVisible(boolean value) {
		if (myIsTomorrowVisible != value) {
			myIsTomorrowVisible = value;
			invalidateAll();
		}
	}

	public boolean isTomorrowVisible() {
		return myIsTomorrowVisible;
	}

	public void setMinimalHoursToFillScreen(float value) {
		if (myMinimalHoursToFillScreen != value) {
			myMinimalHoursToFillScreen = value;
			invalidateAll();
		}
	}

	public void setTodaySkin(HighlightableButton skin) {
		myTodaySkin = skin;
	}

	public void setTomorrowSkin(HighlightableButton skin) {
		myTomorrowSkin = skin;
	}

	public void setSeparatorSkin(HighlightableButton skin) {
		mySeparatorSkin = skin;
	}

	public float getMinimalHoursToFillScreen() {
		return myMinimalHoursToFillScreen;
	}

	private Listener<Event> onMotionSignal = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			PointerEvent event = (PointerEvent) e;

			// Events are marked consumed only while no horizontal drag is in progress.
			if (!myIsDragged) {
				event.consumed = true;
			}

			if (event.isDown()) {
				onTouchBegan(event);
			}
			else if (event.isMove()) {
				onMove(event);
			}
			else if (event.isUp()) {
				onTouchEnd(event);
			}
		}
	};

	private Listener<Event> onSchemeChange = (event) -> updateColor();

	/**
	 * Every minute the live cursor moves and all layers are rebuilt.
	 */
	private Listener<Event> onMinuteTick = (event) -> {
		updateCursor();
		invalidateAll();
	};

	private Listener<Event> onMomentChange = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			// Moment changes refresh only the live mark and the cursor, not the layers.
			myTimeLayer.invalidateLiveMark();
			updateCursor();
		}
	};

	private Listener<Event> onLocationChange = (event) -> {
		LocationDelta delta = (LocationDelta) ((DataEvent) event).data;
		// Only these parts of the location delta trigger a rebuild.
		if (delta.all || delta.weather != null || delta.home || delta.switched || delta.info) {
			invalidateAll();
		}
	};

	private Listener<Event> onDateChange = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			updateCursor();
			myTimeLayer.invalidate();
			myTemperatureLayer.invalidate();
			myWeatherLayer.invalidate();
			// The moment cache is cleared before the full invalidation, so the next layout uses
			// the new day.
			myMoment.invalidateCache();
			invalidateAll();
		}

	};

	private Listener<Event> onDebugGmtChange = new Listener<Event>() {

		@Override
		public void onEvent(Event event) {
			// Posted through the thread controller so the update runs on this control's thread.
			getThreadController().post(() -> {
				myMoment.invalidateCache();
				updateCursor();
				myTimeLayer.invalidateLiveMark();
			});

		}
	};

	private Listener<Event> onKey = (e) -> {
		KeyInput event = (KeyInput) e;
		int keyCode = event.getKeyEvent().getKeyCode();
		int action = event.getKeyEvent().getAction();
		// MotionEvent.ACTION_DOWN has the same value, 0, as KeyEvent.ACTION_DOWN, so this matches
		// key-down and multiple-key events alike.
		if ((action == MotionEvent.ACTION_DOWN || action == KeyEvent.ACTION_MULTIPLE) && keyCode == 21) // left
		{
			onLeft(event);
			event.consumed = true;
		}
		else if ((action == MotionEvent.ACTION_DOWN || action == KeyEvent.ACTION_MULTIPLE) && keyCode == 22) // right
		{
			onRight(event);
			event.consumed = true;
		}

	};
}
