/*
 * Keeps the sky's size, position, scale, visibility flags and overcast colors for one stage. It
 * turns the moment model's sun and moon positions into sky and stage coordinates, sizes and
 * colors, and caches a sky gradient blended with the mist cover. Changes made through setters, or
 * received from the stage model's onChange, are merged into one SkyModelDelta by requestDelta,
 * which posts a deferred validate call. validate dispatches that delta on onChange once, or apply
 * runs it at once. dispose detaches the stage model listener and disposes the mist cover.
 */
package yo.lib.gl.stage.sky.model;

import java.util.ArrayList;
import java.util.Calendar;

import rs.lib.AppLog;
import rs.lib.astro.AstroPoint;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.color.AlphaColor;
import rs.lib.color.ColorUtils;
import rs.lib.color.gradient.GradientStop;
import rs.lib.color.gradient.GradientUtils;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.Point2;
import rs.lib.event.DataEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.thread.DeferredCall;
import rs.lib.time.IsoCalendar;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;

public final class SkyModel {
	public static final int DARK_OVERCAST_BACKGROUND = 0x4a5a65;
	public static final int DARK_OVERCAST_FOREGROUND = 0x7f96a4;
	public static final float HORIZON_DISTANCE = 7000;
	public static final int OVERCAST_FOREGROUND = 0xe0e0e0;
	/**
	 * Built lazily by initStatic and shared by every caller of getOvercastGradient.
	 */
	private static ArrayList<GradientStop> OVERCAST_GRADIENT;
	public static final float TOP_DISTANCE = 2000;
	/**
	 * Not final, so the overcast gradient uses whatever value these two colors have when
	 * initStatic first runs.
	 */
	public static int TOP_OVERCAST_COLOR = 0xACC3D6;
	public static int BOTTOM_OVERCAST_COLOR = 0x9DAAB2;
	public static final int OVERCAST_BACKGROUND = BOTTOM_OVERCAST_COLOR;
	public static float DEFAULT_WIDTH = 1024;
	public static float DEFAULT_SUN_DIAMETER = 60;
	public static float DEFAULT_MOON_DIAMETER = 40;
	/**
	 * Lowest unadapted sun elevation at which isSunObserved can still report the sun as seen.
	 */
	private static float SUN_INVISIBLE_ELEVATION = -2;
	/**
	 * Sun vertical range in effect until updateMaxSunElevation gets location info.
	 */
	private static float DEFAULT_VERTICAL_ANGLE = 40;
	/**
	 * Pending change set, shared by all callers of requestDelta until validate dispatches it and
	 * sets it back to null.
	 */
	private SkyModelDelta myDelta;
	/**
	 * Cached result of getGradient; null means it must be rebuilt on the next call.
	 */
	private ArrayList<GradientStop> myGradient;
	public String name;
	/**
	 * When set, getMoonPointInsideSky returns this point instead of the astronomical moon
	 * position.
	 */
	public Point2 screenshotMoonPoint;
	private Listener onStageModelChange = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta)((DataEvent)event).data;
			SkyModelDelta modelDelta = requestDelta();
			modelDelta.stageDelta = delta;
			// Astro changes move the sun, so the gradient sampled at the sun elevation is out of
			// date.
			if (delta.all || delta.momentModelDelta != null && delta.momentModelDelta.astro) {
				myGradient = null;
			}
			
			// Weather or air changes alter the mist blended into the gradient, so both the mist
			// flag and the cache are reset.
			if (delta.weather || delta.air) {
				modelDelta.mist = true;
				myGradient = null;
			}

			// The noon elevation depends only on the day and the location, so it is recomputed
			// only when one of these may have changed.
			if (delta.all || delta.momentModelDelta != null && delta.momentModelDelta.all || delta.day
					|| delta.momentModelDelta != null && delta.momentModelDelta.location != null
							&& (delta.momentModelDelta.location.all || delta.momentModelDelta.location.switched)) {
				updateMaxSunElevation();
			}
			
		}
	};
	private Runnable validate = new Runnable() {

		@Override
		public void run() {
			if (myDelta != null) {
				DataEvent event = new DataEvent(Event.Companion.getChange(), myDelta);
				// Cleared before dispatch so that a listener calling requestDelta starts a fresh
				// delta and a new deferred call rather than editing the one being sent.
				myDelta = null;
				onChange.dispatch(event);
			}
		}
	};
	public boolean useHackScreenGap = true;
	/**
	 * Scratch color overwritten by each gradient sample in getGradient and getSkyColorForY.
	 */
	private AlphaColor myTempAlphaColor = new AlphaColor();
	private float myX = 0;
	private float myY = 0;
	private float myWidth = 400;
	private float myHeight = 400;
	/**
	 * NaN means the sun's azimuth spans the full sky width.
	 */
	private float mySunAzimuthWidth = Float.NaN;
	private float myDistance = Float.NaN;
	private float myScale = 1;
	/**
	 * Sun elevation at noon of the current day, as computed by updateMaxSunElevation.
	 */
	private double myMaxSunElevation = 0;
	private float myMinimalOvercastSheetLight = 0;

	private SunLevelToSkyGradientInterpolator mySunLevelToSkyGradientInterpolator = new SunLevelToSkyGradientInterpolator();
	private boolean myIsSunVisible = true;
	private boolean myIsMoonVisible = true;
	private boolean myIsCloudsVisible = true;
	private int myOvercastForeground = OVERCAST_FOREGROUND;
	private int myOvercastBackground = OVERCAST_BACKGROUND;
	public YoStageModel stageModel;
	public MomentModel momentModel;
	public EventDispatcher onChange;
	private DeferredCall myValidateAction;
	/**
	 * Elevation in degrees shown at the top of the usable sky height; the sun's range follows the
	 * noon elevation, the moon's is fixed at 20.
	 */
	private float mySunVerticalAngleRange;
	private float myMoonVerticalAngleRange;
	private SkyMistCover myMistCover;

	public SkyModel(YoStageModel stageModel) {
		this.stageModel = stageModel;
		momentModel = stageModel.momentModel;
		onChange = new EventDispatcher<DataEvent>();
		myValidateAction = new DeferredCall(validate, "SkyModel.validate()");
		mySunVerticalAngleRange = DEFAULT_VERTICAL_ANGLE;
		myMoonVerticalAngleRange = 20;
		myMistCover = new SkyMistCover(this);

		// Runs before the listener is added so the sun range is set before any stage change can
		// arrive.
		updateMaxSunElevation();

		stageModel.onChange.add(onStageModelChange);
	}

	public void dispose() {
		stageModel.onChange.remove(onStageModelChange);
		myMistCover.dispose();
	}

	public float getSunScreenElevation() {
		double elevation = momentModel.astro.sunMoonState.sunPosition.elevation;
		return (float)elevation;
	}

	public float getMoonScreenElevation() {
		return (float)adaptPlanetElevationForScreen(momentModel.astro.sunMoonState.moon.elevation, myMoonVerticalAngleRange);
	}

	/**
	 * Sets the calendar to the moment's day start with HOUR set to 12, converts that local time to
	 * GMT with the moment's time zone, and asks the location's sun and moon computer for the sun
	 * elevation at that time.
	 */
	private void updateMaxSunElevation() {
		Location location = stageModel.getLocation();
		SunMoonStateComputer cmp = location.requestSunMoonStateComputer();
		Moment moment = momentModel.moment;
		long t = moment.getDayStart();
		Calendar c = IsoCalendar.getThreadCalendar();
		c.setTimeInMillis(t);
		c.set(Calendar.HOUR, 12);
		cmp.setTime(TimeUtils.localToGmt(c.getTimeInMillis(), moment.getTimeZone()));
		LocationInfo info = location.getInfo();
		// Without location info the previous maximum and range are kept.
		if (info == null) return;
		myMaxSunElevation = cmp.getSunPosition(info.getEarthPosition()).elevation;
		float angle = (float)myMaxSunElevation;
		// A low noon sun would make the range tiny and push the sun off the top; for example, a
		// noon elevation of 4 gives a range of 10, while 35 gives 35.
		if (myMaxSunElevation < 10) angle = 10;
		setSunVerticalAngleRange(angle);
	}

	/**
	 * Leaves elevations up to three quarters of the range unchanged and squeezes everything from
	 * there to 90 into the last quarter. With a range of 40, elevation 20 stays 20, 60 becomes 30
	 * + 30 * 10 / 60 = 35, and 90 becomes 40, so the result never exceeds the range.
	 */
	private double adaptPlanetElevationForScreen(double elevation, float verticalAngleRange) {
		if (elevation > 90) {
			AppLog.logSevere("elevation > 90, value=" + elevation);
			elevation = 90;
		}

		float maxAngle = verticalAngleRange / 4 * 3;
		float maxCompressedAngle = verticalAngleRange / 4;
		if (elevation > maxAngle) {
			elevation = maxAngle + (elevation - maxAngle) * maxCompressedAngle / (90 - maxAngle);
		}

		return elevation;

	}

	/**
	 * Scales the sky coordinates into stage coordinates by the current scale.
	 */
	public Point2 getSunPointInsideStage(Point2 out) {
		getSunPointInsideSky(out);
		out.setX(out.getX() * myScale);
		out.setY(out.getY() * myScale);
		return out;
	}

	/**
	 * Returns null, leaving out untouched, when the width is NaN or the sun position is missing;
	 * otherwise fills out and returns it.
	 */
	public Point2 getSunPointInsideSky(Point2 out) {
		Point2 place;
		if (Float.isNaN(myWidth)) {
			AppLog.logSevere("getSunLocation(), this.width instanceof NaN");
			place = null;
		} else {
			AstroPoint sunp = momentModel.astro.sunMoonState.sunPosition;
			if (sunp == null) {
				AppLog.logSevere("SkyModel.get-sunPoint(), sunp missing");
				place = null;
			} else {
				double asimuth = sunp.azimuth;
				double elevation = getSunScreenElevation();
				place = out;
				place.setX(getSunXForAsimuth((float)asimuth));
				float skyY = sunElevationToY(elevation);
				place.setY(skyY);
			}
		}
		return place;
	}

	/**
	 * True only when the overcast transition phase is exactly 1, not merely close to it.
	 */
	public boolean isCoveredWithClouds() {
		return momentModel.weather.sky.getOvercastTransitionPhase() == 1;
	}

	/**
	 * Both the color and the diameter are looked up by the raw sun elevation, not the
	 * screen-adapted one.
	 */
	public int getSunColor() {
		float elevation = getSunScreenElevation();
		return (int)SunColorInterpolator.instance.get(elevation);
	}

	public float getSunDiameter() {
		float elevation = getSunScreenElevation();
		return (float)SunDiameterInterpolator.instance.get(elevation);
	}

	public Point2 getMoonPointInsideSky(Point2 out) {
		Point2 place = out;
		if (screenshotMoonPoint != null) {
			out.setX(screenshotMoonPoint.getX());
			out.setY(screenshotMoonPoint.getY());
		} else {
			AstroPoint moonp = momentModel.astro.sunMoonState.moon;
			if (moonp == null) {
				place = null;
			} else {
				double asimuth = moonp.azimuth;
				double elevation = getMoonScreenElevation();
				place = out;
				place.setX(getMoonXForAsimuth(asimuth));
				float skyY = moonElevationToY(elevation);
				place.setY(skyY);
			}
		}
		return place;
	}

	public Point2 getMoonPointInsideStage(Point2 out) {
		getMoonPointInsideSky(out);
		out.setX(out.getX() * myScale);
		out.setY(out.getY() * myScale);
		return out;
	}

	/**
	 * Returns NaN and logs when the width is NaN or the location info is missing.
	 */
	private float getSunXForAsimuth(float asimuth) {
		float x = Float.NaN;
		if (Float.isNaN(myWidth)) AppLog.logSevere("getSunXForAsimuth(), getWidth() is undefined");
		else if (momentModel.location.getInfo() == null) AppLog.logSevere("getSunXForAsimuth(), Location.info missing");
		else {
			boolean isNorth = momentModel.location.getInfo().getEarthPosition().getLatitude() > 0;
			// In the southern hemisphere the azimuth is rotated by 180 degrees before mapping, so
			// azimuth 0 lands at the middle (0.5) instead of the left edge.
			float f = isNorth ? asimuth / 360.0f : (180 + asimuth) % 360 / 360.0f;
			float potentialWidth = myWidth;
			// A set azimuth width is centered in the sky: with a width of 1000 and an azimuth
			// width of 600 the shift is 200, so f = 0.5 gives x = 500.
			if (!Float.isNaN(mySunAzimuthWidth)) potentialWidth = mySunAzimuthWidth;
			float shift = (myWidth - potentialWidth) / 2;
			x = f * potentialWidth + shift;
		}

		return x;
	}

	/**
	 * Same hemisphere mapping as the sun, but always across the full width, with no azimuth width
	 * and no NaN checks.
	 */
	private float getMoonXForAsimuth(double asimuth) {
		boolean isNorth = momentModel.location.getInfo().getEarthPosition().getLatitude() > 0;
		if (isNorth) {
			return (float)(myWidth * asimuth / 360);
		} else {
			return (float)(myWidth * ((180 + asimuth) % 360) / 360);
		}
	}

	/**
	 * Rebuilds only when the cache was cleared. The interpolator returns a copy that is then
	 * recolored in place, so stored key frame gradients are not changed.
	 */
	public ArrayList<GradientStop> getGradient() {
		if (myGradient != null) return myGradient;
		double elevation = momentModel.astro.sunMoonState.sunPosition.elevation;

		myGradient = mySunLevelToSkyGradientInterpolator.getCopy((float)elevation);
		ArrayList<GradientStop> mistGradient = myMistCover.getAlphaGradient();
		if (mistGradient != null) {

			for (GradientStop gradientStop : myGradient) {

				// The mist alpha gradient is sampled at each stop's own position, and that alpha
				// blends the mist color over the stop's color.
				GradientUtils.sampleGradient(mistGradient, gradientStop.position, myTempAlphaColor);
				int color = ColorUtils.blendWithAlpha(gradientStop.color, myTempAlphaColor.alpha, myTempAlphaColor.color);
				gradientStop.color = color;
			}

		}

		return myGradient;
	}

	/**
	 * Accepts a gradient position from 0 to 255 and throws outside that range. It finds the first
	 * stop whose position is at or above ratio; the first stop gives its color directly, and a
	 * later stop is lerped with the stop before it by how far ratio lies between their positions.
	 */
	public int findGradientColorForRatio(int ratio) {
		if (ratio < 0 || ratio > 255) throw new RuntimeException("ratio is out of range, ratio=" + ratio);
		int c = -1;
		GradientStop topPoint, bottomPoint;
		ArrayList<GradientStop> g = getGradient();
		GradientStop item;
		item = g.get(0);
		bottomPoint = item;
		topPoint = null;
		for (int i = 0, n = g.size(); i < n; i++) {
			item = g.get(i);
			if (ratio <= item.position) {
				bottomPoint = item;
				if (topPoint == null) c = bottomPoint.color;
				else {
					float blendRatio = (ratio - topPoint.position) / (bottomPoint.position - topPoint.position);
					c = ColorUtils.lerp(topPoint.color, bottomPoint.color, blendRatio);
				}
				break;
			}

			topPoint = item;
		}

		// Stays -1 when ratio lies above every stop's position.
		return c;
	}

	public void setLocation(float x, float y) {
		if (myX != x || myY != y) {
			myX = x;
			myY = y;
			requestDelta().location = true;
		}
	}

	/**
	 * A NaN or non-positive width is always rejected. A bad height is rejected only when profiling
	 * is enabled and is otherwise stored as given.
	 */
	public void setSize(float width, float height) {
		if (Float.isNaN(width) || width <= 0) {
			AppLog.logAnalyticsAssert("SkyModel.setSize(), unexpected width", "width=" + width);
			return;
		}

		if ((Float.isNaN(height) || height <= 0) && BuildFlags.profilingEnabled) {
			AppLog.logAnalyticsAssert("SkyModel.setSize(), unexpected height", "height=" + height);
			return;
		}

		if (myWidth != width || myHeight != height) {
			myWidth = width;
			myHeight = height;
			requestDelta().size = true;
			// The mist cover is invalidated because its state depends on the sky size.
			myMistCover.invalidate();
		}

	}

	/**
	 * Screen top is divided by scale to bring it into sky units. The usable height is the height
	 * minus that top, but at least two default sun diameters (120). For a height of 800, a top of
	 * 100, a range of 40 and an adapted elevation of 20, the sun sits 700 * 0.5 = 350 up, at y =
	 * 450; negative elevations fall below the height.
	 */
	private float sunElevationToY(double elevation) {
		float stageTop = stageModel.getScreenTopY() / getScale();
		float skyTop = stageTop;
		float min = DEFAULT_SUN_DIAMETER * 2;
		elevation = adaptPlanetElevationForScreen(elevation, mySunVerticalAngleRange);
		double skyElevation = Math.max(min, myHeight - skyTop) * (elevation / mySunVerticalAngleRange);
		return myHeight - (float)skyElevation;
	}

	/**
	 * Expects an elevation already adapted by getMoonScreenElevation, because no adaptation
	 * happens here; the top is lowered by half the default sun diameter.
	 */
	public float moonElevationToY(double elevation) {
		float stageTop = stageModel.getScreenTopY() / getScale();
		float skyTop = stageTop + DEFAULT_SUN_DIAMETER / 2;
		float min = DEFAULT_SUN_DIAMETER * 2;
		double skyElevation = Math.max(min, myHeight - skyTop) * (elevation / myMoonVerticalAngleRange);
		return myHeight - (float)skyElevation;
	}

	public float getMoonDiameter() {
		double elevation = getMoonScreenElevation();
		return (Float)MoonDiameterInterpolator.instance.get((float)elevation);
	}

	public int createMoonDarkColor() {
		return getSkyColorForY(moonElevationToY(getMoonScreenElevation()));
	}

	/**
	 * Maps y to a 0 to 255 gradient position: a y of 200 in a height of 800 gives 0.25, that is
	 * 63.75. Values above or below the sky are clamped to the ends, and a zero height or a failed
	 * sample returns 0xffffff.
	 */
	public int getSkyColorForY(float y) {
		int moonSkyColor;
		if (myHeight == 0) moonSkyColor = 0xffffff;
		else {
			float ratio = y / myHeight;
			if (ratio < 0) ratio = 0;
			else if (ratio > 1) ratio = 1;
			ratio = ratio * 255f;
			AlphaColor color = GradientUtils.sampleGradient(getGradient(), ratio, myTempAlphaColor);
			if (color == null) {
				AppLog.logSevere("alphaColor is null");
				moonSkyColor = 0xffffff;
			} else {
				moonSkyColor = color.color;
			}
		}
		return moonSkyColor;
	}

	/**
	 * Accepts 1 to 90 inclusive; anything else is logged and the old range stays.
	 */
	public void setSunVerticalAngleRange(float angle) {
		if (angle < 1 || angle > 90) {
			AppLog.logSevere("ClassicSkyPart, setSunVerticalAngleRange(), the angle is invalid, angle=" + angle);
			return;
		}

		mySunVerticalAngleRange = angle;
	}

	/**
	 * Clamped to 0 to 1: o = 0 gives about 0.037, and o = 1 gives about 0.9999.
	 */
	public static float getSunCoverAlpha(float o) {
		// y = 0.045529 e^(3.2894 x-0.2)
		return Math.min(1.0f, Math.max(0, 0.045529f * (float)Math.exp(3.2894 * o - 0.2)));
	}

	public static ArrayList<GradientStop> getOvercastGradient() {
		initStatic();

		return OVERCAST_GRADIENT;
	}

	public void setScale(float scale) {
		if (myScale == scale) return;
		myScale = scale;
		requestDelta().size = true;
	}

	public float getScale() {
		return myScale;
	}

	/**
	 * Not guarded by a lock; the two stops sit at positions 0 and 255.
	 */
	private static ArrayList<GradientStop> initStatic() {

		if (OVERCAST_GRADIENT == null) {
			ArrayList<GradientStop> gradient = new ArrayList<GradientStop>();
			gradient.add(new GradientStop(TOP_OVERCAST_COLOR, 0));
			gradient.add(new GradientStop(BOTTOM_OVERCAST_COLOR, 255));
			OVERCAST_GRADIENT = gradient;
		}

		return OVERCAST_GRADIENT;
	}

	public float getX() {
		return myX;
	}

	public float getY() {
		return myY;
	}

	public float getWidth() {
		return myWidth;
	}

	public float getHeight() {
		return myHeight;
	}

	public SkyMistCover getMistCover() {
		return myMistCover;
	}

	/**
	 * Called when the mist changes: drops the cached gradient and marks the mist in the pending
	 * delta.
	 */
	void invalidateMist() {
		myGradient = null;
		requestDelta().mist = true;
	}

	public void apply() {
		myValidateAction.runNow();
	}

	/**
	 * Each call posts the deferred validate again, so several changes before it runs are merged
	 * into one dispatched delta.
	 */
	public SkyModelDelta requestDelta() {
		if (myDelta == null) myDelta = new SkyModelDelta();
		myValidateAction.postCallback();

		return myDelta;
	}

	/**
	 * Requests no delta, so listeners are not told about the new value.
	 */
	public void setSunAzimuthWidth(float value) {
		if (mySunAzimuthWidth == value) return;

		mySunAzimuthWidth = value;
	}

	public void setSunVisible(boolean value) {
		if (myIsSunVisible == value) return;

		myIsSunVisible = value;
		requestDelta().all = true;
	}

	public boolean isSunVisible() {
		return myIsSunVisible;
	}

	/**
	 * Uses the raw sun elevation, so the sun counts as observed down to -2 degrees below the
	 * horizon when not fully overcast.
	 */
	public boolean isSunObserved() {
		return !isCoveredWithClouds() && getSunScreenElevation() >= SUN_INVISIBLE_ELEVATION;
	}

	public void setMoonVisible(boolean value) {
		if (myIsMoonVisible == value) return;

		myIsMoonVisible = value;

		requestDelta().all = true;
	}

	public boolean isCloudsVisible() {
		return myIsCloudsVisible;
	}

	public void setCloudsVisible(boolean value) {
		if (myIsCloudsVisible == value) return;

		myIsCloudsVisible = value;
		requestDelta().all = true;
	}

	public int getOvercastForeground() {
		return myOvercastForeground;
	}

	public void setOvercastForeground(int value) {
		if (myOvercastForeground == value) return;

		myOvercastForeground = value;

		requestDelta().all = true;
	}

	public int getOvercastBackground() {
		return myOvercastBackground;
	}

	public void setOvercastBackground(int value) {
		if (myOvercastBackground == value) return;

		myOvercastBackground = value;

		requestDelta().all = true;
	}

	public void setMinimalOvercastSheetLight(float value) {
		if (myMinimalOvercastSheetLight == value) return;

		myMinimalOvercastSheetLight = value;

		requestDelta().all = true;
	}

	public float getMinimalOvercastSheetLight() {
		return myMinimalOvercastSheetLight;
	}

	public boolean isMoonVisible() {
		return myIsMoonVisible;
	}


}
