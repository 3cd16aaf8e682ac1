/*
 * Draws the hour labels, a background stripe and a current-time marker for the time bar owned by a
 * TimeBar host. The constructor subscribes to location changes, day changes of the host moment, a
 * one-minute timer and, in debug builds, time-format changes; the handlers only mark parts invalid
 * or recolor, and doLayout later rebuilds labels, then the live mark, then the stripe color.
 * Labels are pooled by name in a container: each layout pass resets the counters, requests fields
 * in order and hides whatever was not requested. doDispose undoes these subscriptions and stops
 * both timers.
 */
package yo.lib.gl.ui.timeBar;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.core.BuildFlags;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.core.display.font.FontStyle;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.l.c.host.ViewController;
import rs.lib.event.DataEvent;
import rs.lib.gl.control.Control;
import rs.lib.gl.display.SizeableImage;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.ColorRect;
import rs.lib.texture.text.TextField;
import rs.lib.time.DayWatcher;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtils;

import yo.lib.model.location.LocationDelta;

public class TimeLayer extends Control {
	/**
	 * Widest space reserved for one hour label, in unscaled units; multiplied by the stage scale,
	 * e.g. 30 px at scale 1 or 60 px at scale 2.
	 */
	public static final int MAX_TIME_WIDTH = 30;
	/**
	 * Spacing between labels on phones; today's layout uses 100 * scale instead on other devices.
	 */
	public static final int MIN_TIME_GAP = 12;
	/**
	 * Applied only when requestTxt creates a new field, so changing it later does not restyle
	 * fields already in the pool.
	 */
	public FontStyle fontStyle;
	private TimeBar myHost;
	private SizeableImage myStripe;
	private ColorRect myLiveMark;
	private DisplayObjectContainer myTxtContainer;
	private DisplayObjectContainer myTickContainer;
	private DayWatcher myDateChangeMonitor;

	public TimeLayer(TimeBar host)
	{
		myHost = host;
		name = "timeLayer";
		
		myLiveMark = new ColorRect();
		addChild(myLiveMark);
		
		myTxtContainer = new DisplayObjectContainer();
		addChild(myTxtContainer);

		myTickContainer = new DisplayObjectContainer();
		addChild(myTickContainer);
		
		// Only deltas with the all flag set cause a full relayout; other location changes are
		// ignored.
		myHost.getLocation().onChange.add(onLocationChange);
		
		myDateChangeMonitor = new DayWatcher(host.getMoment());
		myDateChangeMonitor.onDayChange.add(onDateChange);
		if(BuildFlags.debugMode)Engine.getInstance().onTimeFormatChange.add(onTimeFormatChange);
		
		// Fires every 60000 ms so the live mark moves with the real clock.
		myMinuteTimer =  new RsTimer(60000);
		myMinuteTimer.getTickSignal().add(onMinuteTick);
		validateMinuteTimer();
		invalidateLiveMark();
	}

	@Override
	protected void doDispose()
	{
		myHost.getLocation().onChange.remove(onLocationChange);
		myDateChangeMonitor.onDayChange.remove(onDateChange);
		myDateChangeMonitor.stop();
		if(BuildFlags.debugMode)Engine.getInstance().onTimeFormatChange.remove(onTimeFormatChange);
		myMinuteTimer.getTickSignal().remove(onMinuteTick);
		myMinuteTimer.stop();
		myMinuteTimer = null;
	}

	@Override
	protected void doStageAdded()
	{
		super.doStageAdded();
		// Registered here rather than in the constructor because the view controller is reached
		// through the stage; it is removed before super.doStageRemoved while the stage is still
		// reachable.
		getStage().getViewController().getChanged().add(onSchemeChange);
	}
	
	
	@Override
	protected void doStageRemoved()
	{
		getStage().getViewController().getChanged().remove(onSchemeChange);
		super.doStageRemoved();
	}

	private Listener onTimeFormatChange = new Listener<Event>() {

		@Override
		public void onEvent(Event event)
		{
			invalidateAll();
		}
	};

	private Listener onSchemeChange = new Listener<Event>() {

		@Override
		public void onEvent(Event event)
		{
			updateColor();
		}
		
	};

	private Listener onLocationChange = new Listener<Event>() {

		@Override
		public void onEvent(Event event)
		{
			// Expects a DataEvent whose data is a LocationDelta.
			LocationDelta delta = (LocationDelta)((DataEvent)event).data;
			if(delta.all)
			{
				invalidateAll();
			}
		}
		
	};

