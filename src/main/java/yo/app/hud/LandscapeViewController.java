/*
 * Drives a "Restore view" button that slides in while the landscape is being transformed, for a
 * timed period after the transform stops, or while the button is held down, and slides out
 * otherwise. Transform, timer, button-state and stage landscape-change events all lead into
 * updateVisibility, which recomputes one boolean and, only when it changes, moves the button
 * between shownX and hiddenX through slideTo. Pressing the button animates the landscape back to
 * its default transform and clears the saved transform for the current orientation. Locale changes
 * retranslate the label, and dispose detaches the signal listeners and drops the timer.
 */
package yo.app.hud;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.tween.Tween;
import rs.lib.tween.TweenEvent;
import rs.lib.tween.TweenListener;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.TextureSprite2;

import yo.lib.gl.GlResources;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.gl.stage.landscape.LandscapeView;

public class LandscapeViewController {
	private SkinnedButton indicator;
	private Tween slideAnimator;
	private boolean visible;
	private LandscapeHud host;
	private boolean forceShow;

	/**
	 * Restarts the countdown each time a transform ends while the button is shown; because a
	 * running timer is one of the show conditions in updateVisibility, the button lingers until
	 * the timer finishes, and its tick then calls updateVisibility to hide it. The timer is
	 * created on first need and reused afterwards.
	 */
	private final Listener landscapeChangeListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			handle((Event) event);
		}

		public void handle(Event event) {
			boolean b = host.getLandscapeHelper().isLandscapeTransforming();
			if (!b && visible) {
				if (refreshTimer == null) {
					refreshTimer = new RsTimer(10000, 1);
					refreshTimer.getTickSignal().add(timerListener);
				}

				// Stopped before restart so an earlier countdown begins from zero again.
				refreshTimer.stop();
				refreshTimer.start();
			}
			AppLog.log("onLandscapeTransformingChange, b=" + b);
			updateVisibility();
		}
	};

	/**
	 * Runs when the timer ticks, so visibility is recomputed once the running-timer condition
	 * drops.
	 */
	private Listener timerListener = (Listener<Event>) event -> updateVisibility();

	public LandscapeViewController(LandscapeHud host) {
		this.host = host;
		LocaleManager.listeners.add(threadListener);
		host.getLandscapeHelper().landscapeTransformSignal.add(landscapeChangeListener);
		
		indicator = new SkinnedButton();
		indicator.holdEvents = true;
		indicator.init();
		
		TextureSprite2 t = GlResources.getInstance().uiAtlas.getFrame("undo");
		indicator.setAlignment(SkinnedButton.ALIGN_LEFT);
		indicator.setPendingLabel(t);
		indicator.pressEvent.add(actionListener);
		indicator.stateEvent.add(conflictListener);
		indicator.ensureTextField().setText(LocaleManager.translate("Restore view"));

		updateVisibility();
	}

	/**
	 * Reacts to locale changes; the relabel is posted through the host's thread controller rather
	 * than done inside the event callback.
	 */
	private Listener threadListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			handle((Event) event);
		}

		public void handle(Event event) {
			host.getThreadController().callSoon(() -> {
				restoreView();
				return null;
			});
		}
	};

	/**
	 * Removes the listeners added by the constructor and by updateVisibility; refreshListener is
	 * removed only if currently registered, since updateVisibility attaches it only while the
	 * button is shown. The timer is stopped and nulled so later visibility checks no longer count
	 * it as running.
	 */
	public void dispose() {
		if (indicator != null) {
			indicator.pressEvent.remove(actionListener);
			indicator.stateEvent.remove(conflictListener);
		}
		LocaleManager.listeners.remove(threadListener);
		host.getLandscapeHelper().landscapeTransformSignal.remove(landscapeChangeListener);
		YoStage stage = host.getApp().getView().currentView.stage;
		if (stage.onLandscapeChange.has(refreshListener)) {
			stage.onLandscapeChange.remove(refreshListener);
		}

		if (refreshTimer != null) {
			refreshTimer.getTickSignal().remove(timerListener);
			if (refreshTimer.isRunning()) {
				refreshTimer.stop();
			}
			refreshTimer = null;
		}
	}

	/**
	 * The flag makes the next visibility change snap through setVisible instead of sliding; it is
	 * cleared only when visibility actually changes, so a call that changes nothing leaves it set
	 * for the next change.
	 */
	public void forceUpdate() {
		forceShow = true;
		updateVisibility();
	}
	
	
	/**
	 * currentX starts as NaN, so the first call always passes the guard. That first call only
	 * builds the 500-duration tween and places the button at x directly; later calls retarget the
	 * tween, cancel any run in progress and start it again. onStart shows the button so a
	 * slide-out stays visible, and onEnd applies the final visible flag, hiding it after sliding
	 * out.
	 */
	private void slideTo(float x) {
		if (currentX == x) return;
		currentX = x;
		if (slideAnimator == null) {
			slideAnimator = Tween.create(indicator, "x", new float[0]);
			slideAnimator.setDuration(500);
			indicator.setX(x);
			slideAnimator.addListener(new TweenListener() {

				@Override
				public void onStart(TweenEvent event) {
					indicator.setVisible(true);
				}

				@Override
				public void onEnd(TweenEvent event) {
					indicator.setVisible(visible);
				}

				@Override
				public void onRepeat(TweenEvent event) {
				}

				@Override
				public void onCancel(TweenEvent event) {
				}
			});
		}
		else {
			slideAnimator.setValues(new float[]{x});
			if (slideAnimator.isRunning()) {
				slideAnimator.cancel();
			}
			slideAnimator.start();
		}

	}
	
	private int shownX = 0;
	private int hiddenX = 0;
	private float currentX = Float.NaN;

	/**
	 * Moves the button right away only while it is shown; otherwise the new position is used on
	 * the next show.
	 */
	public void setShownX(int x) {
		if (shownX != x) {
			shownX = x;
			if (visible) {
				slideTo(x);
			}
		}
	}
	
	/**
	 * Counterpart of setShownX: slides only while the button is hidden.
	 */
	public void setHiddenX(int x) {
		if (hiddenX != x) {
			hiddenX = x;
			if (!visible) {
				slideTo(x);
			}
		}
	}
	
	/**
	 * When the press is released (STATE_UP) the held-down show condition has ended, so visibility
	 * is recomputed.
	 */
	private Listener conflictListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			handle((Event) event);
		}

		public void handle(Event event) {
			if (indicator.getState() == SkinnedButton.STATE_UP) {
				updateVisibility();
			}
		}
	};

	private Listener actionListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			handle((Event) event);
		}

		// Acts only when the view has a default transform: it animates to it, clears the stored
		// transform for the current orientation (1 for portrait, 2 otherwise), and posts
		// invalidateAll and apply to the main thread. Stopping the timer removes the linger
		// condition, so updateVisibility can hide the button unless a transform is still under
		// way.
		public void handle(Event event) {
			AppLog.log("action");
			Landscape landscape = host.getApp().getView().currentView.stage.getLandscape();
			LandscapeView landscapeView = landscape.getView();
			LandscapeTransform t = landscapeView.getDefaultTransform();
			if (landscapeView.getDefaultTransform() != null) {
				landscapeView.animateTransform(t, 0.001f);
				int orientation = landscape.getStage().isPortrait() ? 1 : 2;
				LandscapeInfo info = landscape.info;
				info.getOrientationInfo(orientation).transform = null;
				Engine.getInstance().mainThreadController.callSoon(() -> {
					info.invalidateAll();
					info.apply();
					return null;
				});
				if (refreshTimer != null) {
					refreshTimer.stop();
				}
				updateVisibility();
			}
		}
	};
	
	/**
	 * Stops the refresh timer and updates the visibility when the landscape changes.
	 */
	private Listener refreshListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			handle((Event) event);
		}

		// Attached to stage.onLandscapeChange only while the button is shown, so a landscape
		// change cuts the linger period short.
		public void handle(Event event) {
			if (refreshTimer != null) {
				refreshTimer.stop();
				updateVisibility();
			}
		}
	};
	
	public boolean isVisible() {
		return visible;
	}
	
	public SkinnedButton getView() {
		return indicator;
	}
	
	/**
	 * Runs after a locale change: retranslates the label and invalidates the button so it lays out
	 * the new text.
	 */
	private void restoreView() {
		getView().getTextField().setText(LocaleManager.translate("Restore view"));
		getView().invalidate();
	}

	/**
	 * Shows when a transform is in progress, the timer is running or the button is held down; any
	 * layout state other than 0 forces hidden. Work happens only when the result differs from
	 * visible: the host is invalidated, refreshListener is attached or detached with it, and the
	 * button snaps or slides. Example: timer running, layout state 0 gives show true; switching
	 * layout to 2 gives false and the button slides to hiddenX.
	 */
	private void updateVisibility() {
		if (indicator == null) return;
		// build a cause
		boolean show = false;
		if (host.getLandscapeHelper().isLandscapeTransforming() || (refreshTimer != null && refreshTimer.isRunning())
				|| indicator.getState() == SkinnedButton.STATE_DOWN) {
			show = true;
		}

		if (host.getLayoutState() != 0) {
			show = false;
		}

		if (visible != show) {
			visible = show;

			host.invalidate();

			YoStage stage = host.getApp().getView().currentView.stage;
			if (show) {
				stage.onLandscapeChange.add(refreshListener);
			} else {
				stage.onLandscapeChange.remove(refreshListener);
			}
			if (forceShow) {
				forceShow = false;
				indicator.setVisible(show);
			} else if (show) {
				// A slide-in needs the button to have a parent; without one, visible turns true
				// but the button is not moved.
				if (indicator.parent != null) {
					slideTo(shownX);
				}
			} else {
				slideTo(hiddenX);
			}
		}
	}
	
	/**
	 * Null until the first transform finishes while the button is shown.
	 */
	private RsTimer refreshTimer;

}
