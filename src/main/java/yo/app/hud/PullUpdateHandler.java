/*
 * Turns a downward vertical pan on the landscape into pull-to-refresh: pan-move events measure how
 * far the pointer has moved below the touch point, fade and rotate the pull indicator by that
 * distance in dp, and offset it by the same pixels. On release the indicator returns to its base
 * offset and, if the pull exceeded 60 dp, a weather reload is posted to the main thread. When the
 * indicator is tweened rather than set directly, a ticker listener keeps the progress in step with
 * its animated y until the tween ends. getView must create the indicator before any pan or
 * setOffsets call, since the position and progress paths dereference it.
 */
package yo.app.hud;

import android.os.Bundle;
import android.util.DisplayMetrics;

import rs.lib.AppLog;
import rs.lib.ActionConstants;
import rs.lib.Engine;
import rs.lib.tween.Tween;
import rs.lib.tween.TweenEvent;
import rs.lib.tween.TweenListener;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.Point2;
import rs.lib.gl.control.Control;
import rs.lib.texture.PointerEvent;

import app.view.TouchController;

/**
 * Handles infamous "pull to update" event
 */
public class PullUpdateHandler  {
	private LandscapeHud host;
	private Tween yAnimator;
	private Listener swipeStartListener;
	private Listener swipeEndListener;
	private Listener swipeDragListener;
	/**
	 * Ends the per-frame progress updates that applyPosition adds to the ticker whenever it starts
	 * the y tween.
	 */
	private TweenListener animationEndListener = new TweenListener() {
		
		@Override
		public void onEnd(TweenEvent event) {
			host.getApp().getThreadController().getTicker().remove(swipeMoveListener);
		}
	};

	private Listener swipeMoveListener = new Listener() {
		@Override
		public void onEvent(Object e) {
			handle((Event)e);
		}

		// Runs every frame while the tween moves: the view's y below dragOffset, clamped at 0 and
		// divided by density, is the matching pull in dp, so alpha and rotation ease back as the
		// indicator returns.
		public void handle(Event event) {
			float dy = pullView.getY() - dragOffset;
			dy = Math.max(0, dy);
			float d = dy;
			d/= host.getApp().getContext().getResources().getDisplayMetrics().density; // to dp
			applyPullProgress(d);
		}
	};

	public PullUpdateHandler(LandscapeHud hud) {
		host = hud;
		swipeStartListener = (e) -> AppLog.log("onVerticalSwipeStart()");
		TouchController c = getHudControls();
		c.panYStartSignal.add(swipeStartListener);
		swipeEndListener = new Listener() {
			@Override
			public void onEvent(Object e) {
				handle((Event) e);
			}

			// Clearing extraOffset sends the indicator back to dragOffset. dragDistance starts as
			// NaN and NaN > 60 is false, so a release with no drag never requests an update.
			public void handle(Event event) {
				AppLog.log("onVerticalSwipeEnd()");
				extraOffset = 0;
				applyPosition();
				if (dragDistance > 60) {
					requestUpdate();
				}
			}
		};
		c.panYEndSignal.add(swipeEndListener);
		swipeDragListener = new Listener() {
			
			@Override
			public void onEvent(Object event) {
				handle((Event)event);
			}

			// Upward pans clamp to 0. Example: a 150 px pull at density 2 gives dragDistance 75
			// dp, past the 60 dp threshold, so releasing then requests an update.
			public void handle(Event event) {
				PointerEvent e = (PointerEvent)event;
				Point2 p = getHudControls().getTouchPoint();
				float dy = e.getY() - p.getY();
				dy = Math.max(0, dy);
				DisplayMetrics dm = host.getApp().getContext().getResources().getDisplayMetrics();
				dragDistance = dy / dm.density;
				applyPullProgress(dragDistance);
				extraOffset = dy;
				applyPosition();
			}
		};
		c.panYMoveSignal.add(swipeDragListener);
	}
		
