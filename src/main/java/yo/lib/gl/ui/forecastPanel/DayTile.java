/*
 * Builds and lays out one day column of the forecast panel. The host ForecastPanel supplies the
 * location, the shared moment that a tap changes, and the tap callback; the tile's own moment,
 * reached through getMoment, picks which day is shown. Content is built lazily: invalidateContent
 * marks it stale, and the next layout pass calls updateContent, which creates the fields and icon
 * on first use and fills them before doContentLayout stacks them. Selection and focus only swap
 * the skin.
 */
package yo.lib.gl.ui.forecastPanel;

import rs.lib.core.display.font.FontStyle;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObject;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.SkinControl;
import rs.lib.gl.display.TapListener;
import rs.lib.locale.DateNames;
import rs.lib.texture.PointerEvent;
import rs.lib.texture.text.TextField;
import rs.lib.texture.TextureRegion;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;

import yo.lib.gl.GlResources;
import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

/**
 * One day of the forecast panel: the day name, the weather icon of the day (its noon weather) and
 * the day's temperature range, read from the location's forecast. Its moment is locked to its own
 * local day. A tap on the tile takes the panel's moment to its day (today's tile: back to live).
 */
public class DayTile extends SkinControl {
	/**
	 * Hours of the day the temperature range is sampled at.
	 */
	public static final int[] SAMPLE_HOURS = {0, 3, 6, 9, 12, 15, 18, 21};

	/**
	 * These flags are set from outside. isToday makes a tap return to live time instead of fixing
	 * a day, and limitedDay hides the icon and temperature while the day name stays.
	 */
	public boolean isToday = false;
	public boolean firstTile = false;
	public boolean lastTile = false;
	public boolean limitedDay = false;
	/**
	 * These must be set before the first layout, because ensureViews builds the text fields with
	 * them only once.
	 */
	public FontStyle smallFontStyle;
	public FontStyle mediumFontStyle;

	private final ForecastPanel myHost;
	private final Moment myMoment = new Moment();
	private final Control myContent;
	private TextField myNameTxt;
	private TextField myTemperatureTxt;
	private WeatherIcon myIcon;
	private DisplayObject mySelectedSkin;
	private boolean myIsSelected = false;
	private boolean myIsContentValid = false;
	private final TapListener myTapListener = new TapListener();
	// the touch goes on to the panel under the tile, which swipes the days
	private final Listener<Event> onMotion = e -> ((PointerEvent) e).propagate = true;

	public DayTile(ForecastPanel host) {
		// The content control is created here and passed down so that it can be kept in a final
		// field.
		this(host, new Control());
	}

	private DayTile(ForecastPanel host, Control content) {
		// no content of the skin control's own: it lays the texts out in doContentLayout
		super(null);
		myHost = host;
		myContent = content;
		addChild(content);
		name = "dayTile";
	}

	public Moment getMoment() {
		return myMoment;
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		setInteractive(true);
		// The tap and motion listeners exist only while the tile is on stage, and doStageRemoved
		// takes them off in reverse order.
		myTapListener.attach(this, e -> onTap());
		getOnMotion().add(onMotion);
	}

	@Override
	protected void doStageRemoved() {
		getOnMotion().remove(onMotion);
		myTapListener.detach();
		super.doStageRemoved();
	}

	private void onTap() {
		Moment moment = myHost.getMoment();
		if (isToday) {
			moment.goLive();
		} else {
			// The host's moment is changed before onTileTap runs, so the host already sees the new
			// day.
			moment.setLocalDay(myMoment.getLocalTimeMs());
			moment.notifyChanged();
		}
		myHost.onTileTap(this);
	}

	public void setSelectedSkin(DisplayObject value) {
		mySelectedSkin = value;
		myIsInvalidSkin = true;
		invalidate();
	}

	public void setSelected(boolean value) {
		if (myIsSelected == value) return;
		myIsSelected = value;
		// Returns early when nothing changes, so repeated calls trigger no new skin pick;
		// otherwise doPickSkin chooses again on the next validation.
		myIsInvalidSkin = true;
		invalidate();
	}

	public boolean isSelected() {
		return myIsSelected;
	}

	public void invalidateContent() {
		myIsContentValid = false;
		invalidate();
	}

