/*
 * Configures the button bar's right button as the menu button and connects it to the clock
 * controller's menu. attach must run before dispose, since dispose uses the icon that attach sets.
 * On its first stage entry the button may start a highlight. A press stops the highlight and
 * schedules the menu on the main thread, and in the free edition that task also marks the showcase
 * key shown. dispose sets disposed so a pending menu task does nothing, stops a running highlight
 * and detaches both listeners.
 */
package yo.app.hud;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.control.HighlightableButton;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.texture.TextureSprite2;
import rs.lib.util.ObjectUtils;
import yo.activity.MainFragment;
import yo.host.FeatureFlags;
import yo.host.Host;
import yo.host.startup.AppConfig;
import yo.host.settings.GmtCorrectionStore;
import yo.host.startup.settings.ShowcaseStore;
import yo.lib.gl.GlResources;

public class MenuButton {
	private HudController host;
	private boolean disposed;
	private SkinnedButton icon;

	private Listener addedToStageListener = new Listener() {
		@Override
		public void onEvent(Object e) {
			onAddedToStage((Event)e);
		}
		
		public void onAddedToStage(Event e) {
			// The listener removes itself, so the highlight check runs only on the first stage
			// entry.
			icon.getOnAddedToStage().remove(addedToStageListener);
			FeatureFlags pack = Host.getInstance().getPreferences();
			boolean diva = pack.isEnabled() ? ShowcaseStore.isShown(pack.getKey()) : false;
			// Highlights only when the data cache is ready, a GMT correction is available and
			// needed, the preferences pack is enabled and its showcase has not been shown (diva is
			// false).
			boolean highlight = Host.getInstance().getModel().getDataCache().isReady() && GmtCorrectionStore.isAvailable() && GmtCorrectionStore.isCorrectionNeeded() && pack.isEnabled() && !diva;
			if (highlight) {
				HighlightableButton bn = (HighlightableButton)icon.getDefaultSkin();
				bn.startHighlight();
			}
			
		}
	};

	private Listener clickListener = new Listener() {
		@Override
		public void onEvent(Object e) {
			onClick((Event)e);
		}
		
		public void onClick(Event e) {
			HighlightableButton bn = (HighlightableButton)icon.getDefaultSkin();
			if (bn.isHighlighting()) {
				bn.stopHighlight();
			}
			Engine.getInstance().mainThreadController.callSoon(() -> {
				// The task runs later, so it checks disposed first, since dispose may have cleared
				// the icon and listeners in the meantime.
				if (disposed) return null;
				MainFragment fragment = (MainFragment) host.getApp().getFragment();
				if (fragment == null) throw new IllegalStateException("fragment is null, app.isDisposing()=" + host.getApp().isDisposing());
				fragment.getClockController().showMenu();
				FeatureFlags pack = Host.getInstance().getPreferences();
				String packKey = pack.getKey();
				Host.getInstance().getModel();
				boolean diva = AppConfig.isFreeEdition() && pack.isEnabled() && !ShowcaseStore.isShown(packKey);
				if (diva) {
					ShowcaseStore.markShown(packKey);
				}
				return null;
			});
			
		}
	};

	public MenuButton(HudController host) {
		this.host = host;
	}

	public void attach() {
	    float scale = host.getApp().getView().getStage().getViewController().getScale();
	    
		SpriteAtlas atlas = GlResources.getInstance().uiAtlas;
		icon = host.getButtonBar().rightButton;
		if (host.getApp().getRole() == 2) {
			icon.setVisible(false);
		}
		icon.setPaddingLeft(host.menuGap * scale);
		icon.setPaddingRight(scale * host.menuGap);
		icon.setWidth(host.getButtonBar().buttonSize);
		icon.setPendingLabel(new TextureSprite2(atlas.getRegion("ic_more_vert_white_24dp")));
		icon.setAlphaKey("alpha");
		
		icon.pressEvent.add(clickListener);
		icon.getOnAddedToStage().add(addedToStageListener);
	}
	
	public void dispose() {
		disposed = true;
		if (icon.getStage() != null) {
			HighlightableButton bn = (HighlightableButton)icon.getDefaultSkin();
			if (bn.isHighlighting()) {
				// A failure of stopHighlight is rethrown only in profiling builds; otherwise it is
				// logged, so dispose still removes the listeners.
				try {
					bn.stopHighlight();
				}
				catch(Exception e) {
					String msg = "Unexpected crash, cause...\n" + ObjectUtils.stackTraceToString(e);
					if (BuildFlags.profilingEnabled) throw new RuntimeException(msg);
					AppLog.logSevere(msg);
				}
			}
		}
		icon.pressEvent.remove(clickListener);
		icon.getOnAddedToStage().remove(addedToStageListener);
		icon = null;
	}	
}
