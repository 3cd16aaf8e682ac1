/*
 * Builds and positions the phone-sized heads-up display that sits over a landscape stage.
 * onInitScreen creates the header panel and its sub-controllers, and doLayout recomputes every
 * child's position on each layout pass from the current size, orientation, scale and layoutState.
 * doBeforeChildrenDispose releases those controllers and unhooks listeners before the base class
 * disposes its children. Layout first stacks the top bars with a running y, then fills a left
 * column (time indicator, location and live buttons) and a right column (more button, weather,
 * light), while contentTopY tracks the lowest bottom reached. A change in the read options
 * schedules invalidate, which triggers a fresh layout pass.
 */
package yo.app.phone;

import app.AppController;
import yo.app.view.ViewHolder;
import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.l.c.host.ViewController;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.TextureSprite2;
import yo.activity.MainFragment;
import app.view.InspectorMorphController;
import yo.app.badge.BadgeContainer;
import yo.app.hud.ForecastController;
import yo.app.hud.ForecastPanel2;
import yo.app.hud.HeaderInfoFlow;
import yo.app.hud.HeaderSlidingPanel;
import yo.app.hud.HudController;
import yo.app.hud.LandscapeHud;
import yo.app.hud.LandscapeViewController;
import yo.app.hud.LiveButtonController;
import yo.app.hud.LocationButton;
import yo.app.hud.PrecipitationChanceWidget;
import yo.app.hud.PullUpdateHandler;
import yo.app.hud.SnoozePrompt;
import yo.app.hud.TimeBarController;
import yo.app.hud.TimeIndicatorController;
import yo.app.moment.MomentHolder;
import yo.app.social.SocialLinks;
import yo.host.settings.GmtCorrectionStore;
import yo.host.settings.HostDebugOptions;
import yo.host.settings.UiSettings;
import yo.lib.gl.GlResources;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.inspector.phone.PhoneInspector;
import yo.lib.model.repository.Options;

/**
 * Top level view controller of the phone screen
 */

public class AppPhoneScreenController extends LandscapeHud {
	
	/**
	 * Created lazily in doLayout only when it should be shown, then kept and merely hidden; its
	 * press listener is removed in doBeforeChildrenDispose.
	 */
	private SkinnedButton moreButton;
	
	public AppPhoneScreenController(AppController controller){
		super(controller);
	}
	
	/**
	 * Adds the stage first so the header draws above it. Loader goes into the header before the
	 * button bar, forecast panel, time bar and indicator, because doLayout later inserts the
	 * inspector folder at loader's index, placing it beneath all of those.
	 */
	@Override
	protected void onInitScreen () {
		
		// Stage
		addChild(stage);
		
		// Header
		header = new HeaderSlidingPanel(this);
		header.name = "hud";
		addChild(header);
		
		// HUD
		forecastHolder = new HudController(app);
		forecastController = new ForecastController(app);
		toolbar = new TimeBarController(app);
		controls = new TimeIndicatorController(this);
		infoPanel = new InspectorMorphController(this);
		sideBar  = new HeaderInfoFlow(this);
		sceneView = new LiveButtonController(this);
		weatherView = new PrecipitationChanceWidget(this);
		lightView = new LandscapeViewController(this);
		pager = new PullUpdateHandler(this);
		menuPanel = new SnoozePrompt(this);

		loader = new DisplayObjectContainer();
		header.addChild(loader);
		
		header.addChild(forecastHolder.getOrCreateButtonBar());

		header.addChild(forecastController.getPanel());
		header.addChild(toolbar.ensureTimeBar());
		header.addChild(controls.getOrCreateIndicator());
		
		// perform initialization according to settings
		int alpha = UiSettings.isHudVisible() ? 0 : 1;
		header.getFlicker().setSelectedIndex(alpha);
		
		// Paired with the removal in doBeforeChildrenDispose; without it the options signal keeps
		// a reference to this screen after disposal.
		Options.getRead().onChange.add(optionsListener);

	}

