/*
 * Shows a guide on the landscape organizer button: the button is highlighted through the helper,
 * and a translated tooltip is placed beside it when text was set. show() dismisses any earlier
 * guide, registers this one with the helper, swaps the helper's click action for completeRunnable,
 * and subscribes to stage pointer, resize and after-layout signals. finish() undoes each of those
 * steps and dispatches a ButtonGuideEvent on onFinish with RESULT_ACTION or RESULT_CANCEL. The
 * label and listening fields are shared by the listeners and finish(), so the tooltip is disposed
 * and the stage listener removed at most once.
 */
package yo.app.hud;

import rs.lib.DisplayConfig;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.display.Stage;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.control.Tooltip;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.PointerEvent;

public class ButtonGuideController {
	public static int ACTION_SHOW = 1;
	public static int ACTION_HIDE = 2;
	public static int RESULT_CANCEL = 1;
	public static int RESULT_ACTION = 2;
	public Runnable action;
	private String text;
	private Tooltip label;
	private boolean listening;
	/**
	 * Added with addOnce to the tooltip's onHide. When the tooltip reports it was dismissed, the
	 * reference is cleared before dismiss() so that finish() does not dispose it a second time.
	 */
	private Listener labelListener = new Listener<Event>() {

		@Override
		public void onEvent(Event event) {
			handleLabelEvent(event);
		}

		public void handleLabelEvent(Event event) {
			if(ButtonGuideController.this.label.dismissed) {
				ButtonGuideController.this.label = null;
				ButtonGuideController.this.dismiss();
			}

		}
	};
	private Listener stageListener = new Listener<PointerEvent>() {

		@Override
		public void onEvent(PointerEvent event) {
			handleStageEvent(event);
		}

		public void handleStageEvent(PointerEvent event) {
			// Presses on the guide's own button are ignored here, because the helper routes that
			// press to completeRunnable.
			if(event.target != ButtonGuideController.this.helper.getButton()) {
				Stage stage = ButtonGuideController.this.helper.getScreen().getStage();
				// The listener removes itself on the first outside pointer event, so it reacts at
				// most once per show().
				if(ButtonGuideController.this.listening) {
					stage.getInteractionManager().getChanged().remove(ButtonGuideController.this.stageListener);
					ButtonGuideController.this.listening = false;
				}

				// In ACTION_HIDE only the tooltip is hidden, and the highlight and redirected
				// click stay active. In ACTION_SHOW an outside touch cancels the whole guide. Any
				// other state value throws.
				if(ButtonGuideController.this.state == ButtonGuideController.ACTION_HIDE) {
					if(ButtonGuideController.this.label != null)
						ButtonGuideController.this.label.setVisible(false);
				}
				else if(ButtonGuideController.this.state == ButtonGuideController.ACTION_SHOW)
					ButtonGuideController.this.dismiss();
				else
					throw new RuntimeException("Unexpected action");

			}
		}
	};
	private Listener layoutListener = new Listener<Event>() {

		@Override
		public void onEvent(Event event) {
			handleLayout(event);
		}

		public void handleLayout(Event event) {
			if(ButtonGuideController.this.label == null)
				return;
			// The tooltip is hidden only on phones in portrait. Landscape orientation, or any
			// non-phone device, shows it and repositions it.
			boolean visible = ButtonGuideController.this.label.getStage().isPortrait() == false || !DisplayConfig.isPhone;
			ButtonGuideController.this.label.setVisible(visible);
			if(visible) {
				Rectangle r = ButtonGuideController.this.computeRect();
				ButtonGuideController.this.label.positionRelativeTo(r);
			}

		}
	};
	private Listener afterLayoutListener = new Listener<Event>() {

		@Override
		public void onEvent(Event event) {
			handleAfterLayout(event);
		}

		public void handleAfterLayout(Event event) {
			if(ButtonGuideController.this.label == null)
				return;
			Rectangle r = ButtonGuideController.this.computeRect();
			ButtonGuideController.this.label.positionRelativeTo(r);
		}
	};
	/**
	 * Installed as the helper's onClickAction while the guide is active. It runs the custom action
	 * if one was given, otherwise the helper's default open action, and then finishes with
	 * RESULT_ACTION.
	 */
	private Runnable completeRunnable = new Runnable() {

		@Override
		public void run() {
			if(ButtonGuideController.this.action != null)
				ButtonGuideController.this.action.run();
			else
				ButtonGuideController.this.helper.openOptionsAction.run();
			ButtonGuideController.this.finish(ButtonGuideController.RESULT_ACTION);
		}
	};
	public EventDispatcher onFinish = new EventDispatcher();
	public int state;
	private Point2 point;
	private final LandscapeGuideHelper helper;

