/*
 * Controls the LIVE button, whose press invalidates the main view and resets the view controller
 * to day. The button is shown when the moment is not live, the view controller is not disabled and
 * the host layout state is not 2. It slides between shownX and hiddenX with a 500 ms tween.
 * createButton must run before visibility changes take effect; until then updateVisibility only
 * invalidates the host. Listeners on the moment and on locale changes are added in the constructor
 * and removed in detach.
 */
package yo.app.hud;

import rs.lib.DisplayConfig;
import rs.lib.tween.Tween;
import rs.lib.tween.TweenEvent;
import rs.lib.tween.TweenListener;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.locale.LocaleManager;

public class LiveButtonController {
	private LandscapeHud host;

	private Listener momentListener = (Listener<Event>) (Event ev) -> {
		updateVisibility();
	};
		
	/**
	 * The label update is posted through the host's thread controller instead of running inside
	 * the locale listener call.
	 */
	private Listener threadListener = new Listener() {
		@Override
		public void onEvent(Object e) {
			onThread((Event)e);
		}
		
		public void onThread(Event e) {
			host.getThreadController().callSoon(() -> {
				updateText();
				return null;
			});
		}
	};
	
	private Listener reloadListener = new Listener() {
		@Override
		public void onEvent(Object e) {
			onReload((Event)e);
		}
		
		public void onReload(Event e) {
			host.getApp().getView().mainView.invalidate();
			host.getApp().getViewController().resetToDay();
			
			// On special devices, a focused LIVE button hands focus to the forecast panel.
			if (DisplayConfig.isSpecialDevice) {
				if (button.isFocused()) {
					host.getForecastController().getPanel().setFocused(true);
				}
			}
		}
	};
	
	private Tween positionTween;
	private boolean buttonVisible;
	private int shownX = 0;
	private int hiddenX = 0;
	private boolean immediate;
	/**
	 * NaN until the first animateTo, so the first call never matches the equality check, since NaN
	 * == x is false.
	 */
	private float currentX = Float.NaN;
	private SkinnedButton button;
	private boolean interactive = true;

	public LiveButtonController(LandscapeHud host) {
		this.host = host;
		host.getApp().getModel().getMoment().moment.onChange.add(momentListener);
		LocaleManager.listeners.add(threadListener);
	}
	
	public void detach() {
		if (button != null) {
			button.pressEvent.remove(reloadListener);
		}
		host.getApp().getModel().getMoment().moment.onChange.remove(momentListener);
		LocaleManager.listeners.remove(threadListener);
	}

	/**
	 * The first call only jumps the button to x and builds the tween with its listeners; later
	 * calls retarget the tween and start it again. The tween shows the button while it moves and,
	 * at the end, sets visibility to buttonVisible, so a hide slides out before the button
	 * vanishes. A call with the current x returns early.
	 */
	private void animateTo(float x) {
		if (currentX == x) return;
		
		currentX = x;
		Tween t = positionTween;
		if (t == null) {
			t = Tween.create(button, "x");
			t.setDuration(500);
			positionTween = t;
			button.setX(x);
			positionTween.addListener(new TweenListener() {
				@Override
				public void onStart(TweenEvent t) {
					button.setVisible(true);
				}
				
				@Override
				public void onEnd(TweenEvent t) {
					button.setVisible(buttonVisible);
				}
				
				@Override
				public void onRepeat(TweenEvent t) {
					// ignore
				}
				
				@Override
				public void onCancel(TweenEvent t) {
					// ignore
				}
				
			});
		}
		else {
			// A running tween is stopped first, so start begins a fresh run toward the new x.
			positionTween.setTo(x);
			if (t.isRunning()) {
				t.stop();
			}
			t.start();
		}
	}

	/** The LIVE button; null until createButton has run. */
	public SkinnedButton getLiveButton() {
		return button;
	}

	public SkinnedButton createButton() {
		float scale = host.getStage().getViewController().getScale();
		
		SkinnedButton result = new SkinnedButton();
		button = result;
		// Starts hidden; updateVisibility or the tween reveals it.
		button.setVisible(false);
		result.name = "yo-live-button";
		result.holdEvents = true;
		result.init();
		
		result.pressEvent.add(reloadListener);
		result.setInteractive(interactive);
		result.getTextField().setText(LocaleManager.translate("LIVE"));
		
		return result;
		
	}

	public void applyVisibilityImmediately() {
		immediate = true;
		updateVisibility();
	}

	public void updateVisibility() {
		if (button == null) {
			host.invalidate();
			return;
		}
		
		boolean isNow = host.getApp().getModel().getMoment().moment.isLive();
		boolean default_ = !isNow && !host.getApp().getViewController().isDisabled() && host.getLayoutState() != 2;

		boolean value = default_;
		// Work happens only on a change. For example, when the moment turns from live to not live,
		// value becomes true, the host is invalidated and the button slides to shownX.
		if (this.buttonVisible != value) {
			this.buttonVisible = value;
			host.invalidate();

			// immediate is a one-shot flag set by applyVisibilityImmediately. It skips the tween
			// and the focus changes, then resets itself.
			if (immediate) {
				button.setVisible(value);
				immediate = false;
			}
			else if (value) {
				button.setFocusable(true);
				// The show slide runs only once the button has a parent; otherwise only
				// focusability and buttonVisible change.
				if (button.parent!=null) {
					animateTo(shownX);
				}
			}
			else {
				button.setFocusable(false);
				animateTo(hiddenX);
			}
		}
	}

	public SkinnedButton getButton() {
		return button;
	}

	private void updateText() {
		getButton().getTextField().setText(LocaleManager.translate("LIVE"));
		getButton().invalidate();
	}

	/**
	 * A new shown position animates only while the button is shown, and setHiddenX does the same
	 * only while it is hidden.
	 */
	public void setShownX(int value) {
		if (this.shownX == value) return;
		this.shownX = value;
		if (this.buttonVisible) {
			animateTo(value);	
		}
	}

	public void setHiddenX(int value) {
		if (hiddenX == value) return;
		hiddenX = value;
		if (!this.buttonVisible) {
			animateTo(value);
		}
	}
}
