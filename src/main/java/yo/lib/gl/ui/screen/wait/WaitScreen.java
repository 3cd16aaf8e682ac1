/*
 * Full-stage overlay that holds one page at a time, tracks a task and fades its own alpha in and
 * out. While content is visible, the background rectangle and the current page follow the stage
 * size; the page is added and attached only while the screen is visible and has a parent.
 * Completion is recomputed when the task finishes, when the task is replaced and when the page's
 * completion changes, and onCompleteChange fires only on an actual change. Fades run on a timer:
 * fadeIn or fadeOut stores the caller's callback and an internal handler, fadeTo starts the ticks,
 * and completeFade or cancelFade calls that handler, which then calls the caller's callback.
 */
package yo.lib.gl.ui.screen.wait;

import rs.lib.core.display.font.FontStyle;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.Task2;
import rs.lib.timer.RsTimer;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.display.Box;
import rs.lib.texture.ColorRect;

import yo.lib.model.location.LocationManager;

public class WaitScreen extends Box {
	
	private static final int BACKGROUND = 0x142637;
	public static boolean DEBUG_TRANSPARENT = false;
	public FontStyle smallFontStyle;
	public FontStyle mediumFontStyle;
	public FontStyle temperatureFontStyle;
	private Task2 myTask;
	/**
	 * Completion indicator.
	 */
	private boolean myIsComplete;
	private ColorRect myBackground;
	public EventDispatcher onCompleteChange;
	public EventDispatcher onVisibleChange;
	public EventDispatcher onTransparentChange;
	/**
	 * Current page.
	 */
	private WaitScreenPage myPage;
	private RsTimer myTimer;
	/**
	 * Each tick interpolates alpha linearly over fadeIntervalSec; with 0.4 seconds, 200 ms into a
	 * fade from 0 to 1 gives f = 0.5 and alpha 0.5.
	 */
	private Listener tick = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			long t = System.currentTimeMillis();
			// If the clock moved backwards, the fade restarts from now so elapsed time never goes
			// negative.
			if (t < myStartMs) myStartMs = t;
			float f = (t - myStartMs)/(fadeIntervalSec * 1000);
			boolean isFinish = false;
			// Once the interval has passed, alpha is pinned to the target and the fade completes
			// on this tick.
			if (f > 1) {
				isFinish = true;
				f = 1;
			}
			
