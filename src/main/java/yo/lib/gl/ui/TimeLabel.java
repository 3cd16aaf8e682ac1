/*
 * Draws a clock as separate hour, colon, minute and am/pm text fields, plus an optional date line,
 * all laid out around the colon in doLayout. A one-second tick timer refreshes the text and blinks
 * the colon while the moment is live, and a 16 ms timer spins the colon through a full turn during
 * second 59. The text fields are built on the first doStageAdded; update, updateTextColor and
 * updateFontStyles assume they exist and that the label is on a stage. Listeners on the moment,
 * the time format, the scheme and, in debug builds, the debug time live only while the label is on
 * a stage.
 */
package yo.lib.gl.ui;

import java.util.Locale;
import java.util.Vector;

import rs.lib.Engine;
import rs.lib.RsConfig;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.core.display.font.FontStyle;
import rs.lib.gl.control.Control;
import rs.lib.gl.display.ScaleParams;
import rs.lib.l.c.host.SignalSlots;
import rs.lib.l.c.host.ViewController;
import rs.lib.locale.DateNames;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.text.TextField;
import rs.lib.texture.ColorRect;
import rs.lib.texture.TextureSprite2;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtils;
import rs.lib.time.TimeUtils2;
import rs.lib.timer.RsTimer;

public class TimeLabel extends Control {
	/**
	 * When true, doInit adds a red rectangle that doLayout sizes to 200 by the label height.
	 */
	private static boolean SHOW_DEBUG_QUAD = false;
	
	/**
	 * Values for ampmStyle: EXPAND shifts the centred clock left by the am/pm width, while APPEND
	 * centres on the colon and lets am/pm hang to the right.
	 */
	public static int AMPM_STYLE_EXPAND = 0;
	public static int AMPM_STYLE_APPEND = 1;
	
	/**
	 * Each tick redraws the text and re-evaluates the timer, which also sets the colon state for
	 * the new second.
	 */
	private Listener tick = new Listener<Event>() {
		public void onEvent(Event event) {
			update();
			validateTickTimer();
		}
	};
	
	private Listener tickAnimate = new Listener<Event>() {

		@Override
		public void onEvent(Event event) {
			long t = System.currentTimeMillis();
			// Elapsed seconds become radians at one full turn per second, so 250 ms after the
			// start the colon is at π/2.
			float d = (t - myAnimateStartMs) / 1000f;
			float angle = (float)(d * Math.PI * 2);
			myColumnTxt.setRotation(angle);
		}

	};
	
	private Listener onTimeFormatChange = new Listener<Event>() {
		public void onEvent(Event event) {
			update();
		}
	};

	private Listener onDebugGmtChange = new Listener<Event>() {
		public void onEvent(Event event) {
			// The refresh is queued through callSoon instead of running inside the time-change
			// dispatch.
			getThreadController().callSoon(() -> {
				update(); return null; });
		}
	};

	private Listener onMomentChange = new Listener<Event>() {
		public void onEvent(Event event) {
			update();
			validateTickTimer();
		}
	};

	private Listener onSchemeChange = new Listener<Event>() {
		public void onEvent(Event event) {
			updateTextColor();
		}
	};
	private Moment myMoment;
	private TextField myDateTxt;
	private TextField myColumnTxt;

	private RsTimer myTimer;
	private RsTimer myTickTimer;

	private ColorRect myDebugQuad;
	
	public boolean showAmpm = true;
	public int ampmStyle = AMPM_STYLE_EXPAND;
	
	private boolean myIsDateVisible = false;
	private boolean myIsMediumTimeSize = false;

	private boolean myAnimateColumn = true;

	private long myAnimateStartMs;
	
	public TimeLabel(Moment moment) {
		myMoment = moment;
		myTickTimer = new RsTimer(1000);
	}
	
	@Override
	protected void doInit () 
	{
		if (SHOW_DEBUG_QUAD) {
			myDebugQuad = new ColorRect();
			myDebugQuad.setColor(0xffff0000);
			addChild(myDebugQuad);
		}
		
		myTimer = new RsTimer(16);
		myTimer.getTickSignal().add(tickAnimate);
	}
	