	private Listener onMinuteTick = new Listener<Event>() {

		@Override
		public void onEvent(Event event)
		{
			invalidateLiveMark();
		}
	};
	private Listener onDateChange = new Listener<Event>() {

		@Override
		public void onEvent(Event event)
		{
			invalidateAll();
		}
	};
	private RsTimer myMinuteTimer;
	private boolean myIsLiveMarkInvalid = false;
	/**
	 * -1 when LocaleManager.mirrorLayout is set; flips the half-width centering offset before the
	 * x goes through the host rtl mapping.
	 */
	private int myDirectionSign = 1;

	@Override
	protected void doLayout()
	{
		// Read on every pass so a change to mirrorLayout takes effect at the next layout.
		myDirectionSign = LocaleManager.mirrorLayout ? -1 : 1;
		// Labels are rebuilt only on full or size invalidation; the live mark also redraws on its
		// own flag.
		if(myIsAllInvalid || myIsSizeInvalid)layoutMarks();
		if(myIsAllInvalid || myIsSizeInvalid || myIsLiveMarkInvalid)updateLiveMark();
		if(myStripe != null)updateColor();
	}
	

	/**
	 * Number of pooled fields handed out in the current pass; hideExtraMarks hides every child
	 * from this index on.
	 */
	private int myTxtCount = 0;
	private int myTickCount = 0;

	private void layoutMarks()
	{
		// Today's labels follow the real current time, while other days get five fixed labels.
		boolean isToday = myHost.getMoment().isToday();

		myTxtCount = 0;
		myTickCount = 0;
		
		if(isToday)
		{
			layoutTodayMarks();
			if(myHost.isTomorrowVisible())layoutTomorrowMarks();
		}
		else
		{
			layoutDayMarks();
		}
		
		hideExtraMarks();
		
	}
	
	private void layoutTodayMarks()
	{
		ViewController scheme = getStage().getViewController();
		float scale = scheme.getScale();
		float y = 0;
		TimeFormat fmt = Engine.getInstance().getTimeFormat();
		long m = TimeUtils.getLocalTimeAt(myHost.getMoment().getTimeZone());
		long dayStart = TimeUtils.getDayStart(m);
		
		// The stripe extends 40 * scale beyond each side margin: width 400, sideMargin 20, scale 1
		// gives x = -20 and width 360 + 80 = 440.
		float stripeWideMargin = 40 * scale;
		if(myStripe != null)
		{
			myStripe.setX(myHost.sideMargin - stripeWideMargin);
			myStripe.setY(y);
			float maxX1 = getWidth() - myHost.sideMargin * 2;
			float maxX2 = maxX1 + stripeWideMargin * 2;
			myStripe.setSize(maxX2, getHeight() - y - 0.5f * scale);
		}

		float gap = MIN_TIME_GAP * scale;
		float maxTimeWidth = MAX_TIME_WIDTH * scale;
		if(!DisplayConfig.isPhone)gap=100*scale;
		float sideGap = gap / 2;

		float px = myHost.getXForTime(m);
		TextField nowTxt = requestTxt();
		// Position of the last second of today, used as the end of the day.
		float tomorrowX = myHost.getXForTime(dayStart + 86400000L - 1000);
		float xDiff = Math.abs(px - tomorrowX);
		// The day-end label is shown only when the current position is more than maxTimeWidth from
		// it, e.g. more than 30 px at scale 1.
		boolean isLast = xDiff > maxTimeWidth; 
		nowTxt.setVisible(isLast);
		if(isLast)
		{
			nowTxt.setText(fmt.is24Hour() ? "24:00" : "12 am");
			nowTxt.setX(myHost.rtl(tomorrowX - myDirectionSign * maxTimeWidth / 2));
		}

		// right is the left edge of the space taken so far; the loop walks hours backwards from
		// 23:00 (i = 1) to 00:00 (i = 24).
		float right = tomorrowX - maxTimeWidth / 2;
		float tsy = 18 * scale;
		for (int i = 1; i < 24 + 1; i++)
		{
			long t = dayStart + (24 - i) * 60 * 60 * 1000;;
			float x = myHost.getXForTime(t);
			// Stops once a label box would reach into the left side gap, since every earlier hour
			// lies further left.
			if(x - maxTimeWidth / 2 < sideGap)break;
			// An hour whose box plus gap does not end before right is skipped, leaving room for an
			// earlier hour.
			if(x + maxTimeWidth / 2 + gap < right)
			{
				float newRight = x - maxTimeWidth / 2; 
				TextField txt = requestTxt();
				String s = fmt.formatTime(t);
				if(t == dayStart + 86400000L && fmt.is24Hour())s = "24:00";

				txt.setText(s);
				xDiff = Math.abs(px - x);
				// A label is kept only if its center is farther from the current position than
				// half its width plus 9 * scale; otherwise the next hour is tried and must also
				// end before right.
				boolean valid = xDiff > txt.getTextWidth()/ 2 + tsy / 2;
				if(!valid)
				{
					t += 60 * 60 * 1000;
					s = fmt.formatTime(t);
					txt.setText(s);
					x = myHost.getXForTime(t);
					xDiff = Math.abs(px - x);
					valid = xDiff > txt.getTextWidth()/ 2 + tsy / 2 && x + maxTimeWidth / 2 < right; 
				}
				txt.setVisible(valid);
				if(valid)
				{
					txt.setX(myHost.rtl(x - myDirectionSign * txt.getTextWidth() / 2));
					txt.setY(y);
				}
				// right advances even when the label ends up hidden.
				right = newRight;

			}
		}

	}

