/*
 * Alarm prompt with Snooze and Dismiss buttons in a horizontal row, with its view built lazily on
 * the first show(). show() starts both button animators, fades the view in, and turns on the
 * host's interactive scrim. hide() reverses each of those steps and dispatches onStateChanged with
 * a null event. result records how the prompt closed: 1 after Snooze, 2 after Dismiss, and -1
 * after dismiss() or before any choice.
 */
package yo.app.hud;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.display.Stage;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.LayoutControl;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.control.WrapperControl;
import rs.lib.gl.scroll.layout.HorizontalLayout;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.TextureSprite2;

import yo.lib.gl.GlResources;

public class SnoozePrompt {
	private PulseAnimator snoozeAnimator;
	private RotatingIcon dismissAnimator;
	private Control view;
	private Listener snoozeListener = new Listener<Event>() {

		@Override
		public void onEvent(Event event) {
			this.handleSnooze(event);
		}

		public void handleSnooze(Event event) {
			AppLog.log("Snooze");
			// result is set before hide() so that onStateChanged listeners can read the choice.
			SnoozePrompt.this.result = 1;
			SnoozePrompt.this.hide();
		}
	};
	private Listener dismissListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			this.handleDismiss(event);
		}

		public void handleDismiss(Event event) {
			AppLog.log("Dismiss");
			SnoozePrompt.this.result = 2;
			SnoozePrompt.this.hide();
		}
	};
	public EventDispatcher onStateChanged = new EventDispatcher();
	private boolean shown = false;
	public int result = -1;
	private LandscapeHud host;

	public SnoozePrompt(LandscapeHud host) {
		this.host = host;
	}

	public Control createView() {
		Stage stage = this.host.getStage();
		float scaleFactor = stage.getViewController().getScale();
		HorizontalLayout layout = new HorizontalLayout();
		layout.setJustify(2);
		// The start offset is 64 scaled units on tablets and 16 otherwise, e.g. 128 or 32 at scale
		// 2.
		layout.setStartOffset(DisplayConfig.isTablet ? scaleFactor * 64 : scaleFactor * 16);
		LayoutControl contentView = new LayoutControl(layout);
		view = contentView;
		// Starts fully transparent; show() fades it in through setTargetAlpha.
		view.setAlpha(0);
		float gap = scaleFactor * 8;
		SpriteAtlas atlas = GlResources.getInstance().uiAtlas;
		SkinnedButton button = this.createButton();
		button.init();
		button.setLabelSpacing(gap);
		button.setAlignment(SkinnedButton.ALIGN_LEFT);
		TextureSprite2 label = new TextureSprite2(atlas.getRegion("ic_snooze"));
		button.setPendingLabel(label);
		button.ensureTextField().setText(LocaleManager.translate("Snooze"));
		// The animator is driven by the model ticker and runs only between show() and hide().
		this.snoozeAnimator = new PulseAnimator(this.host.stage.getModel().ticker, button);
		button.pressEvent.add(this.snoozeListener);
		WrapperControl buttonControl = new WrapperControl(button);
		contentView.addChild(buttonControl);
		// The button variable is reused for the second button, which is built the same way with
		// its own icon, animator and listener.
		button = this.createButton();
		button.init();
		button.setLabelSpacing(gap);
		button.setAlignment(SkinnedButton.ALIGN_LEFT);
		label = new TextureSprite2(atlas.getRegion("ic_alarm_off"));
		button.setPendingLabel(label);
		button.ensureTextField().setText(LocaleManager.translate("Dismiss"));
		this.dismissAnimator = new RotatingIcon(this.host.stage.getModel().ticker, button);
		button.pressEvent.add(this.dismissListener);
		buttonControl = new WrapperControl(button);
		contentView.addChild(buttonControl);
		return this.view;
	}

	private SkinnedButton createButton() {
		SkinnedButton result = new SkinnedButton();
		result.name = "alarm-prompt-button";
		return result;
	}

	public Control getView() {
		return this.view;
	}

	public void show() {
		// createView also creates both animators, which show() and hide() use.
		if(this.view == null)
			this.createView();
		this.snoozeAnimator.start();
		this.dismissAnimator.start();
		this.shown = true;
		this.view.setTargetAlpha(1);
		this.host.showScrim(true);
		this.host.setScrimInteractive(true);
		this.host.invalidate();
	}

	public void dismiss() {
		// A programmatic dismiss resets result to -1, which keeps it distinct from a user Dismiss
		// (2).
		this.result = -1;
		this.hide();
	}

	private void hide() {
		this.shown = false;
		this.snoozeAnimator.stop();
		this.dismissAnimator.stop();
		this.view.setTargetAlpha(0);
		this.host.showScrim(false);
		this.host.setScrimInteractive(false);
		this.host.invalidate();
		// The dispatch comes last, so listeners see shown as false and the final result.
		this.onStateChanged.dispatch(null);
	}

	public boolean isShown() {
		return this.shown;
	}
}
