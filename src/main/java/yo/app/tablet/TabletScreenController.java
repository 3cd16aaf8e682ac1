/*
 * Builds and lays out the tablet HUD over the YoStage. onInitScreen creates the controllers and
 * puts their views into the sliding header panel, doLayout positions the views from top to bottom,
 * and doBeforeChildrenDispose releases them. doLayout stacks the header bar, forecast panel and
 * time bar, adding their heights into uiScaleOffset. It then places the inspector, time indicator,
 * side column, info flow, tips, alert, snooze prompt, banner and badges below or beside that
 * stack, growing headerPosition to the lowest bottom so the header panel can be sized. Any change
 * to read options schedules a new layout through invalidate.
 */
package yo.app.tablet;

import rs.lib.AppLog;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.control.Control;
import rs.lib.gl.display.Box;
import rs.lib.locale.LocaleManager;

import app.AppController;
import yo.app.moment.MomentHolder;
import app.view.InspectorMorphController;
import yo.app.badge.BadgeContainer;
import yo.app.hud.ForecastController;
import yo.app.hud.HeaderInfoFlow;
import yo.app.hud.HeaderSlidingPanel;
import yo.app.hud.HudController;
import yo.app.hud.LandscapeHud;
import yo.app.hud.LandscapeViewController;
import yo.app.hud.LiveButtonController;
import yo.app.hud.PrecipitationChanceWidget;
import yo.app.hud.PullUpdateHandler;
import yo.app.hud.SnoozePrompt;
import yo.app.hud.TimeBarController;
import yo.app.hud.TimeIndicatorController;
import yo.app.social.SocialLinks;
import yo.host.startup.AppConfig;
import rs.lib.android.util.DeviceInfo;
import yo.host.settings.GmtCorrectionStore;
import yo.host.startup.settings.StartupSettings;
import yo.host.settings.UiSettings;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.inspector.classic.ClassicInspector;
import yo.lib.model.repository.Options;

/**
 * Tablet variant of LandscapeHud; header, toolbar, pager, tipsPanel and the other view fields it
 * fills are declared by the parent.
 */
public class TabletScreenController extends LandscapeHud {
    /** The gap between stacked panels, and the margin at the screen's sides, set by each layout. */
    private float contentPadding;
    private float sideMargin;
    /** A background under the whole HUD; none is added on tablets, so it stays out of the layout. */
    private final Box backdrop = new Box();

    public TabletScreenController(AppController context) {
        super(context);
    }

	@Override
	protected void onInitScreen() {
		YoStage stage = this.stage;
		this.addChild(stage);
		stage.setVisible(true);

        this.header = new HeaderSlidingPanel(this);
        this.header.name = "hud";
        this.addChild(this.header);

        this.forecastHolder = new HudController(this.app);

        this.forecastController = new ForecastController(this.app);
        this.toolbar = new TimeBarController(this.app);
        this.controls = new TimeIndicatorController(this);
        this.infoPanel = new InspectorMorphController(this);
        this.sideBar = new HeaderInfoFlow(this);
        this.sceneView = new LiveButtonController(this);
        this.weatherView = new PrecipitationChanceWidget(this);
        this.lightView = new LandscapeViewController(this);
        this.pager = new PullUpdateHandler(this);
        this.menuPanel = new SnoozePrompt(this);
        this.loader = new DisplayObjectContainer();
        //always present for proper hud z positioning
        this.header.addChild(this.loader);
        this.header.addChild(this.forecastHolder.getOrCreateButtonBar());
        this.header.addChild(this.forecastController.getPanel());
        this.header.addChild(this.toolbar.ensureTimeBar());
        this.header.addChild(this.controls.getOrCreateIndicator());

        // Flicker index 0 is selected when the HUD setting is visible, 1 when it is hidden.
        int state = UiSettings.isHudVisible() ?  0 : 1;
        this.header.getFlicker().setSelectedIndex(state);

        // Registered here and removed in doBeforeChildrenDispose, so a disposed screen no longer
        // schedules layouts.
        Options.getRead().onChange.add(this.optionsListener);

    }

