/*
 * Abstract base for the landscape screen's HUD container. It holds the panel controllers that
 * subclasses create in onInitScreen, drives the inspector morph during panel drags, manages a
 * dimming scrim and the header slide, and publishes a HUD conflict offset through a
 * SelectionModel. initHud needs the stage field assigned first; it wires the landscape listeners,
 * starts the touch and debug helpers, and calls onInitScreen. Disposal undoes this in two phases:
 * listeners and helpers before the children are disposed, then the touch controller and stage
 * reference. The drag methods expect the order setPanelOpen, updatePanelProgress,
 * endPanelTransition.
 */
package yo.app.hud;

import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.tween.Tween;
import rs.lib.tween.TweenEvent;
import rs.lib.tween.TweenListener;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.l.c.host.ViewController;
import rs.lib.gl.display.Box;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.control.SelectionModel;
import rs.lib.texture.ColorRect;
import rs.lib.texture.text.TextField;

import yo.activity.MainFragment;
import app.AppController;
import app.view.HeroMorphAnimator;
import app.view.InspectorMorphController;
import app.view.ParallaxDebugger;
import app.view.TouchController;
import yo.app.animation.BaseAnimation;
import yo.app.badge.BadgeContainer;
import yo.app.social.SocialLinks;
import yo.app.view.DebugPanel;
import yo.host.startup.settings.SettingsFlags;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;

public abstract class LandscapeHud extends Box {
	/**
	 * Placement values for showScrimAt: directly above the header, or at the header's own index so
	 * the scrim lands beneath it.
	 */
	public static int PLACE_AFTER_HEADER = 1;
	public static int PLACE_BEFORE_HEADER = 2;
	protected PullUpdateHandler pager;
	protected HeaderSlidingPanel header;
	protected SnoozePrompt menuPanel;
	protected LocationButton mapPanel;
	protected BaseAnimation gameBox;
	protected ForecastPanel2 cloudLayer;
	protected DisplayObjectContainer loader;
	protected SocialLinks dataFeed;
	protected HudController forecastHolder;
	protected ForecastController forecastController;

	protected TimeBarController toolbar;
	protected HeaderInfoFlow sideBar;
	protected InspectorMorphController infoPanel;
	protected TimeIndicatorController controls;
	protected LiveButtonController sceneView;
	protected PrecipitationChanceWidget weatherView;
	protected LandscapeViewController lightView;
	protected BadgeContainer summary;
	protected DebugPanel tipsPanel;
	protected ParallaxDebugger sideStatus;
	private TouchController touchController;
	private Tween yTween;
	private SelectionModel hudConflictSpacer;
	private Landscape landscape;
	public YoStage stage;
	protected AppController app;
	private Tween alphaTween;
	private boolean transitionActive;
	protected int layoutState = 0;

	public LandscapeHud(AppController app) {
		this.app = app;
		scrim = new ColorRect();
		scrim.setColor(0);
		// The scrim and its single reusable alpha tween exist from construction, so they can be
		// shown or animated before initHud runs.
		alphaTween = Tween.create(scrim, "alpha");
	}

	public void initHud() {
		// Both getStage() and the stage field are used here, so the HUD must be attached and stage
		// assigned before this call.
		touchController = new TouchController(app, this.getStage());
		touchController.start();
		hudConflictSpacer = new SelectionModel();
		stage.onLandscapeChange.add(landscapeChangeListener);
		Landscape landscape = stage.getLandscape();
		// The landscape may be absent at start; landscapeChangeListener picks it up later.
		if (landscape != null) {
			landscape.onResize.add(resizeListener);
			this.landscape = landscape;
		}
		onInitScreen();
		tipsPanel = new DebugPanel(app);
		tipsPanel.enable();
		sideStatus = new ParallaxDebugger(app);
		sideStatus.start();
		getThreadController().getTimer().start();
	}

	protected abstract void onInitScreen();