	@Override
	protected void doStageAdded() 
	{
		super.doStageAdded();
		
		ViewController vc = getStage().getViewController();
		vc.getChanged().add(onSchemeChange);
		
		myTickTimer.getTickSignal().add(tick);
		myMoment.onChange.add(onMomentChange);
		Engine.getInstance().onTimeFormatChange.add(onTimeFormatChange);
		if (BuildFlags.debugMode) TimeUtils.onTimeChange.add(onDebugGmtChange);
		// The text fields are created only once; on later stage entries the existing fields just
		// receive the font styles for the current flags.
		if (myLeftTxt == null) {
			SignalSlots ss = vc.getStageHolder();
			FontStyle fontStyle = ss.getPointerMove();
			FontStyle ampmFontStyle = ss.getPointerOut();
			
			// When the date is shown, every part is created with the getPointerUp style.
			if (myIsDateVisible) fontStyle = ampmFontStyle = ss.getPointerUp();
			
			myLeftTxt = new TextField(fontStyle);
			addChild(myLeftTxt);
			myColumnTxt = new TextField(fontStyle);
			addChild(myColumnTxt);
			myColumnTxt.setText(":");
			myRightTxt = new TextField(fontStyle);
			addChild(myRightTxt);
			myAmpmTxt = new TextField(ampmFontStyle);
			addChild(myAmpmTxt);
		}
		else {
			updateFontStyles();
		}

		validateTickTimer();
		update();
	}

	@Override
	protected void doStageRemoved() 
	{
		ViewController vc = getStage().getViewController();
		vc.getChanged().remove(onSchemeChange);
		// Stops ticking so that no update, which needs the stage, runs after the label has left
		// it.
		myTickTimer.stop();
		myTickTimer.getTickSignal().remove(tick);
		myMoment.onChange.remove(onMomentChange);
		Engine.getInstance().onTimeFormatChange.remove(onTimeFormatChange);
		if (BuildFlags.debugMode) TimeUtils.onTimeChange.remove(onDebugGmtChange);
		super.doStageRemoved();
	}
	
	/**
	 * The colon stays visible on even seconds or when forced, and hides on odd seconds. Second 59
	 * is the exception: the colon stays visible and the spin animation starts. For example, second
	 * 58 shows it, 57 hides it and 59 spins it.
	 */
	private void updateColumn(int engineSecond, boolean forced) {
		boolean visible = engineSecond % 2 == 0 || forced;
		myColumnTxt.setVisible(true);
		myColumnTxt.setRotation(0);
		myTimer.stop();
		if (!visible) {
			if (engineSecond == 59) {
				myAnimateStartMs = System.currentTimeMillis();
				myTimer.start();
			}
			else {
				myColumnTxt.setVisible(false);
			}
		}
	}

	private void validateTickTimer() {
		myTickTimer.stop();
		// Ticking runs only for a live moment, outside static mode, with column animation on;
		// otherwise forced=true keeps the colon steady.
		boolean running = myMoment.isLive() && !RsConfig.staticMode && myAnimateColumn;
		long localTimeMilliseconds = myMoment.getCurrentLocalTime();
		// Gives the second within the minute: 125,400 ms leaves 5,400 after % 60000, and dividing
		// by 1000 gives 5.
		int engineSecond = (int)Math.floor(localTimeMilliseconds % 60000 / 1000);
		updateColumn(engineSecond, !running);
		if (running)
			myTickTimer.start();
	}
	