    @Override
    protected void doBeforeChildrenDispose() {
        // A non-null toolbar marks a screen that was initialized and not yet released; the listed
        // controllers are released and nulled together, so a second call skips this block.
        if (this.toolbar != null) {
            this.forecastHolder.disposePanels();
            this.forecastHolder = null;
            this.forecastController.dispose();
            this.forecastController = null;
            this.toolbar.dispose();
            this.toolbar = null;
            this.controls.dispose();
            this.controls = null;
            this.infoPanel.detachInspector();
            this.infoPanel = null;
            this.sideBar.dispose();
            this.sideBar = null;
            this.sceneView.detach();
            this.sceneView = null;
            this.weatherView.dispose();
            this.weatherView = null;
            this.lightView.dispose();
            this.lightView = null;
            Options.getRead().onChange.remove(this.optionsListener);
        }
        super.doBeforeChildrenDispose();
    }

    @Override
    protected void doLayout() {
        boolean isMirrored = LocaleManager.mirrorLayout;
        float displayScale = this.getStage().getViewController().getScale();
        MomentHolder holder = this.app.getModel();
        boolean isHudVisible = UiSettings.isHudVisible();
        if (this.stage == null) {
            AppLog.logSevere("View, yostage missing");
        } else {
            float width = this.getWidth();
            float height = this.getHeight();
            // A zero width or height means the screen has no size yet; layout stops and earlier
            // positions stay.
            if (width == 0.0F || height == 0.0F) {
                AppLog.logSevere("AppTabletScreenController.afterPreload(), stage.width=" + width + ", stage.height=" + height);
                return;
            }

            float uiScaleOffset = 0.0F;
            // Both are 4 scaled units, e.g. 8 at display scale 2.
            this.contentPadding = 4.0F * displayScale;
            this.sideMargin = 4.0F * displayScale;
            if (this.backdrop.parent != null) {
                this.backdrop.setWidth(this.getWidth());
                this.backdrop.setHeight(this.getHeight());
            }

            var headerControl = this.forecastHolder.getOrCreateButtonBar();
            // Each top bar is hidden when its UI element setting is off or layoutState is 2, and a
            // hidden bar adds nothing to uiScaleOffset.
            boolean showHeader = UiSettings.isUiElementVisible("header") && this.layoutState != 2;
            if (headerControl != null) {
                headerControl.setVisible(showHeader);
            }
            if (showHeader) {
                headerControl.setX(0.0F);
                headerControl.setY((float) Math.floor(0.0F));
                // The header bar is 64 scaled units high, floored, e.g. 96 at scale 1.5.
                headerControl.setSize(width, (float) Math.floor(64.0F * displayScale));
                uiScaleOffset += headerControl.getHeight();
            }

            var forecastControl = this.forecastController.getPanel();
            boolean showForecast = UiSettings.isUiElementVisible("forecastPanel") && this.layoutState != 2;
            if (forecastControl != null) {
                forecastControl.setVisible(showForecast);
            }
            if (showForecast) {
                this.forecastController.peekPanel().setRoundTop(this.getStage().isPortrait());
                forecastControl.setWidth(width);
                // Validated after the width is set so that getHeight, added to the stack below,
                // matches the new width.
                forecastControl.validate();
                forecastControl.setX(0.0F);
                forecastControl.setY((float) Math.floor(uiScaleOffset));
                uiScaleOffset += forecastControl.getHeight();
            }


            var timeBarControl = this.toolbar.ensureTimeBar();
            boolean showTimeBar = UiSettings.isUiElementVisible("timeBar") && this.layoutState != 2;
            if (timeBarControl != null) {
                timeBarControl.setVisible(showTimeBar);
            }
            if (showTimeBar) {
                timeBarControl.setWidth(width);
                timeBarControl.validate();
                timeBarControl.setX(0.0F);
                timeBarControl.setY((float) Math.floor(uiScaleOffset));
                uiScaleOffset += timeBarControl.getHeight();
            }

            float hudCieling;
            // hudCieling, the header's max offset, adds 70 scaled units to the bar stack when
            // analytics is enabled; bars of 96 and 60 at scale 1.5 give 156 + 105 = 261.
            if (AppLog.analyticsEnabled) {
                hudCieling = uiScaleOffset + 70.0F * displayScale;
            } else {
                hudCieling = uiScaleOffset;
            }

            this.header.setMaxOffset(hudCieling);
            float uiHorizontalSize = width - this.sideMargin;
            var folder = this.infoPanel.getInspectorFolder();
            if (folder == null) {
                // The inspector and temperature indicator are built on the first layout only, both
                // over the holder's moment model.
                ClassicInspector classicInspector = new ClassicInspector(holder.getMoment());
                classicInspector.allowClip = AppConfig.defaultEnabled;
                classicInspector.setInteractive(true);
                TemperatureIndicator tempIndicator = new TemperatureIndicator(holder.getMoment());
                folder = this.infoPanel.attachInspector(classicInspector, tempIndicator);
                // Inserting at the loader's index puts the folder beneath the loader and the bars
                // added after it.
                int index = this.header.getChildren().indexOf(this.loader);
                this.header.addChildAt(folder, index);
            }

            if (this.myWasResized) {
                folder.wasRotated();
            }

            if (folder != null) {
                folder.setVisible(true);
            }

            // The temperature indicator is expandable only while the HUD is visible and the device
            // is not a phone.
            boolean isExpandable = isHudVisible && !DeviceInfo.isPhone();
            this.infoPanel.getTemperatureIndicator().setExpandable(isExpandable);
            folder.setWidth(width);
            folder.setStageHorizontalMargin((int) this.sideMargin);
            folder.validate();
            folder.setX(0.0F);
            folder.setY(uiScaleOffset + this.contentPadding);
            float headerPosition = folder.getY() + folder.getHeight();
            float panelHorizontalOffset = folder.getView().getX() - this.sideMargin;
            // With the HUD hidden the inspector's bottom does not count toward the header height,
            // though later panels can still raise it.
            if (!isHudVisible) {
                headerPosition = 0.0F;
            }

            int inspectorSideMarginSize = (int) (hudCieling + this.contentPadding);
            int sunInfoPos = (int) (hudCieling + this.contentPadding);
            var indicator = this.controls.getOrCreateIndicator();
            if (indicator != null) {
                indicator.setVisible(true);
            }

            indicator.validate();
            indicator.setX((int) this.sideMargin);
            // The time indicator sits one padding under the bar stack at the side margin; its
            // bottom starts the side column in left-to-right layouts, while mirrored layouts keep
            // sunInfoPos at hudCieling plus padding.
            float todayYPos = (int) (uiScaleOffset + this.contentPadding);
            indicator.setY(todayYPos);
            float moonPanelYPos = todayYPos + indicator.getHeight();
            if (!isMirrored) {
                sunInfoPos = (int) (moonPanelYPos + this.contentPadding);
            }

            if (moonPanelYPos > headerPosition) {
                headerPosition = moonPanelYPos;
            }

            var moonPanelControl = this.pager.getView();
            if (moonPanelControl.parent == null) {
                this.header.addChild(moonPanelControl);
            }

            float moonXPos = width / 2.0F;
            // When the bar stack ends above the inspector view's bottom plus padding, the pager is
            // centred between the indicator's right edge and the inspector view's left edge, not
            // at half the width; indicator right 200, margin 8 and inspector x 600 give (200 + 8 +
            // 600 - 8) / 2 = 400.
            if (uiScaleOffset < folder.getView().getY() + folder.getView().getHeight() + this.contentPadding) {
                moonXPos = (this.controls.getIndicator().getX() + this.controls.getIndicator().getWidth() + this.sideMargin + folder.getView().getX() - this.sideMargin) / 2.0F;
            }

            this.pager.setOffsets((int) moonXPos, (int) uiScaleOffset);

            float sideMarginSize = (float)Math.floor(this.sideMargin);
            moonPanelYPos = (float)Math.floor(moonPanelYPos + this.contentPadding);
            var precipitationControl = this.sceneView.getButton();
            // The button is created once and added to the header; later layouts only reposition
            // it.
            if (precipitationControl == null) {
                precipitationControl = this.sceneView.createButton();
                this.header.addChild(precipitationControl);
            }

            precipitationControl.validate();
            // Mirrored layouts pin the button to the right margin and hide it past the right edge;
            // otherwise it sits at the left margin and hides off the left edge by its own width.
            this.sceneView.setShownX(isMirrored ? (int) (this.getWidth() - precipitationControl.getWidth() - this.sideMargin) : (int) sideMarginSize);
            this.sceneView.setHiddenX(isMirrored ? (int) this.getWidth() : -((int) precipitationControl.getWidth()));
            this.sceneView.updateVisibility();
            precipitationControl.setY(sunInfoPos);
            // The bottom of the precipitation button plus padding, where the next side panel
            // starts.
            int sidePanelY = (int)(precipitationControl.getHeight() + this.contentPadding + sunInfoPos);
            float nextY = sidePanelY;
            if (nextY > headerPosition) {
                headerPosition = nextY;
            }

            // heightOffset and sidePanelY advance down the side column only when the
            // UV and air quality panels are visible, so hidden panels take no space.
            int heightOffset = sidePanelY;
            var uvPanelControl = this.weatherView.getContainer();
            if (uvPanelControl.isVisible()) {
                if (uvPanelControl.parent == null) {
                    this.header.addChild(uvPanelControl);
                }

                uvPanelControl.validate();
                uvPanelControl.setX(isMirrored ? (int)(this.getWidth() - uvPanelControl.getWidth() - this.sideMargin) : (int)sideMarginSize);
                uvPanelControl.setY(sidePanelY);
                heightOffset = (int)(sidePanelY + uvPanelControl.getHeight() + this.contentPadding);
                nextY = heightOffset;
                if (nextY > headerPosition) {
                    headerPosition = nextY;
                }
            }

            var airQualityControl = this.lightView.getView();
            // The air quality panel follows the UV panel, or takes its place at sidePanelY when
            // the UV panel is hidden, with the same shown and hidden positions as the button.
            if (this.lightView.isVisible()) {
                if (airQualityControl.parent == null) {
                    this.header.addChild(airQualityControl);
                }

                airQualityControl.validate();
                this.lightView.setShownX(isMirrored ? (int) (this.getWidth() - airQualityControl.getWidth() - this.sideMargin) : (int) sideMarginSize);
                this.lightView.setHiddenX(isMirrored ? (int) this.getWidth() : -(int)airQualityControl.getWidth());
                airQualityControl.setY(heightOffset);
                sidePanelY= (int)(heightOffset + airQualityControl.getHeight() + this.contentPadding);
                nextY = sidePanelY;
                if (nextY > headerPosition) {
                    headerPosition = nextY;
                }
            }

            // The centre column restarts one padding under the bar stack: info flow, then tips,
            // then alert, each moving nextY down.
            nextY = uiScaleOffset + this.contentPadding;
            Control sunPanelControl = this.sideBar.infoFlow;
            if (sunPanelControl != null) {
                if (sunPanelControl.parent == null) {
                    this.header.addChild(sunPanelControl);
                }

                // layoutItems gets the top and places the flow's items; its height then moves
                // nextY with no padding added.
                this.sideBar.layoutItems(nextY);
                nextY += this.sideBar.infoFlow.getHeight();
            }

            var tipsPanelView = this.tipsPanel.getView();
            if (tipsPanelView != null && tipsPanelView.isVisible()) {
                tipsPanelView.setX(0.0F);
                tipsPanelView.setY(nextY);
                tipsPanelView.setWidth(this.myWidth);
                nextY += tipsPanelView.getHeight() + this.contentPadding;
            }

            var alertContent = this.sideStatus.getView();
            if (alertContent != null && alertContent.isVisible()) {
                // The alert is drawn 140 scaled units from the left and 12 below nextY, while
                // nextY itself moves by the alert's height plus padding.
                alertContent.setX(140.0F * displayScale);
                alertContent.setY(nextY + 12.0F * displayScale);
                nextY += alertContent.getHeight() + this.contentPadding;
            }

            // The header is sized to the lowest panel bottom found above, so its height follows
            // whichever column reaches furthest down.
            this.header.setSize(width, headerPosition);
            // isGpsOnly holds only with no GmtCorrectionStore purchase, no startup initializer and
            // neither file logging nor profiling; the banner is created once and afterwards only
            // shown or hidden.
            boolean isGpsOnly = !GmtCorrectionStore.isPurchased() && !StartupSettings.getInitializer() && !AppLog.fileLogging && !AppLog.profiling;
            var banner = this.dataFeed;
            if (isGpsOnly && banner == null) {
                this.dataFeed = new SocialLinks(this);
                banner = this.dataFeed;
                this.dataFeed.setHeight(32.0F * displayScale);
                this.dataFeed.setBackgroundVisible(true);
                this.addChild(banner);
            }

            if (banner != null) {
                banner.setVisible(isGpsOnly);
            }

            // footerHeightOffset reserves the banner's height at the bottom for the snooze prompt
            // and badges.
            float footerHeightOffset = 0.0F;
            if (isGpsOnly) {
                banner.setWidth(width);
                banner.validate();
                banner.setX(0.0F);
                banner.setY(this.getHeight() - banner.getHeight());
                footerHeightOffset += banner.getHeight();
            }

            float snoozePanelBottom = 0.0F;
            var snoozePanelView = this.menuPanel.getView();
            if (snoozePanelView != null) {
                if (snoozePanelView.isVisible()) {
                    if (snoozePanelView.parent == null) {
                        this.addChild(snoozePanelView);
                    }
                    if (snoozePanelView.isVisible()) {
                        snoozePanelView.validate();
                        snoozePanelView.setX((int) (width / 2 - snoozePanelView.getWidth() / 2));
                        // The prompt is centred and placed a quarter of the way down the free
                        // space between nextY and the footer, but never closer than one padding to
                        // nextY; height 800, footer 48, nextY 300 and prompt 100 leave 352 free,
                        // so y is 300 + 88 = 388.
                        float maxCeiling = height - footerHeightOffset - nextY - snoozePanelView.getHeight();
                        float yPos = nextY + maxCeiling * 1 / 4;
                        if (yPos <= nextY + this.contentPadding) {
                            yPos = nextY + this.contentPadding;
                        }

                        snoozePanelView.setY((int) yPos);
                        snoozePanelBottom = snoozePanelView.getY() + snoozePanelView.getHeight();
                    }
                } else {
                    // A hidden prompt is taken out of the display list, and it is added back when
                    // it shows again.
                    if (snoozePanelView.parent != null) {
                        snoozePanelView.parent.removeChild(snoozePanelView);
                    }
                }
            }

            boolean isBadgeEnabled = GmtCorrectionStore.isBadgeEnabled();
            var promoPanel = this.summary;
            // Badges are created and refreshed once, the first time they are enabled; after that
            // only their visibility changes.
            if (isBadgeEnabled && promoPanel == null) {
                this.summary = new BadgeContainer(this.app);
                promoPanel = this.summary;
                this.summary.refreshBadges();
                this.addChild(promoPanel);
            }

            if (promoPanel != null) {
                promoPanel.setVisible(isBadgeEnabled);
            }

            if (isBadgeEnabled) {
                promoPanel.validate();
                // Badges sit flush above the banner, or on the screen's bottom edge when no banner
                // is shown.
                promoPanel.setY(this.getHeight() - footerHeightOffset - promoPanel.getHeight());
            }

            // Screen top and HUD disclosure both use a fixed 219 scaled units, not the header
            // height computed above.
            this.stage.getStageModel().setScreenTopY(219.0F * displayScale);
            this.stage.setHudDisclosureY((int) (219.0F * displayScale));
            int stageHeight = (int) this.getHeight();
            // The stage fills the whole screen under the HUD, and gameBox, when present, takes the
            // stage's size.
            this.stage.setBounds(0.0F, 0.0F, width, stageHeight);
            if (this.gameBox != null) {
                this.gameBox.setBounds(0.0F, 0.0F, this.stage.getWidth(), this.stage.getHeight());
            }

        }
    }



    /**
     * The relayout is passed to the thread controller with callSoon instead of invalidating inside
     * the change event; the block returns null because the call takes a value.
     */
    private Listener<Event> optionsListener = e->{
        this.getThreadController().callSoon(() -> {
           this.invalidate();
            return null;
        });
    };
}