	@Override
	protected void doBeforeChildrenDispose() {
		if (alphaTween.isRunning()) {
			alphaTween.stop();
			alphaTween = null;
		}
		if (scrim != null) {
			scrim.dispose();
			scrim = null;
		}
		// Listener removal and summary disposal are gated on touchController, which is only set by
		// initHud(); a HUD never initialised skips them.
		if (touchController != null) {
			stage.onLandscapeChange.remove(landscapeChangeListener);
			if (landscape != null) {
				landscape.onResize.remove(resizeListener);
				landscape = null;
			}
			if (summary != null) {
				summary.dispose();
				summary = null;
			}
		}
		if (tipsPanel != null) {
			tipsPanel.disable();
			tipsPanel = null;
		}
		if (sideStatus != null) {
			sideStatus.stop();
			sideStatus = null;
		}
		// The pager is unbound here, before the children are disposed.
		if (pager != null) {
			pager.unbind();
			pager = null;
		}
	}

	@Override
	protected void doDispose() {
		if (touchController != null) {
			touchController.stop();
			touchController = null;
		}
		hudConflictSpacer = null;
		stage = null;
		super.doDispose();
	}

	private Listener landscapeChangeListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			onLandscapeChanged((Event) event);
		}

		public void onLandscapeChanged(Event e) {
			Landscape newLandscape = stage.getLandscape();
			// The resize listener moves from the old landscape to the new one; the conflict level
			// is recomputed on every change even when the landscape is the same.
			if (landscape != newLandscape) {
				if (landscape != null) {
					landscape.onResize.remove(resizeListener);
				}
				landscape = newLandscape;
				newLandscape.onResize.add(resizeListener);
			}
			updateConflictLevel();
		}
	};
	private Listener resizeListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			updateConflictLevel();
		}
	};
	/**
	 * Opens the location organizer on the main thread unless the HUD is disposed.
	 */
	protected Listener locationClickListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			// The disposed check runs inside the deferred task, so a HUD disposed between the
			// click and the task does nothing.
			Engine.getInstance().mainThreadController.callSoon(() -> {
				if (isDisposed()) return null;
				((MainFragment)app.getFragment()).openLocationOrganizer();
				return null;
			});
		}
	};

	public float offsetX = 0;
	public float offsetY = 0;
	private float lastHeaderY = Float.NaN;
	public void setPanelOpen(float x, boolean open) {
		dragStart = x;
		Boolean isPhone = rs.lib.DisplayConfig.isPhone;
		// Besides the display-type term, a morph needs the inspector to be morphing already or the
		// settings flag to be set, and the folder's open state must differ from the requested one.
		transitionActive = !(DisplayConfig.isPhone && !isPhone)
				&& (infoPanel.isMorphing() || SettingsFlags.isEnabled())
				&& infoPanel.getInspectorFolder().isOpen() != open;
		if (transitionActive) {
			if (!open) {
				infoPanel.getTemperatureIndicator().setExpandable(false);
			}
			// The morph resumes from the running phase if there is one, otherwise from 1 for an
			// open folder or 0 for a closed one.
			startAlpha = infoPanel.getInspectorFolder().isOpen() ? 1 : 0;
			if (infoPanel.isMorphing()) {
				startAlpha = infoPanel.getMorphPhase();
			}
			infoPanel.startMorph(open);
		}

		// The forecast panel and time bar stop taking input for the length of the drag;
		// endPanelTransition turns it back on.
		forecastController.getPanel().setInteractive(false);
		toolbar.ensureTimeBar().setInteractive(false);
	}

	private float dragStart = 0;
	private float startAlpha = 0;
	public void updatePanelProgress(float position) {
		toolbar.getTimeBar().getCursor().setAlphaPhase(position);
		if (transitionActive) {
			float displacement = position;
			// The phase follows the drag offset from the start position, clamped to 0..1;
			// startAlpha 0, dragStart 0.2 and position 0.7 give 0.5.
			float a = startAlpha + displacement - dragStart;
			a = Math.min(1, Math.max(0, a));
			infoPanel.setMorphPhase(a);
		}
	}
	
	public void endPanelTransition() {
		if (transitionActive) {
			transitionActive = false;
			float morphPhase = infoPanel.getMorphPhase();
			// A drag that ends at an extreme finishes the morph directly; otherwise it animates
			// toward true only above the midpoint, so 0.6 goes to true and 0.5 to false.
			if (morphPhase == 0 || morphPhase == 1) {
				infoPanel.finishMorph();
			} else {
				infoPanel.animateTo(morphPhase > 0.5);
			}
		}
		forecastController.getPanel().setInteractive(true);
		toolbar.ensureTimeBar().setInteractive(true);
	}
	
	public void attachGameBox(BaseAnimation gameBox) {
		addChild(gameBox);
		this.gameBox = gameBox;
		
		{
			invalidate();
		}
		apply();
	}
	
	public void detachGameBox() {
		if (gameBox == null) {
			// Detaching with no game box attached throws an Error.
			throw new Error("myGameBox is null");
		}
		removeChild(gameBox);
		gameBox = null;
		
		{
			invalidate();
		}
	}

	public AppController getApp() {
		return app;
	}

	public LiveButtonController getSceneView() {
		return sceneView;
	}
	
	public BadgeContainer getSummary() {
		return summary;
	}
	
	public InspectorMorphController getInfoPanel() {
		return infoPanel;
	}

	protected void animateHeaderY(float y) {
		// Repeated calls with the same target are ignored; lastHeaderY starts as NaN, which equals
		// nothing, so the first call always proceeds.
		if (lastHeaderY == y) return;
		lastHeaderY = y;
		if (yTween == null) {
			// The first call creates a tween with duration 250 and snaps the header straight to y,
			// so the initial position is not animated.
			yTween = Tween.create(header, "y");
			yTween.setDuration(250);
			header.setY(y);
		}
		Tween tween = yTween;
		tween.setTo(y);
		// A running tween is stopped and restarted so it heads to the new target.
		if (tween.isRunning()) {
			tween.stop();
		}
		tween.start();
	}

	public HudController getForecastHolder() {
		return forecastHolder;
	}
	
	public ForecastController getForecastController() {
		return forecastController;
	}

	public TimeBarController getToolbar() {
		return toolbar;
	}
	
	public TouchController getLandscapeHelper() {
		return touchController;
	}
	
	public SnoozePrompt getMenuPanel() {
		return menuPanel;
	}
	
	public TimeIndicatorController getControls () {
		return controls;
	}

	/**
	 * @param value - if true a dimmed layer is shown on top of the main viewport
	 */
	public void showScrim(boolean value) {
		showScrimAt(value, PLACE_AFTER_HEADER);
	}
	
	/**
	 * @param value = if true a dimmed layer is shown on top of the main viewport
	 * @param placement = PLACE_AFTER_HEADER or PLACE_BEFORE_HEADER, the layer position relative to the header
	 */
	public void showScrimAt(boolean value, int placement) {
		// PLACE_AFTER_HEADER inserts at the header's index plus one, above it; PLACE_BEFORE_HEADER
		// uses the header's own index, which pushes the header above the scrim.
		int index = placement == PLACE_AFTER_HEADER ? getChildren().indexOf(header) + 1 : getChildren().indexOf(header);
		DisplayUtil.nest(this, scrim, value, index);
		scrim.setAlpha(0.5f);
		invalidate();
	}

	public void setScrimInteractive (boolean value) {
		scrim.setInteractive(value);
	}

	protected ColorRect scrim;
	private TweenListener scrimHideListener;

	public void animateScrim(boolean isShow) {
		// Both directions target alpha 0.4; fading in takes 800 and fading out 1600, after which
		// the hide listener removes the scrim.
		animateScrimTo(isShow, isShow ? 800 : 1600, 0.4f);
	}

	public void animateScrimTo(boolean isShow, long duration, float alpha) {
		alphaTween.setDuration(duration);
		// A detached scrim is inserted beneath the header at alpha 0 so the tween fades it in.
		if (isShow && scrim.parent == null) {
			showScrimAt(true, PLACE_BEFORE_HEADER);
			scrim.setAlpha(0);
		}
		// Dropping any pending hide listener first means a show that interrupts a fade-out keeps
		// the scrim attached.
		if (scrimHideListener != null) {
			alphaTween.removeListener(scrimHideListener);
			scrimHideListener = null;
		}
		if (!isShow) {
			// Each fade-out installs one one-shot listener, replacing any earlier one, that
			// removes the scrim when the tween completes.
			scrimHideListener = new TweenListener() {
				@Override
				public void onEnd(TweenEvent e) {
					TweenListener.super.onEnd(e);
					alphaTween.removeListener(this);
					if (scrimHideListener == this) {
						scrimHideListener = null;
					}
					showScrim(false);
				}
			};
			alphaTween.addListener(scrimHideListener);
		}
		alphaTween.setTo(alpha);
		alphaTween.start();
	}

	public void showMessage(String value) {
		ViewController skin = getApp().getView().getStage().getViewController();
		HeroMorphAnimator animator = new HeroMorphAnimator(skin.getStageHolder(), this);
		// The message is centred horizontally just under the header, grows from scale 1.2 to 2.4
		// over 4000, and takes the skin's colour and alpha.
		animator.heroX = getWidth() / 2f;
		animator.heroY = getHeader().getHeight();
		animator.setPivotMode(HeroMorphAnimator.ANCHOR_TOP);
		animator.setStartScale(1.2f);
		animator.setEndScale(2.4f);
		animator.setDuration(4000);
		float alpha =  (float)skin.getValue("alpha");
		animator.heroColor = (int)skin.getValue("color");
		animator.heroAlpha = alpha;
		TextField heroLabel = animator.getHero();
		heroLabel.setText(value);
		heroLabel.setMaxWidth(skin.getScale() * 600);

		// The scrim fades in with the message and fades out to 0 once the animator starts fading,
		// unless the HUD is disposed by then.
		animateScrimTo(true, 800, 0.4f);
		
		animator.onFadeOut.addOnce((Listener<Event>) event -> {
			if (isDisposed()) return;
			animateScrimTo(false, 1600, 0f);
		});
		
		animator.start();
	}

	private void updateConflictLevel() {
		int spacerValue = -1;
		Landscape landscape = stage.getLandscape();

		int level = landscape.info.getManifest().getDefaultView().getHudConflictLevel();
		if (level != -1) {
			LandscapeView landscapeView = landscape.getView();
			LandPart landPart = landscapeView.getLand();
			float landScale = landPart.getScale();
			float viewHeight = this.getHeight();
			float vertialOffset = -landPart.getHeight();
			// The manifest level in landscape vector units is scaled by the vector scale, shifted
			// up by the land height, scaled by the land scale and offset by the HUD height; level
			// 100, vector scale 2, land height 150, land scale 1.5 and height 800 give (200 - 150)
			// * 1.5 + 800 = 875.
			spacerValue = (int)((landscapeView.getVectorScale() * level + vertialOffset) * landScale + viewHeight);
		}
		// The value, or -1 when the manifest gives no level, is published as the selected index
		// for readers of getConflictSpacer.
		hudConflictSpacer.setSelectedIndex(spacerValue);
	}
	
	public HeaderSlidingPanel getHeader() {
		return header;
	}
	
	public SelectionModel getConflictSpacer() {
		return hudConflictSpacer;
	}

	public void setLayoutState(int value) {
		if (layoutState != value) {
			// A changed state invalidates layout and refreshes each dependent controller at once,
			// so all six must already exist, which means after onInitScreen.
			layoutState = value;
			invalidate();

			{
				sceneView.applyVisibilityImmediately();
				controls.refresh();
				infoPanel.refresh();
				lightView.forceUpdate();
				weatherView.onWeatherChanged();
				sideBar.refresh();
			}
		}
	}

	public int getLayoutState() {
		return layoutState;
	}
}