	public void update() {
		
		boolean ampmVisible = false;
		TimeFormat timeFormat = Engine.getInstance().getTimeFormat();
		long localTimeMilliseconds = myMoment.computeLocalTime();
		myLeftTxt.setText(timeFormat.formatHour(localTimeMilliseconds));
		// Gives the minute of the hour: 3,723,000 ms is 62 whole minutes, and 62 % 60 = 2, shown
		// as "02".
		int engineMinute = (int)Math.floor(localTimeMilliseconds / 60000) % 60;
		myRightTxt.setText(TimeUtils2.padTwoDigits(engineMinute));
		if (showAmpm) {
			String ampm = timeFormat.formatAmPm(localTimeMilliseconds);
			// An empty am/pm string leaves the field hidden; a non-empty one is shown in lower
			// case.
			if (!"".equals(ampm)) ampmVisible = true;
			if (ampmVisible) myAmpmTxt.setText(ampm.toLowerCase(Locale.getDefault()));
		}
		myAmpmTxt.setVisible(ampmVisible);
		
		if (myIsDateVisible) {
			// The date field is created the first time the date is shown and then kept; it is only
			// hidden when the date is turned off.
			if (myDateTxt == null) {
				FontStyle fontStyle = getStage().getViewController().getStageHolder().getPointerClick();
				myDateTxt = new TextField(fontStyle);
				addChild(myDateTxt);
			}
			
			String locale = LocaleManager.normalizeLocale(LocaleManager.getLocale());
			String dayNumber = "" + TimeUtils.getDayOfMonth(localTimeMilliseconds);
			int monthNumber = TimeUtils.getMonth(localTimeMilliseconds);
			String monthName = DateNames.getShortMonthNames().get(monthNumber);
			// The day-of-week value is lowered by one to index the two-letter day-name list.
			String intlDate = TimeUtils2.formatDate(
				DateNames.getTwoLetterDayNames().get(TimeUtils.getDayOfWeek(localTimeMilliseconds) - 1),
				monthName,
				dayNumber,
				locale);
			myDateTxt.setText(intlDate);
		}
		if (myDateTxt != null) myDateTxt.setVisible(myIsDateVisible);
		
		updateTextColor();
		invalidate();
		validate();
	}
	
	private void updateTextColor() {
		ViewController ct = getStage().getViewController();
		int color = ct.getIntValue("color");
		
		// A colour of -1 or a NaN alpha leaves the current colour or alpha unchanged.
		if (color != -1) {
			myLeftTxt.setColor(color);
			myColumnTxt.setColor(color);
			myRightTxt.setColor(color);
			myAmpmTxt.setColor(color);
			if (myDateTxt != null) myDateTxt.setColor(color);
		}
		
		float alpha = ct.getFloatValue("alpha");
		if (!Float.isNaN(alpha)) {
			myLeftTxt.setAlpha(alpha);
			myColumnTxt.setAlpha(alpha);
			myRightTxt.setAlpha(alpha);
			myAmpmTxt.setAlpha(alpha);
			if (myDateTxt != null) myDateTxt.setAlpha(alpha);
		}
	}
	
	@Override
	protected void doLayout () {
		
		if (SHOW_DEBUG_QUAD) {
			myDebugQuad.setSize(200, getHeight());
		}
		
		if (getStage() == null) return;
		
		// The natural height is the hour text height, plus the date height when the date is shown;
		// an explicit height replaces it only for centring.
		int naturalHeight = (int)(myLeftTxt.getTextHeight() + 0);
		if (myIsDateVisible) naturalHeight += myDateTxt.getTextHeight();
		
		int height = naturalHeight;
		if (!Float.isNaN(explicitHeight)) {
			height = (int)explicitHeight;
		}

		TextField txt = myColumnTxt;
		
		float ampmOffset = 0;
		if (myAmpmTxt.isVisible() && ampmStyle == AMPM_STYLE_EXPAND) 
			ampmOffset = myAmpmTxt.getTextWidth();
		
		// k is the colon text height divided by 51, and every gap below is a multiple of it. A
		// 102-pixel colon gives k = 2, a 10-pixel gap on each side of the colon and an 8-pixel
		// pivot shift.
		float k = txt.getTextHeight() / 51;
		
		int padding = 4;
		float columnWidthScaled = k * 4;
		float columnDistanceScaled = k * 5;

		float dx = k * 1;
		float dy = k * padding;
		
		// Pivoting the colon near its centre, nudged by dx and dy, makes the spin in tickAnimate
		// turn it about that point.
		float px = txt.getTextWidth() / 2;
		px += (dx);
		px = (float)Math.floor(px);
		txt.setPivotX(px);
		txt.setPivotY((float)Math.floor(txt.getTextHeight() / 2 + dy));
		float x;
		
		if (ampmStyle == AMPM_STYLE_EXPAND) {
			x = (actualWidth - ampmOffset - columnWidthScaled) / 2;
		}
		else {
			x = actualWidth / 2;	
		}
		
		// Vertical centre of the time row; when height equals the natural height, this is half the
		// hour text height.
		float y = (height/2f - naturalHeight/2 + myLeftTxt.getTextHeight() / 2);
		txt.setX((float)Math.floor(x));
		txt.setY((float)Math.floor(y));
		// The hour text ends columnDistanceScaled left of the colon's left edge, and the minutes
		// start the same distance right of its right edge.
		myLeftTxt.setX((float)Math.floor(x - myLeftTxt.getTextWidth()-txt.getTextWidth() / 2-columnDistanceScaled));
		myLeftTxt.setY((float)Math.floor(y));
		myLeftTxt.setPivotY((float)Math.floor(txt.getTextHeight() / 2));
		myRightTxt.setX((float)Math.floor(x + txt.getTextWidth() / 2+columnDistanceScaled));
		myRightTxt.setY((float)Math.floor(y));
		myRightTxt.setPivotY((float)Math.floor(txt.getTextHeight() / 2));

		float h = myAmpmTxt.getTextHeight();
		Vector<TextureSprite2> sprites = myAmpmTxt.getSprites();
		int sn = sprites.size();
		float txtY;
		float txtY2;
		if (sn == 0) {
			txtY = 0;
			txtY2 = 0;
		} else {
			TextureSprite2 sprite = sprites.get(0);
			txtY = sprite.getY();
			txtY2 = txtY + sprite.getHeight();
		}
		// Am/pm follows the minutes after a gap of columnWidthScaled.
		myAmpmTxt.setX((int)Math.floor(myRightTxt.getX() + myRightTxt.getTextWidth() + columnWidthScaled));

		float ampmY = height/2 - naturalHeight/2;
		// Unless the medium size is set, am/pm sits 2k below the top of the block.
		if (!myIsMediumTimeSize) ampmY += k * 2;
		myAmpmTxt.setY((int)ampmY);
		
		if (myIsDateVisible) {
			// The date line is centred horizontally and aligned to the bottom of the block.
			txtY = getWidth()/2 - myDateTxt.getTextWidth()/2;
			txtY2 = (height/2 + naturalHeight/2 - myDateTxt.getTextHeight());
			myDateTxt.setX(txtY);
			myDateTxt.setY(txtY2);
		}
		
		// Without an explicit height, the label takes its natural height and keeps its current
		// width.
		if (Float.isNaN(explicitHeight)) {
			setSizeInternal(actualWidth, naturalHeight, false);
		}
	}