	/**
	 * toolbar serves as the marker that onInitScreen has run; when it is null no controller is
	 * touched and the options listener stays as it is. Every controller is released and its field
	 * nulled before super.doBeforeChildrenDispose runs.
	 */
	@Override
	protected void doBeforeChildrenDispose() {
		// disposing of header
		if(toolbar != null){
			forecastHolder.disposePanels();
			forecastHolder = null;
			forecastController.dispose();
			forecastController = null;
			toolbar.dispose();
			toolbar = null;
			controls.dispose();
			controls = null;
			infoPanel.detachInspector();
			infoPanel = null;
			sideBar.dispose();
			sideBar = null;
			sceneView.detach();
			sceneView = null;
			
			weatherView.dispose();
			weatherView = null;

			lightView.dispose();
			lightView = null;
			
			// mapPanel exists only if some layout pass has shown the location button.
			if(mapPanel != null){
				mapPanel.clickSignal.remove(locationClickListener);
				mapPanel = null;
			}
			
			Options.getRead().onChange.remove(optionsListener);
		}
		

		// Handled outside the toolbar block because the more button is created lazily and may
		// exist independently.
		if(moreButton != null){
			moreButton.pressEvent.remove(moreClickListener);
			moreButton = null;
		}
		
		super.doBeforeChildrenDispose();
		
	}
	

	@Override
	public void setSize(float w, float h) {
		super.setSize(w, h);
		
	}