	private void layoutTomorrowMarks()
	{
		ViewController scheme = getStage().getViewController();
		float scale = scheme.getScale();
		TimeFormat fmt = Engine.getInstance().getTimeFormat();
		long m = TimeUtils.getLocalTimeAt(myHost.getMoment().getTimeZone());
		float hour = TimeUtils.getRealHour(m);
		long dayStart = TimeUtils.getDayStart(m);
		
		float gap = MIN_TIME_GAP * scale;
		float maxTimeWidth = MAX_TIME_WIDTH * scale;

		// Tomorrow's labels appear only once the current hour reaches 24 minus the host's minimal
		// hours, e.g. from 18:00 when that is 6.
		boolean isShown = !(hour < 24 - myHost.getMinimalHoursToFillScreen());
		if(!isShown)return;
		
		// The Tomorrow caption starts a quarter gap after tomorrow's midnight minus the side
		// margin.
		float tImgX = myHost.getXForTime(dayStart + 86400000L) - myHost.sideMargin;
		float lbl1X = tImgX + gap / 4;

		TextField txtLabel = requestTxt();
		txtLabel.setText(LocaleManager.translate("Tomorrow"));
		txtLabel.setX(lbl1X);
		float nextFreeX = txtLabel.getX() + txtLabel.getTextWidth();


		float w = getWidth();
		
		for (int i = 0; i < 24; i++)
		{
			long t = dayStart + 86400000L + i * 60 * 60 * 1000;
			float x = myHost.getXForTime(t);
			if(x > w)return; // the remaining hours are beyond the layer width
			// Hours whose box would overlap the previous label are skipped: a label at 500 with
			// width 20, gap 12 and scale 1 gives nextFreeX = 490 + 30 + 12 = 532, so the next
			// needs x > 547.
			if(x - maxTimeWidth / 2 <= nextFreeX)continue;
			TextField txt = requestTxt();
			txt.setText(fmt.formatTime(t));
			txt.setX(myHost.rtl(x - myDirectionSign * txt.getTextWidth() / 2));

			float labelStart = x - txt.getTextWidth() / 2;
			nextFreeX = labelStart + maxTimeWidth + gap;
			txt.setY(0);
			
			
		}
	
	}
	
	private void layoutDayMarks()
	{
		ViewController scheme = getStage().getViewController();
		float scale = scheme.getScale();
		TimeFormat fmt = Engine.getInstance().getTimeFormat();
		long dayStart = myHost.getMoment().getDayStart();
		for (int i = 0; i < 5; i++)
		{
			// Quarters of the day: 0, 6, 12, 18 and 24 hours after dayStart.
			long t = dayStart + (24 * i / 4) * 60 * 60 * 1000;;
			String s = fmt.formatTime(t);
			if(i == 4)
			{
				// The fifth mark is moved back one second to stay inside the day; its text was
				// formatted from the next midnight, or is 24:00 in 24-hour format.
				t -= 1000;
				if(fmt.is24Hour())s = "24:00";
			}
			float x = myHost.getXForTime(t);
			TextField txt = requestTxt();
			txt.setText(s);
			txt.setX(myHost.rtl(x - myDirectionSign * txt.getTextWidth() / 2));
			txt.setY(0);
		}
	}

