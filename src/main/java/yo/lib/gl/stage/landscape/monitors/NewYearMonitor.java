/*
 * Tracks one boolean, whether garlands show, from the stage model: it needs fun on, a non-zero day
 * date, and a date between December 15 and January 15. The boolean is recomputed on changes to the
 * day or fun and dispatched only when it flips. dispose must be called to unhook the listener from
 * the model.
 */
package yo.lib.gl.stage.landscape.monitors;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.DataEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.time.TimeUtils;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Tells whether the New Year garlands are up: from December 15 to January 15 of the stage's
 * local date, while the stage has fun. onGarlandsVisibleChange fires when that flips.
 */
public class NewYearMonitor {
	/**
	 * Forces the New Year look on any date (for screenshots).
	 */
	public static boolean DEBUG = false;

	/**
	 * Dispatched with null data; listeners read toShowGarlands for the new value.
	 */
	public EventDispatcher<Event> onGarlandsVisibleChange = new EventDispatcher<Event>();

	private YoStageModel myModel;
	private boolean myShowGarlands = false;

	private Listener<Event> onStageModelChange = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta) ((DataEvent) e).data;
			// Other changes are ignored, since only day and fun feed the result.
			if (delta.all || delta.day || delta.fun) update();
		}
	};

	public NewYearMonitor(YoStageModel model) {
		myModel = model;
		model.onChange.add(onStageModelChange);
		// The initial value is set without a dispatch.
		myShowGarlands = computeShowGarlands();
	}

	public void dispose() {
		myModel.onChange.remove(onStageModelChange);
	}

	public boolean toShowGarlands() {
		return myShowGarlands;
	}

	/**
	 * Months are 0-based: 11 is December and 0 is January.
	 */
	public static boolean isNewYearSeason(long date) {
		int m = TimeUtils.getMonth(date);
		int d = TimeUtils.getDayOfMonth(date);
		// && binds before ||. December 15 gives true and December 14 false; January 15 gives true
		// and January 16 false.
		return m == 11 && d >= 15 || m == 0 && d <= 15;
	}

	private boolean computeShowGarlands() {
		if (DEBUG) return true;
		if (!myModel.haveFun()) return false;
		if (myModel.getDay() == null) return false;
		long date = myModel.getDay().getDate();
		// A zero date means the day is not known yet, so no garlands.
		if (TimeUtils.isZero(date)) return false;
		return isNewYearSeason(date);
	}

	private void update() {
		boolean value = computeShowGarlands();
		// Unchanged values send no event, so listeners only hear real flips.
		if (myShowGarlands == value) return;
		myShowGarlands = value;
		onGarlandsVisibleChange.dispatch(null);
	}
}