	/**
	 * When width or height is zero, logs and returns early, leaving the previous positions
	 * untouched. layoutState 2 hides the top bars and pins content to a square at the bottom, and
	 * layoutState 0 enables the more button, feed and info expansion.
	 */
	@Override
	protected void doLayout () {

		boolean isRtl = LocaleManager.mirrorLayout;
		MomentHolder mm = app.getModel();
		ViewHolder vm = app.getView();
		
		boolean isHudVisible = UiSettings.isHudVisible();
		
		// get scale
		ViewController container = vm.getContainer().getViewController();
		float scale = container.getScale();
		
		float pw = getWidth();
		float ph = getHeight();
		if(pw == 0 || ph == 0){
			AppLog.logSevere("AppPhoneScreenController.afterPreload(), stage.width=" + pw+", stage.height="+ph);
			return;
		}

		// y is the running bottom edge of the stacked top bars and only grows.
		float y = 0;
		// gap is the vertical gap between stacked items and margin the horizontal screen margin.
		// At scale 2 these are 8 and 4.
		float gap = 4 * scale;
		float margin = 2 * scale;
		
		offsetX = gap;
		offsetY = margin;
		
		if(scrim.parent != null){
			scrim.setWidth(getWidth());
			scrim.setHeight(getHeight());
		}
		
		// render panel on top
		Control panel = forecastHolder.getOrCreateButtonBar();
		// The button bar shows only in portrait, with the "header" element enabled and layoutState
		// not 2; its height is 56 scaled and floored, e.g. 112 at scale 2.
		boolean isVisible = getStage().isPortrait() && UiSettings.isUiElementVisible("header") && layoutState != 2;
		if(panel != null)panel.setVisible(isVisible);
		if(isVisible){
			panel.setX(0);
			panel.setY((float)Math.floor(y));
			panel.setSize(pw, (float)Math.floor(56 * scale));
			y += panel.getHeight();
		}

		// render forecast controller
		isVisible = UiSettings.isUiElementVisible("forecastPanel") && layoutState != 2;
		panel = forecastController.getPanel();
		if(panel != null)panel.setVisible(isVisible);
		
		if(isVisible){
			forecastController.peekPanel().setRoundTop(getStage().isPortrait());
			panel.setWidth(pw);
			panel.validate();
			panel.setX(0);
			panel.setY((float)Math.floor(y));
			y += panel.getHeight();
		}
		
		// render time controller
		isVisible = UiSettings.isUiElementVisible("timeBar") && getStage().isPortrait() && layoutState != 2;
		panel = toolbar.ensureTimeBar();
		if(panel != null)panel.setVisible(isVisible);
		
		if(isVisible){
			panel.setWidth(pw);
			panel.validate();
			panel.setX(0);
			panel.setY((float)Math.floor(y));
			y += panel.getHeight();
		}
		
		// In layoutState 2, y is set so that the area below it is a square of screen width, e.g.
		// 1920 high and 1080 wide gives y 840; hudOffY keeps this value as an int.
		if(layoutState == 2) y = getHeight() - getWidth();
		int hudOffY = (int) y;
		
		// info panel
		InspectorFolder info = infoPanel.getInspectorFolder();
		if(info == null){
			PhoneInspector inspector = new PhoneInspector(mm.getMoment());
			TemperatureIndicator head = new TemperatureIndicator(mm.getMoment());
			info = infoPanel.attachInspector(inspector, head);
			
			int n = header.getChildren().indexOf(loader);
			header.addChildAt(info, n);
			
		}
		
		if(myWasResized){
			info.wasRotated();
		}
		
		if(info != null)info.setVisible(true);
		// Interactive when the HUD is hidden or the screen is portrait, and never in layoutState
		// 2.
		info.setInteractive((!isHudVisible || getStage().isPortrait()) && layoutState != 2);
		
		Inspector inspectorContent = info.getFullView();
		inspectorContent.setCrumbBarVisible(layoutState != 2);
		inspectorContent.apply();
		
		// The temperature head can expand only in portrait, with the HUD visible and layoutState
		// 0.
		boolean isInfoExpandable = getStage().isPortrait() && isHudVisible && layoutState == 0;
		TemperatureIndicator temperatureIndicator = infoPanel.getTemperatureIndicator();
		temperatureIndicator.setExpandable(isInfoExpandable);
		temperatureIndicator.validate();
		
		info.setWidth(pw);
		info.setStageHorizontalMargin((int)margin);
		info.validate();
		info.setX(0);
		// The folder starts one gap below the stack, e.g. y 200 at scale 2 gives 208.
		info.setY(y + gap);
		
		// move pull handler
		float infoFolderY = info.getY();
		float infoFolderHeight = info.getHeight();
		float folderEndY = infoFolderY + infoFolderHeight;
		
		// Pull content is anchored below the folder when it is open, otherwise at the stack bottom
		// y.
		float pullContentY = info.isOpen() ? folderEndY : y;
		
		// The header's max offset is hudOffY, plus 70 scaled (140 at scale 2) when analytics is
		// enabled.
		int minOffsetY = AppLog.analyticsEnabled ? (int) (hudOffY + 70 * scale) : hudOffY;
		header.setMaxOffset(minOffsetY);

		// time indicator
		int timeFaceBottom = (int) folderEndY;
		float contentTopY = timeFaceBottom;
		int liveButtonY = (int) (folderEndY + gap);
		// bottom of the right column (more button, weather, light)
		int rightColumnY = (int) (folderEndY + gap);
		Control timeFace = controls.getOrCreateIndicator();
		timeFace.setVisible(true);
		timeFace.validate();
		
		float timeFaceY = y + gap;
		
		// With the folder closed, the indicator's bottom replaces the folder's bottom, and
		// contentTopY grows to it when lower.
		if(!info.isOpen()){
			timeFaceBottom = (int) (timeFace.getHeight() + timeFaceY);
			if(timeFaceBottom > contentTopY){
				contentTopY = timeFaceBottom;
			}
		}
		
		float x;
		// With the HUD visible and the folder open, the indicator is moved past the left edge by
		// its width plus 30 scaled. In RTL the live button keeps whichever of the folder-based and
		// indicator-based positions is lower, while LTR places it directly below the indicator.
		if(isHudVisible && info.isOpen()){
			x = -timeFace.getWidth() - 30 * scale;
		}
		else if(isRtl){
			liveButtonY = Math.max(liveButtonY, (int) (timeFaceBottom + gap));
			x = margin;
		}
		else{
			liveButtonY = (int) (timeFaceBottom + gap);
			x = margin;
		}
		
		timeFace.setX((int)x);
		timeFace.setY((int)timeFaceY);
		
		// more button
		isVisible = !getStage().isPortrait() && app.getRole() != 2 && layoutState == 0;
		
		Control btn = moreButton;
		if(isVisible){
			if(btn == null){
				moreButton = new SkinnedButton();
				SpriteAtlas atlas = GlResources.get().uiAtlas;
				moreButton.pressEvent.add(moreClickListener);
				btn = moreButton;
				header.addChild(btn);
				moreButton.setPendingLabel(new TextureSprite2(atlas.getRegion("ic_more_vert_white_24dp")));
				moreButton.setPaddingLeft(4 * scale);
				moreButton.setPaddingRight(4 * scale);
				
			}
			
			btn.validate();
			
			// rightColumnY already includes one gap, so the button sits two gaps below the folder;
			// the column then advances past the button, which is right-aligned inside the margin.
			float btnY = rightColumnY + gap;
			contentTopY = Math.max((int)Math.max(btnY, timeFaceBottom), contentTopY);
			rightColumnY = (int)(btn.getHeight() + btnY + gap);
			btn.setX((int)(pw - margin - btn.getWidth()));
			btn.setY((int)btnY);
		}
		// A hidden button stays in the header and is only made invisible.
		if(btn != null)btn.setVisible(isVisible);
		
		// pull handler
		Control pager = this.pager.getView();
		// Added once; centered horizontally at the pull content's y.
		if(pager.parent == null)header.addChild(pager);
		int pagerX = (int)(pw/2);
		int pagerY = (int)pullContentY;
		this.pager.setOffsets(pagerX, pagerY);
		
		
		// add cloud control
		isVisible = layoutState == 2 && !mm.getMoment().moment.isLive();
		if(isVisible && cloudLayer == null){
			cloudLayer = new ForecastPanel2();
			header.addChild(cloudLayer);
		}
		if(cloudLayer != null){
			cloudLayer.setVisible(isVisible);
			if(isVisible){
				float cx = (float) Math.floor(margin);
				float cy = (float) Math.floor(contentTopY + gap);
				
				cloudLayer.validate();
				
				cloudLayer.setX((float)Math.floor(cx));
				cloudLayer.setY(cy);
				
				contentTopY = cy + cloudLayer.getHeight();
				
				cloudLayer.apply();
			}

		}
		
		// location button
		isVisible = layoutState == 2 || !getStage().isPortrait();
		if(isVisible && mapPanel == null){
			mapPanel = new LocationButton(app);
			mapPanel.setMinWidth(20 * scale);
			mapPanel.setHeight(32 * scale);
			mapPanel.setInteractive(layoutState == 0);
			mapPanel.clickSignal.add(locationClickListener);
			header.addChild(mapPanel);
		}
		if(mapPanel != null){
			mapPanel.setVisible(isVisible);
			if(mapPanel != null && isVisible){

				float tsize = container.getStageHolder().getTextSize();
				mapPanel.getLabel().setTextSize(tsize);
				
				float mpx = (float) Math.floor(margin);
				float mpy = (float) Math.floor(contentTopY + gap);
				
				// in landscape, place next to the time indicator
				if(!getStage().isPortrait()){
					TimeIndicator ti = controls.getOrCreateIndicator();
					mpx = ti.getX() + ti.getWidth() + margin;
					mpy = ti.getY();
				}
				
				mapPanel.validate();
				mapPanel.setX((float)Math.floor(mpx));
				mapPanel.setY(mpy);
				mapPanel.setTargetY(mpy);

				if(getStage().isPortrait()){
					liveButtonY = (int)(mapPanel.getHeight() + mpy);
				}
				mapPanel.apply();

			}
		}

		// x is reset because the time-indicator branch may have left it negative.
		x = (float) Math.floor(margin);
		
		// live button
		Control liveBtn = sceneView.getButton();
		if(liveBtn == null){
			liveBtn = sceneView.createButton();
			header.addChild(liveBtn);
		}
		liveBtn.validate();
		// LTR shows the button at the margin and hides it past the left edge; RTL right-aligns it
		// and hides it past the right edge.
		sceneView.setShownX(isRtl ? (int) (getWidth() - liveBtn.getWidth() - margin) : (int) x);
		sceneView.setHiddenX(isRtl ? (int) getWidth() : -(int) liveBtn.getWidth());
		sceneView.updateVisibility();
		
		liveBtn.setY(liveButtonY);
		int liveBtnBottom = (int)(liveButtonY + liveBtn.getHeight() + gap);
		
		// contentTopY grows to the live button's bottom plus a gap.
		if(liveBtnBottom > contentTopY){
			contentTopY = liveBtnBottom;
		}
		
		// weather widget view
		Control weatherContainer = weatherView.getContainer();
		// The weather container is placed only when it reports itself visible, mirrored to the
		// left in RTL and otherwise right-aligned, and is stacked in the right column.
		if(weatherContainer.isVisible()){
			if(weatherContainer.parent == null){
				header.addChild(weatherContainer);
			}
			
			weatherContainer.validate();
			
			weatherContainer.setX(isRtl ? (int) x : (int)(getWidth() - weatherContainer.getWidth() - margin));
			weatherContainer.setY(rightColumnY);
			
			rightColumnY = (int)(rightColumnY + weatherContainer.getHeight() + gap);
			
			if(rightColumnY > contentTopY){
				contentTopY = rightColumnY;
			}
			

		}

		// light controller
		Control lightContainer = lightView.getView();
		if(lightView.isVisible()){
			if(lightContainer.parent == null)header.addChild(lightContainer);
			lightContainer.validate();
			// The light view's hidden position lies off the side it is shown on: past the left
			// edge in RTL, past the right edge otherwise.
			lightView.setShownX(isRtl ? (int)(x) : (int)(getWidth() - lightContainer.getWidth() - margin));
			lightView.setHiddenX(isRtl ? -(int)lightContainer.getWidth() : (int)(getWidth()));

			lightContainer.setY(rightColumnY);
			rightColumnY = (int)(rightColumnY + lightContainer.getHeight() + gap);

			if(rightColumnY > contentTopY)contentTopY = rightColumnY;
		}

		// tips
		Control tipsContainer = tipsPanel.getView();
		// Tips span the full width at rightColumnY but do not advance the right column.
		if(tipsContainer != null && tipsContainer.isVisible()){
			tipsContainer.setX(0);
			tipsContainer.setY(rightColumnY);
			tipsContainer.setWidth(myWidth);
			int tipsBottom = (int)(rightColumnY + (tipsContainer.getHeight() + gap));

			if(tipsBottom > contentTopY)contentTopY = tipsBottom;
		}
		
		// info flow
		float bottomY;
		// The info flow is laid out from contentTopY, and bottomY adds its height; without a flow
		// bottomY equals contentTopY.
		if(sideBar.infoFlow != null){
			if(sideBar.infoFlow.parent == null){
				header.addChild(sideBar.infoFlow);
			}
			sideBar.layoutItems(contentTopY);
			bottomY = sideBar.infoFlow.getHeight() + contentTopY;
		}
		else{
			bottomY = contentTopY;
		}
		
		// sidebar
		Control sideStatus = this.sideStatus.getView();
		if(sideStatus != null && sideStatus.isVisible()){
			sideStatus.setX(0);
			// The side status sits 12 scaled below bottomY.
			sideStatus.setY(12 * scale + bottomY);
			bottomY += sideStatus.getHeight() + gap;
		}
		
		// The header's height is contentTopY, so the info flow and side status lie beyond it.
		header.setSize(getWidth(), contentTopY);
		
		// data feed
		boolean showFeed = getStage().isPortrait() && !GmtCorrectionStore.isFeedHidden() && !HostDebugOptions.isDebugMode() && !AppLog.fileLogging && !AppLog.profiling;
		float feedHeight = 0;
		panel = dataFeed;
		if(showFeed && panel == null){
			dataFeed = new SocialLinks(this);
			panel = dataFeed;
			panel.setHeight(22 * scale);
			addChild(panel);
		}
		
		if(panel != null){
			// It is visible only in layoutState 0, yet feedHeight counts it whenever showFeed
			// holds.
			panel.setVisible(showFeed && layoutState == 0);
		}
		
		if(showFeed){// main feed
			panel.setWidth(pw);
			panel.validate();
			panel.setX(0);
			panel.setY((float) Math.floor(ph - panel.getHeight()));
			feedHeight += panel.getHeight();
		}
		
		// menu
		Control menuContainer = menuPanel.getView();
		if(menuContainer != null){
			if(menuContainer.isVisible()){
				if(menuContainer.parent == null){
					addChild(menuContainer);
				}
				if(menuContainer.isVisible()){
					menuContainer.validate();
					
					// The menu is centered horizontally and placed a quarter of the way into the
					// free space between bottomY and the feed, e.g. ph 1920, feed 44, bottomY 1000
					// and menu 400 leave 476, giving my 1119; it never sits closer than one gap
					// below bottomY.
					float mx = (int)(pw / 2 - menuContainer.getWidth()/2);
					float my = (ph - feedHeight - bottomY - menuContainer.getHeight());
					my = (my * 1 / 4 + bottomY);
					if(my <= bottomY + gap){
						my = bottomY + gap;
					}
					menuContainer.setX(mx);
					menuContainer.setY((int)my);
					float menuEnd = menuContainer.getY() + menuContainer.getHeight();
					
					
				}
			}
			else{
				// A hidden menu is detached rather than just made invisible.
				if(menuContainer.parent != null)menuContainer.parent.removeChild(menuContainer);
			}
		}

		// Badges are hidden on phones in landscape and require the badge setting; the container is
		// created once, refreshed, and pinned just above the feed.
		isVisible = DisplayConfig.isPhone && !getStage().isPortrait() ? false : true;
		isVisible = isVisible && GmtCorrectionStore.isBadgeEnabled();
		
		BadgeContainer badge = summary;
		if(isVisible && badge == null){
			badge = new BadgeContainer(app);
			summary = badge;
			summary.refreshBadges();
			addChild(badge);
		}
		if(badge != null)
			badge.setVisible(isVisible);
		if(isVisible){
			badge.validate();
			badge.setY(ph - feedHeight - badge.getHeight());
		}
		
		YoStage yostage = vm.currentView.stage;
		// In portrait the stage's screen top is 200 scaled; the HUD disclosure is 273 scaled, e.g.
		// 546 at scale 2.
		yostage.getStageModel().setScreenTopY(getStage().isPortrait() ? 200 * scale : 0);
		
		int discE = (int) (273 * scale);
		stage.setHudDisclosureY(discE);

		// The stage height excludes the feed, e.g. 1920 minus 44 gives 1876; it is shifted down by
		// feedHeight when layoutState is not 0.
		int stageH = (int) (ph - feedHeight);
		float stageY = layoutState != 0 ? feedHeight : 0;
		yostage.setBounds(0, stageY, getWidth(), stageH);
		yostage.apply();
		
		// gameBox covers the full screen when present.
		if(gameBox != null){
			gameBox.setBounds(0, 0, pw, ph);
		}

	}
	@Override
	public HudController getForecastHolder() {
		return forecastHolder;
	}

	/**
	 * Posts invalidate through the thread controller rather than calling it directly, so the
	 * layout pass runs on that controller's thread.
	 */
	private Listener<Event> optionsListener = (e)->{
		getThreadController().post(()->{invalidate();});
	};
	
	/**
	 * Defers the menu to the main thread with callSoon; the fragment is cast to MainFragment, and
	 * the null return is the result of the callable.
	 */
	private Listener<Event> moreClickListener = (e) -> {
		Engine.getInstance().mainThreadController.callSoon(()-> {
			MainFragment activity = (MainFragment)app.getFragment();
			activity.getClockController().showMenu();
			return null;
		});
	};
}