			float a = myStartAlpha + f * (myFinishAlpha - myStartAlpha);
			setAlpha(a);
			if (isFinish) completeFade();
		}
	};

	private Listener onStageResize = (event) -> {
		if (!isVisible()) return;
		setSize(getStage().getWidth(), getStage().getHeight());
		apply();
	};

	private Listener onPageCompleteChange = (event) -> {
		validateComplete();
	};

	private FinishCallback onFadeIn = new FinishCallback() {

		@Override
		public void onFinish(boolean success) {
			// The callback is cleared before it is called, so a callback that starts another fade
			// keeps its newly stored callback.
			FinishCallback callback = myFadeFinishCallback;
			myFadeFinishCallback = null;
			if (callback != null) {
				callback.onFinish(success);
			}
		}
	};

	private FinishCallback onFadeOut = new FinishCallback() {

		@Override
		public void onFinish(boolean success) {
			FinishCallback callback = myFadeFinishCallback;
			myFadeFinishCallback = null;
			// A fade-out hides the screen before notifying the caller.
			setVisible(false);
			if (callback != null) {
				callback.onFinish(success);
			}
		}
	};
	
	public float fadeIntervalSec = 0.4f;
	private boolean myIsTransparent = false;
	private boolean myIsFadePending = false;
	private long myStartMs = 0;
	private float myStartAlpha = 0;
	private float myFinishAlpha = 0;
	private LocationManager myLocationManager;
	private ProgressWaitPage myProgressPage;
	
	public WaitScreen() {
		name = "WaitScreen";
		
		myBackground = new ColorRect();
		myBackground.setColor(BACKGROUND);
		myBackground.name = "background";
		addChild(myBackground);
		
		onCompleteChange = new EventDispatcher();
		onVisibleChange = new EventDispatcher();
		onTransparentChange = new EventDispatcher();
		myPage = null;
		onCompleteChange = new EventDispatcher();
		
		myTimer = new RsTimer(1);
		
	}
	
	@Override
	protected void doDispose () {
		
		// Only a page that is not currently a child is disposed here.
		if (myPage != null && myPage.parent == null) {
			if (!myPage.isDisposed())
				myPage.dispose();
			myPage = null;
		}
		myProgressPage = null;
		myTimer.stop();
		myTimer = null;
		super.doDispose();
	}
	
	@Override
	public void doStageAdded () {
		super.doStageAdded();
		if (isContentVisible()) {
			setSize(getStage().getWidth(), getStage().getHeight());
		}
	}
	
	@Override
	public void doStageRemoved () {
		super.doStageRemoved();
	}

	@Override
	protected void doContentVisible(boolean isContentVisible) {
		if (getStage() != null) {
			if (isContentVisible) {
				getStage().getOnResize().add(onStageResize);
				
				setSize(getStage().getWidth(), getStage().getHeight());
				invalidate();
				apply();
			}
			else {
				getStage().getOnResize().remove(onStageResize);
			}
		}
		
		updatePageAttach();
		onVisibleChange.dispatch(null);
	}
	
	@Override
	public void setAlpha (float value) {
		
		if (DEBUG_TRANSPARENT) {
			value *= 0.8f;
		}
		
		// Any alpha other than exactly 1 counts as transparent, and listeners are told only when
		// that changes; with DEBUG_TRANSPARENT on, even full alpha becomes 0.8 and so counts as
		// transparent.
		boolean transparent = value != 1;
		if (myIsTransparent != transparent) {
			myIsTransparent = transparent;
			onTransparentChange.dispatch(null);
		}
		super.setAlpha(value);
	}
	
	private void updatePageAttach () {
		if (isDisposed()) return;
		// The page belongs on screen only while the screen is visible and has a parent; when that
		// becomes true the page is added, sized and attached, and when it becomes false the page
		// is detached and removed.
		boolean attached = isVisible() && parent != null;
		if (myPage != null && myPage.isAttached() != attached) {
			if (!attached) {
				myPage.detach();
				removeChild(myPage);
			}
			else {
				addChild(myPage);
				myPage.setSize(getWidth(), getHeight());
				myPage.attach();
				invalidate();
			}
		}
	}
	
	@Override
	protected void doLayout() {
		if (myPage != null) {
			myPage.setSize(getWidth(), getHeight());
		}
		myBackground.setSize(getWidth(), getHeight());
	}

	public void setPage (WaitScreenPage page) {
		if (myPage == page) return;
		
		// The previous page stops reporting completion and is taken off screen before the new page
		// is subscribed and possibly attached.
		if (myPage != null) {
			myPage.onCompleteChange.remove(onPageCompleteChange);
			if (myPage.isAttached()) {
				myPage.detach();
				removeChild(myPage);
			}
		}
		page.onCompleteChange.add(onPageCompleteChange);
		
		myPage = page;
		updatePageAttach();
	}
	
	public WaitScreenPage getPage() {
		return myPage;
	}
	
	private FinishCallback myFadeFinishCallback;
	private FinishCallback myFadeFinishHandler;
	
	public void fadeIn (FinishCallback callback) {
		// A pending fade is cancelled first, so the previous caller's callback receives false
		// before the new callback is stored.
		if (myIsFadePending) cancelFade();
		myFadeFinishCallback = callback;
		myFadeFinishHandler = onFadeIn;
		setVisible(true);
		fadeTo(1);

	}
	
	public void fadeOut (FinishCallback callback) {
		if (myIsFadePending) cancelFade();
		myFadeFinishCallback = callback;
		myFadeFinishHandler = onFadeOut;
		// While the stage is paused, alpha jumps straight to 0 and the fade-out finishes at once,
		// which hides the screen and calls the callback with true.
		if (getStage().isPaused()) {
			setAlpha(0);
			onFadeFinish(true);
		}
		else {
			fadeTo(0);
		}
	}
	
	private void onFadeFinish (boolean isSuccess) {
		// The handler is the internal onFadeIn or onFadeOut; it is cleared before it is called.
		FinishCallback callback = myFadeFinishHandler;
		myFadeFinishHandler = null;
		if (callback != null) {
			callback.onFinish(isSuccess);
		}
		
	}
	
	public void instantFadeIn () {
		setVisible(true);
		setAlpha(1);
	}
	
	public void instantFadeOut () {
		setVisible(false);
		setAlpha(0);
	}
	
	private void fadeTo (float alpha) {
		if (myIsFadePending)
			cancelFade();
		
		// When alpha already equals the target, the fade finishes successfully without starting
		// the timer.
		if (getAlpha() == alpha) {
			onFadeFinish(true);
			return;
		}
		
		myStartMs = System.currentTimeMillis();
		myStartAlpha = getAlpha();
		myFinishAlpha = alpha;
		myIsFadePending = true;
		myTimer.getTickSignal().add(tick);
		// Stopping before starting restarts the timer even if it was already running.
		myTimer.stop();
		myTimer.start();
	}
	
	private void completeFade () {
		myIsFadePending = false;
		myTimer.stop();
		myTimer.getTickSignal().remove(tick);
		onFadeFinish(true);
	}
	
	private void cancelFade () {
		if (myIsFadePending) {
			myTimer.stop();
			myTimer.getTickSignal().remove(tick);
			// A cancelled fade reports false through the same handler path as a finished one.
			onFadeFinish(false);
		}
		myIsFadePending = false;
	}
	
	private Listener onTaskFinish = (event) -> {
		validateComplete();
	};

	public void setTask (Task2 task) {
		if (myTask == task) return;
		
		if (myTask != null) {
			myTask.getOnFinishSignal().remove(onTaskFinish);
		}
		
		Task2 oldTask = myTask;
		myTask = task;
		
		// The page is told about the swap, the finish listener moves to the new task, and
		// completion is then recomputed.
		if (myPage != null)
			myPage.onTaskChange(task, oldTask);
		
		if (task != null) {
			task.getOnFinishSignal().add(onTaskFinish);
		}
		
		validateComplete();
	}
	
	private void validateComplete () {
		// Without a task the screen is not complete; complete only when both the task and the page are complete.
		boolean isComplete = myTask != null && myTask.isFinished();
		// For example, a finished task with an incomplete page gives false, while with no page the
		// task alone decides.
		if (myPage != null && !(isComplete && myPage.isComplete())) {
			isComplete = false;
		}
		
		if (myIsComplete != isComplete) {
			myIsComplete = isComplete;
			onCompleteChange.dispatch(null);
		}
	}
	
	public boolean isTransparent() {
		return myIsTransparent;
	}
	
	public Task2 getTask() {
		return myTask;
	}
	
	public interface FinishCallback {
		void onFinish(boolean success);
	}
	
	public ProgressWaitPage getProgressPage() {
		return myProgressPage;
	}

	public void setLocationManager(LocationManager lm) {
		myLocationManager = lm;
	}
	
	public ProgressWaitPage requestProgressPage () {
		if (myProgressPage == null) {
			// Created on first request, using whatever manager setLocationManager stored before
			// that call.
			myProgressPage = new ProgressWaitPage(this, myLocationManager);
		}
		return myProgressPage;
	}
	
}