	public ButtonGuideController(LandscapeGuideHelper helper) {
		this.state = ACTION_SHOW;
		this.point = new Point2();
		this.helper = helper;
	}

	/**
	 * Set text with setText before calling this, or no tooltip is created. Any existing guide is
	 * dismissed first, because setGuideController throws when one is already registered.
	 */
	public void show() {
		ButtonGuideController g = this.helper.getGuideController();
		if(g != null)
			g.dismiss();
		this.helper.setGuideController(this);
		this.helper.onClickAction = this.completeRunnable;
		this.helper.forceShow();
		this.helper.getScreen().getOnAfterLayout().add(this.afterLayoutListener);
		LandscapeHud screen = this.helper.getScreen();
		Stage stage = screen.getStage();
		float scaleFactor = stage.getViewController().getScale();
		if(this.text != null) {
			this.label = new Tooltip();
			this.label.onHide.addOnce(this.labelListener);
			// The width cap scales with the display, e.g. a scale of 2 allows 600.
			this.label.setMaxWidth(300 * scaleFactor);
			this.label.setText(LocaleManager.translate(this.text));
			screen.addChild(this.label);
			Rectangle r = this.computeRect();
			this.label.positionRelativeTo(r);
			boolean visible;
			if(!stage.isPortrait())
				visible = true;
			else
				visible = !DisplayConfig.isPhone;
			this.label.animateVisible(visible);
		}

		// The flag is set before subscribing, so that both finish() and the stage listener know a
		// removal is still pending.
		this.listening = true;
		stage.getInteractionManager().getChanged().add(this.stageListener);
		stage.getOnResize().add(this.layoutListener);
	}

	/**
	 * Converts the button's local origin to global coordinates, reusing the point field to avoid
	 * allocation. If the rectangle lies fully above the top edge it is moved so its bottom sits at
	 * 0: y=-50, h=40 gives bottom -10, so y becomes -40. If x is less than the width, x becomes
	 * -width: x=10, w=60 gives x=-60.
	 */
	private Rectangle computeRect() {
		SkinnedButton skinnedButton = this.helper.getButton();
		this.point.setX(0);
		this.point.setY(0);
		skinnedButton.localToGlobal(this.point, this.point);
		Rectangle r = new Rectangle(this.point.getX(), this.point.getY(), skinnedButton.getWidth(), skinnedButton.getHeight());
		if(r.getY() + r.getHeight() < 0.0F)
			r.setY(0 - r.getHeight());

		if(r.getX() < r.getWidth())
			r.setX(0 - r.getWidth());

		return r;
	}

	/**
	 * Restores the helper's default click action and clears the forced highlight before removing
	 * the listeners.
	 */
	private void finish(int result) {
		this.helper.onClickAction = this.helper.openOptionsAction;
		this.helper.clearForce();
		LandscapeHud screen = this.helper.getScreen();
		if(this.label != null)
			this.label.dispose();
		if(this.listening) {
			screen.getStage().getInteractionManager().getChanged().remove(this.stageListener);
			this.listening = false;
		}

		this.helper.getScreen().getOnAfterLayout().remove(this.afterLayoutListener);
		screen.getStage().getOnResize().remove(this.layoutListener);
		// Clearing the helper's reference lets the next guide's show() register without throwing.
		this.helper.setGuideController(null);
		ButtonGuideEvent e = new ButtonGuideEvent(this, result);
		this.onFinish.dispatch(e);
	}

	public void dismiss() {
		this.finish(RESULT_CANCEL);
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Carries the finished guide and RESULT_ACTION or RESULT_CANCEL under the event type
	 * "buttonGuide".
	 */
	public static class ButtonGuideEvent extends Event {
		public final ButtonGuideController guide;
		public final int result;

		public ButtonGuideEvent(ButtonGuideController guide, int result) {
			super("buttonGuide");
			this.guide = guide;
			this.result = result;
		}
	}
}
