/*
 * Configures the button bar's left button as the entry to the landscape organizer. attach() gives
 * it an icon, hooks its press and the options change signal, and tints the icon according to a
 * highlight flag. A press records the organizer as visited (except in preview) and runs
 * onClickAction. onClickAction defaults to openOptionsAction, but an active ButtonGuideController
 * swaps it for its own action. updateVisibility combines the forced flag set by
 * forceShow/clearForce with the stored visit record. At most one guide controller is tracked at a
 * time, and detach() dismisses it and stops listening for option changes.
 */
package yo.app.hud;

import rs.lib.Engine;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.control.HighlightableButton;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.texture.TextureSprite2;
import rs.lib.time.TimeUtils;

import yo.activity.MainFragment;
import yo.host.settings.GmtCorrectionStore;
import yo.lib.gl.GlResources;
import yo.lib.model.repository.Options;

public class LandscapeGuideHelper {
	private ButtonGuideController guideController;
	private boolean forced;
	/**
	 * Option changes are handled later on the button bar's thread. The disposed check drops
	 * updates that arrive after detach().
	 */
	private Listener optionsChangeListener = new Listener<Event>() {

		@Override
		public void onEvent(Event event) {
			this.handleOptionsChange(event);
		}

		public void handleOptionsChange(Event event) {
			LandscapeGuideHelper.this.context.getButtonBar().getThreadController().callSoon(() -> {
				if(!LandscapeGuideHelper.this.disposed)
					LandscapeGuideHelper.this.updateVisibility();
				return null;
			});
		}
	};
	private Listener clickListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			this.handleClick(event);
		}

		public void handleClick(Event event) {
			// The visit is recorded later on the main thread, while the click action runs right
			// away on the current thread.
			Engine.getInstance().mainThreadController.callSoon(() -> {
				if(!LandscapeGuideHelper.this.context.getApp().isPreview()) {
					GmtCorrectionStore.markLandscapeOrganizerVisited();
					Options.getWrite().apply();
				}
				return null;
			});
			LandscapeGuideHelper.this.onClickAction.run();
		}
	};
	/**
	 * Opens the organizer on the main thread, and skips it if the app is disposing by then. It
	 * assumes the app fragment is a MainFragment.
	 */
	public Runnable openOptionsAction = new Runnable() {
		@Override
		public void run() {
			Engine.getInstance().mainThreadController.callSoon(() -> {
				if(!LandscapeGuideHelper.this.context.getApp().isDisposing()) {
					MainFragment f = (MainFragment)LandscapeGuideHelper.this.context.getApp().getFragment();
					f.openLandscapeOrganizer(null);
				}
				return null;
			});
		}
	};
	public Runnable onClickAction;
	private boolean disposed;
	private boolean highlighted;
	private HudController context;

	public LandscapeGuideHelper(HudController context) {
		this.onClickAction = this.openOptionsAction;
		this.disposed = false;
		this.highlighted = false;
		this.context = context;
	}

	public void attach() {
		float scaleFactor = this.context.getApp().getView().currentView.getStage().getViewController().getScale();
		SpriteAtlas a = GlResources.getInstance().uiAtlas;
		SkinnedButton button = this.context.getButtonBar().leftButton;
		// With role 2 the button is hidden, but it is still configured and wired below.
		if(this.context.getApp().getRole() == 2)
			button.setVisible(false);
		button.setPaddingLeft(this.context.menuGap * scaleFactor);
		button.setPaddingRight(this.context.menuGap * scaleFactor);
		button.setWidth(this.context.getButtonBar().buttonSize);
		TextureSprite2 icon = new TextureSprite2(a.getRegion("landscape"));
		// Starts with the same color value updateColor uses for the non-highlighted state.
		icon.setColor(16777215);
		button.setPendingLabel(icon);
		button.setAlphaKey("alpha");
		button.pressEvent.add(this.clickListener);
		this.updateVisibility();
		Options options = Options.getRead();
		EventDispatcher onChange = options.onChange;
		onChange.add(this.optionsChangeListener);
	}

	/**
	 * disposed is set first so that queued option callbacks do nothing. Dismissing the guide runs
	 * its finish(), which restores onClickAction and clears the forced highlight.
	 */
	public void detach() {
		this.disposed = true;
		if(this.guideController != null) {
			this.guideController.dismiss();
			this.guideController = null;
		}
		Options options = Options.getRead();
		EventDispatcher onChange = options.onChange;
		// Checks before removing, so detach() can run even if attach() never subscribed.
		if(onChange.has(this.optionsChangeListener))
			onChange.remove(this.optionsChangeListener);
	}

	public SkinnedButton getButton() {
		return this.context.getButtonBar().leftButton;
	}

	public LandscapeHud getScreen() {
		return this.context.getApp().getView().currentView;
	}

	public void forceShow() {
		SkinnedButton b = this.context.getButtonBar().leftButton;
		// Assumes the button's default skin is a HighlightableButton; the cast fails otherwise.
		HighlightableButton skin = (HighlightableButton)b.getDefaultSkin();
		skin.startHighlight();
		this.forced = true;
		this.updateVisibility();
	}

	public void clearForce() {
		SkinnedButton b = this.context.getButtonBar().leftButton;
		HighlightableButton skin = (HighlightableButton)b.getDefaultSkin();
		skin.stopHighlight();
		this.forced = false;
		this.updateVisibility();
	}

	private void updateVisibility() {
		// Highlight when forced, never visited, or the last visit is older than the interval
		long recreateIntervalMs = BuildFlags.loggingEnabled?3600000:2592000000L;
		long now = TimeUtils.getNow();
		long r = GmtCorrectionStore.getLandscapeOrganizerVisitTime();
		boolean recreation = TimeUtils.isZero(r) || now > r + recreateIntervalMs;
		this.setHighlighted(this.forced || recreation || !GmtCorrectionStore.isLandscapeOrganizerVisited());
	}

	/**
	 * Recolors only when the flag actually changes.
	 */
	private void setHighlighted(boolean highlight) {
		if(this.highlighted != highlight) {
			this.highlighted = highlight;
			this.updateColor();
		}
	}

	private void updateColor() {
		SkinnedButton b = this.context.getButtonBar().leftButton;
		TextureSprite2 icon = b.getPendingLabel();
		// When highlighted, the icon color is set to 0 and any color transform is cleared.
		// Otherwise it goes back to the value set in attach().
		if(this.highlighted) {
			icon.setColor(0);
			icon.setColorTransform(null);
		} else {
			icon.setColor(16777215);
		}

	}

	/**
	 * A second non-null controller is rejected. Null is always accepted, and finish() uses it to
	 * clear the slot.
	 */
	public void setGuideController(ButtonGuideController value) {
		if((value != null) && (this.guideController != null))
			throw new RuntimeException("myGuideController is already set");
		this.guideController = value;
	}

	public ButtonGuideController getGuideController() {
		return this.guideController;
	}
}