	@Override
	protected DisplayObject doPickSkin() {
		// Focus wins over selection: a focused tile that has a focused skin goes to the base
		// picker even when it is selected. Otherwise a selected tile with a selected skin shows
		// that skin.
		if (myIsSelected && mySelectedSkin != null && !(myIsFocused && myFocusedSkin != null)) return mySelectedSkin;
		return super.doPickSkin();
	}

	/**
	 * The lowest and highest forecast temperature of the local day that starts at dayStartGmt,
	 * sampled every 3 hours; NaN where the forecast has nothing.
	 */
	public static float[] findTemperatureRange(Location location, long dayStartGmt) {
		float min = Float.NaN;
		float max = Float.NaN;
		for (int h : SAMPLE_HOURS) {
			// Each sample time is the day start plus the hour in milliseconds, and NaN samples are
			// skipped. Example: samples 4, 7, NaN and 11 with the rest NaN give {4, 11}; all NaN
			// gives {NaN, NaN}.
			float t = location.weather.forecast.findTemperatureForGmt(dayStartGmt + h * 3600000L);
			if (Float.isNaN(t)) continue;
			if (Float.isNaN(min) || t < min) min = t;
			if (Float.isNaN(max) || t > max) max = t;
		}
		return new float[] {min, max};
	}

	private void ensureViews() {
		// The name field doubles as the built flag. The icon is made only when the UI atlas has
		// weather icon regions, so myIcon may stay null for the tile's whole life.
		if (myNameTxt != null) return;
		myNameTxt = new TextField(mediumFontStyle);
		myNameTxt.name = "name";
		myContent.addChild(myNameTxt);
		TextureRegion[] icons = GlResources.getInstance().uiAtlas == null ? null : GlResources.getInstance().uiAtlas.getRegions("weather_icons");
		if (icons != null && icons.length != 0) {
			myIcon = new WeatherIcon(icons);
			myContent.addChild(myIcon);
		}
		myTemperatureTxt = new TextField(smallFontStyle);
		myTemperatureTxt.name = "temperature";
		myContent.addChild(myTemperatureTxt);
	}

	private void updateContent() {
		// Content is marked valid before it is filled, so the early return for a missing location
		// does not repeat on every layout. invalidateContent must be called once the location
		// exists.
		myIsContentValid = true;
		ensureViews();
		Location location = myHost.getLocation();
		long localDay = TimeUtils.floorToDay(myMoment.getLocalTimeMs());
		int dow = TimeUtils.getDayOfWeek(localDay);
		// dow is shifted down by one to index the short day names list.
		myNameTxt.setText(DateNames.getShortDayNames().get(dow - 1));
		if (location == null) return;
		// Local midnight is turned into GMT with the tile moment's time zone, and the icon uses
		// the forecast at that start plus 12 hours.
		long dayStartGmt = TimeUtils.localToGmt(localDay, myMoment.getTimeZone());
		MomentWeather noon = location.weather.forecast.findWeatherForGmt(dayStartGmt + 12 * 3600000L);
		if (myIcon != null) {
			myIcon.setVisible(noon != null && !limitedDay);
			if (noon != null) myIcon.selectWeather(noon, false);
		}
		float[] range = findTemperatureRange(location, dayStartGmt);
		String text = "";
		// Only the minimum is checked for NaN, because both values come from the same samples and
		// are NaN together. The highest value is written first: a range of {4, 11} gives the
		// formatted 11, then " / ", then the formatted 4.
		if (!limitedDay && !Float.isNaN(range[0])) {
			text = WeatherUtil.formatTemperature(range[1], false, false) + " / " + WeatherUtil.formatTemperature(range[0], false, false);
		}
		myTemperatureTxt.setText(text);
	}

	@Override
	protected void doContentLayout() {
		// Content is refilled during layout, so several invalidations in a row cost one update.
		if (!myIsContentValid) updateContent();
		float w = getWidth();
		float y = 0;
		myNameTxt.setX(w / 2 - myNameTxt.getTextWidth() / 2);
		myNameTxt.setY(y);
		y += myNameTxt.getTextHeight();
		// A hidden or missing icon leaves no gap, and the temperature sits directly under the
		// name.
		if (myIcon != null && myIcon.isVisible()) {
			myIcon.setX(w / 2 - myIcon.getWidth() / 2);
			myIcon.setY(y);
			y += myIcon.getHeight();
		}
		myTemperatureTxt.setX(w / 2 - myTemperatureTxt.getTextWidth() / 2);
		myTemperatureTxt.setY(y);
	}
}