	public void unbind() {
		TouchController c = getHudControls();
		c.panYStartSignal.remove(swipeStartListener);
		c.panYMoveSignal.remove(swipeDragListener);
		c.panYEndSignal.remove(swipeEndListener);
	}

	/**
	 * Deferred to the main thread and skipped if the app is disposing; logs an analytics event
	 * before reloading the weather.
	 */
	private void requestUpdate() {
		Engine.getInstance().mainThreadController.callSoon(() -> {
			if (!host.getApp().isDisposing()) {
				Bundle args = new Bundle();
				args.putString("name", "pull_update_weather" );
				Engine.getInstance().firebaseAnalytics.logEvent(ActionConstants.actionKey, args);
				host.getApp().reloadWeather();
			}
			return null;
		});
	}
	
	private ImagePairWidget pullView;

	private float targetY = Float.NaN;
	private float currentY = Float.NaN;
	private float startY = Float.NaN;
	
	// incremental pixels appended to the start
	private float dragOffset = Float.NaN;
	
	// current drag offset in pixels
	private float extraOffset = 0;
	
	// pull distance in dp
	private float dragDistance = Float.NaN;

	/**
	 * Repositions only when one of the two values changes.
	 */
	public void setOffsets(float startY, float dragOffset) {
		if (startY != this.startY || this.dragOffset != dragOffset) {
			this.startY = startY;
			this.dragOffset = dragOffset;
			applyPosition();
		}
	}
		
	/**
	 * startY is applied as the view's x and dragOffset plus extraOffset as its y. While the touch
	 * controller reports movement, or the view is fully transparent, the position is set directly
	 * so the indicator follows the pointer; otherwise y is tweened over 400 and the ticker
	 * listener is added to track it. The NaN initial fields make the first call always pass the
	 * change check.
	 */
	private void applyPosition() {
		float x = startY;
		float y = dragOffset + extraOffset;
		
		if (currentY != x || targetY != y) {
			currentY = x;
			targetY = y;
			if (getHudControls().isMoved() || pullView.getAlpha() == 0) {
				pullView.setX(currentY);
				pullView.setY(targetY);
			}
			else {
				if (yAnimator == null) {
					yAnimator = Tween.create(pullView, "y", new float[0]);
					yAnimator.setDuration(400);
					yAnimator.addListener(animationEndListener);
				}
				yAnimator.setValues(new float[]{y});
				if (yAnimator.isRunning()) {
					yAnimator.cancel();
				}
				yAnimator.start();
				host.getApp().getThreadController().getTicker().add(swipeMoveListener);
			}
		}
	}
	
	/**
	 * Update the pull progress from 0 to 60dp
	 * @param distance pull distance in dp
	 */
	protected void applyPullProgress(float distance) {
		// Icon alpha jumps to 1 past 60 dp, otherwise follows the 0 to 0.7 mapping, and is then
		// scaled by the stage's "alpha" value. Rotation is distance times pi over 60 radians: 30
		// dp gives pi/2, 60 dp half a turn.
		float a = rs.lib.util.FloatFormatter.mapRange(distance, 5, 60, 0, 1);
		pullView.setAlpha(a);
		a = rs.lib.util.FloatFormatter.mapRange(distance, 5, 60, 0,.7f);
		if (distance > 60) {
			a = 1;
		}
		float a2 = (pullView.getStage().getViewController().getFloatValue("alpha"));
		pullView.icon.setAlpha(a * a2);
		float r = (float)(distance*Math.PI/60);
		pullView.setRotation(r);
	}
	
	/**
	 * Creates and initialises the indicator once; later calls return the same instance.
	 */
	public Control getView() {
		if (pullView == null) {
			pullView = new ImagePairWidget();
			pullView.init();
		}
		return pullView;
	}
	
	private TouchController getHudControls() {
		return host.getApp().getView().currentView.getLandscapeHelper();
	}
}