	private TextField myLeftTxt;
	private TextField myRightTxt;
	private TextField myAmpmTxt;
	
	public int getMaxHeight() {
		return (int)myLeftTxt.getTextHeight();
	}
	
	public void setShadow(ScaleParams shadow) {
		// TextField draws its own fixed shadow; a non-null parameter set turns it on.
		boolean on = shadow != null;
		myLeftTxt.setShadow(on);
		myColumnTxt.setShadow(on);
		myRightTxt.setShadow(on);
		myAmpmTxt.setShadow(on);
	}

	public void setAnimateColumn(boolean value) {
		if (myAnimateColumn != value) {
			myAnimateColumn = value;
			// Re-evaluates at once, so turning the animation off stops the tick timer and pins the
			// colon visible.
			validateTickTimer();
		}
	}

	public boolean isAnimateColumn() {
		return myAnimateColumn;
	}

	public void setDateVisible(boolean value) {
		if (myIsDateVisible != value) {
			myIsDateVisible = value;
			// Off-stage the flag is only stored; doStageAdded applies it on the next entry.
			if (getStage() != null) {
				updateFontStyles();
				update();
			}
		}
	}

	public void setMediumTimeSize(boolean value) {
		if (myIsMediumTimeSize != value) {
			myIsMediumTimeSize = value;
			// As in setDateVisible, styles are applied only while the label is on a stage.
			if (getStage() != null) {
				updateFontStyles();
				update();
			}
		}
	}

	private void updateFontStyles() {
		SignalSlots ss = getStage().getViewController().getStageHolder();
		FontStyle fontStyle = ss.getPointerMove();
		FontStyle ampmFontStyle = ss.getPointerOut();

		// The shared getPointerUp style applies only when both the date and the medium size are
		// on; otherwise the digits use getPointerMove and am/pm uses getPointerOut.
		if (myIsDateVisible && myIsMediumTimeSize) {
			ampmFontStyle = fontStyle = ss.getPointerUp();
		}

		myLeftTxt.setFontStyle(fontStyle);
		myColumnTxt.setFontStyle(fontStyle);
		myRightTxt.setFontStyle(fontStyle);
		myAmpmTxt.setFontStyle(ampmFontStyle);
	}
}