	private void hideExtraMarks()
	{
		// Leftover fields are hidden rather than removed so the next pass can reuse them.
		for(int j = myTxtCount, size = myTxtContainer.getChildren().size(); j < size; j++) 
		{
			DisplayObject dob = myTxtContainer.getChildAt(j);
			if(dob.isVisible())dob.setVisible(false);
		}

		for(int j = myTickCount, size = myTickContainer.getChildren().size(); j < size; j++) 
		{
			DisplayObject dob = myTickContainer.getChildAt(j);
			if(dob.isVisible())dob.setVisible(false);
		}
	}
	
	private TextField requestTxt()
	{
		// Fields are matched by name, so the order of requests decides which field is reused;
		// alpha and visibility are reset each time.
		String name = "txt_" + myTxtCount;
		TextField txt = (TextField)myTxtContainer.getChildByName(name);
		if(txt == null)
		{
			txt = new TextField(fontStyle);
			txt.name = name;
			myTxtContainer.addChild(txt);
		}
		txt.setAlpha(0.9f);
		txt.setVisible(true);
		myTxtCount++;
		return txt;
	}

	private ColorRect requestTick()
	{
		String name = "tick_" + myTickCount;
		ColorRect result = (ColorRect)myTickContainer.getChildByName(name);
		if(result == null)
		{
			result = new ColorRect();
			result.name = name;
			ViewController scheme = getStage().getViewController();
			float scale = scheme.getScale();
			// The size is set only on creation, so a later scale change does not resize pooled
			// ticks.
			result.setSize(2 * scale, 2 * scale);
			myTickContainer.addChild(result);
		}
		result.setAlpha(0.5f);
		result.setVisible(true);
		myTickCount++;
		return result;
	}

	private void updateColor()
	{
		// Transparent white unless focus is within the host, then the scheme focusColor at full
		// alpha.
		int color = 0xffffff;
		float alpha = 0;
		if(myHost.isFocusPartOfMe())
		{
			color = getStage().getViewController().getIntValue("focusColor");
			alpha=1;
		}
		myStripe.setColor(color);
		myStripe.setAlpha(alpha);
	}

	private void updateLiveMark()
	{
		long m = myHost.getMoment().getLocalTime();
		boolean isInLiveState = true;

		// The mark shows only when the moment is on the same day as the real current time but is
		// not live.
		long m2 = TimeUtils.getLocalTimeAt(myHost.getMoment().getTimeZone());
		if(TimeUtils.diffDays(m2, m) != 0)isInLiveState = false;
		if(myHost.getMoment().isLive())isInLiveState = false;
		
		myLiveMark.setVisible(isInLiveState);
		if(isInLiveState)
		{
			ViewController scheme = getStage().getViewController();
			float scale = scheme.getScale();
			int color = scheme.getIntValue("minorColor");
			float alpha = scheme.getFloatValue("alpha");
			myLiveMark.setColor(color);
			myLiveMark.setAlpha(alpha);
			
			float px = myHost.getXForTime(m2);
			myLiveMark.setX(myHost.rtl(px - myDirectionSign * myLiveMark.getWidth() / 2));
			myLiveMark.setY(0);
			myLiveMark.setWidth(6 * scale);
			// The height follows the stripe minus 1 * scale.
			myLiveMark.setHeight(myStripe.getHeight() - 1 * scale);
		}
	}



	public void setStripe(SizeableImage value)
	{
		// Only the first stripe is accepted; later calls are logged and ignored.
		if(myStripe != null)
		{
			AppLog.logSevere("stripe already set");
			return;
		}
		// Index 0 puts the stripe beneath the live mark and the labels.
		addChildAt(value, 0);
		myStripe = value;
		invalidateAll();
	}

	/**
	 * The minute timer runs only while the moment is not live; it is evaluated once, at construction.
	 */
	private void validateMinuteTimer()
	{
		if(!myHost.getMoment().isLive())
		{
			myMinuteTimer.start();
		}
		else
		{
			myMinuteTimer.stop();
		}

	}


	/**
	 * Only sets the flag and requests layout; updateLiveMark runs at the next doLayout.
	 */
	public void invalidateLiveMark()
	{
		myIsLiveMarkInvalid = true;
		invalidate();
	}

	/**
	 * Returns the container itself, whose children are pooled and may be hidden.
	 */
	public DisplayObjectContainer getTxtContainer()
	{
		return myTxtContainer;
	}

}
