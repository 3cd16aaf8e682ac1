package yo.app.tablet;

import rs.lib.AppLog;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.control.Control;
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
 * Tablet layout of the landscape HUD: stacks the header, forecast, time bar and inspector from the
 * top, places side panels below them, and pins the banner and badges to the bottom.
 */
public class TabletScreenController extends LandscapeHud {
    public TabletScreenController(AppController context) {
        super(context);
    }

	@Override
	protected void onInitScreen() {
		// The stage goes in first so that every HUD child added later draws above it.
		YoStage stage = this.stage;
		this.addChild(stage);
		stage.setVisible(true);

        this.hud = new HeaderSlidingPanel(this);
        this.hud.name = "hud";
        this.addChild(this.hud);

        // These controllers are only created here; most of their views are attached to the HUD
        // lazily on the first doLayout.
        this.header2 = new HudController(this.context);

        this.forecastPanel = new ForecastController(this.context);
        this.timeBar = new TimeBarController(this.context);
        this.todayPanel = new TimeIndicatorController(this);
        this.inspectorController = new InspectorMorphController(this);
        this.sunPanel = new HeaderInfoFlow(this);
        this.precipPanel = new LiveButtonController(this);
        this.uvPanel = new PrecipitationChanceWidget(this);
        this.airQualityPanel = new LandscapeViewController(this);
        this.moonPanel = new PullUpdateHandler(this);
        this.footerPanel = new SnoozePrompt(this);
        this.spacer = new DisplayObjectContainer();
        //always present for proper hud z positioning
        this.hud.addChild(this.spacer);
        this.hud.addChild(this.header2.getOrCreateButtonBar());
        this.hud.addChild(this.forecastPanel.getPanel());
        this.hud.addChild(this.timeBar.ensureTimeBar());
        this.hud.addChild(this.todayPanel.getOrCreateIndicator());

        // Flicker state 0 shows the HUD and state 1 hides it, following the saved setting.
        int state = UiSettings.isHudVisible() ?  0 : 1;
        this.hud.getFlicker().setState(state);

        // Removed again in doBeforeChildrenDispose; leaving it registered would keep this
        // controller reachable from Options.
        Options.getRead().onChange.add(this.optionsListener);

    }

    @Override
    protected void doBeforeChildrenDispose() {
        // timeBar serves as the "initialized" flag, so a second dispose, or one before
        // onInitScreen, skips the teardown and the listener removal.
        if (this.timeBar != null) {
            this.header2.disposePanels();
            this.header2 = null;
            this.forecastPanel.dispose();
            this.forecastPanel = null;
            this.timeBar.dispose();
            this.timeBar = null;
            this.todayPanel.dispose();
            this.todayPanel = null;
            this.inspectorController.detachInspector();
            this.inspectorController = null;
            this.sunPanel.dispose();
            this.sunPanel = null;
            this.precipPanel.dispose();
            this.precipPanel = null;
            this.uvPanel.dispose();
            this.uvPanel = null;
            this.airQualityPanel.dispose();
            this.airQualityPanel = null;
            Options.getRead().onChange.remove(this.optionsListener);
        }
        // Subclass teardown runs first, while children still exist, before the base class disposes
        // them.
        super.doBeforeChildrenDispose();
    }

    @Override
    protected void doLayout() {
        boolean isMirrored = LocaleManager.mirrorLayout;
        float displayScale = this.getStage().getUiManager().getScale();
        MomentHolder holder = this.context.getModel();
        boolean isHudVisible = UiSettings.isHudVisible();
        // displayScale and the model are read before this null check, so a missing stage only
        // stops the layout after those reads.
        if (this.stage == null) {
            AppLog.logSevere("View, yostage missing");
        } else {
            float width = this.getWidth();
            float height = this.getHeight();
            // A zero-size screen aborts the whole pass rather than laying panels out at zero
            // width.
            if (width == 0.0F || height == 0.0F) {
                AppLog.logSevere("AppTabletScreenController.afterPreload(), stage.width=" + width + ", stage.height=" + height);
                return;
            }

            float uiScaleOffset = 0.0F;
            this.contentPadding = 4.0F * displayScale;
            this.sideMargin = 4.0F * displayScale;
            if (this.backdrop.parent != null) {
                this.backdrop.setWidth(this.getWidth());
                this.backdrop.setHeight(this.getHeight());
            }

            var headerControl = this.header2.getOrCreateButtonBar();
            // Layout mode 2 hides the header, forecast and time bar together.
            boolean showHeader = UiSettings.isUiElementVisible("header") && this.layoutMode != 2;
            if (headerControl != null) {
                headerControl.setVisible(showHeader);
            }
            if (showHeader) {
                headerControl.setX(0.0F);
                headerControl.setY((float) Math.floor(0.0F));
                headerControl.setSize(width, (float) Math.floor(64.0F * displayScale));
                // uiScaleOffset accumulates the heights of the top bars, so each following bar
                // starts at the running total. At scale 2, for example, the header adds floor(128)
                // = 128.
                uiScaleOffset += headerControl.getHeight();
            }

            var forecastControl = this.forecastPanel.getPanel();
            boolean showForecast = UiSettings.isUiElementVisible("forecastPanel") && this.layoutMode != 2;
            if (forecastControl != null) {
                forecastControl.setVisible(showForecast);
            }
            if (showForecast) {
                this.forecastPanel.peekPanel().setRoundTop(this.getStage().isRoundTop());
                forecastControl.setWidth(width);
                // Validation comes before positioning so that getHeight reflects the new width
                // when it is added to the offset.
                forecastControl.validate();
                forecastControl.setX(0.0F);
                forecastControl.setY((float) Math.floor(uiScaleOffset));
                uiScaleOffset += forecastControl.getHeight();
            }


            var timeBarControl = this.timeBar.ensureTimeBar();
            boolean showTimeBar = UiSettings.isUiElementVisible("timeBar") && this.layoutMode != 2;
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
            // With analytics enabled the HUD may slide an extra 70 dp below the bars.
            if (AppLog.analyticsEnabled) {
                hudCieling = uiScaleOffset + 70.0F * displayScale;
            } else {
                hudCieling = uiScaleOffset;
            }

            this.hud.setMaxOffset(hudCieling);
            float uiHorizontalSize = width - this.sideMargin;
            var folder = this.inspectorController.getInspectorFolder();
            // The inspector is built on the first layout only. It is inserted before the spacer so
            // that it stays beneath panels added to the HUD afterwards.
            if (folder == null) {
                ClassicInspector classicInspector = new ClassicInspector(holder.getMoment());
                classicInspector.allowClip = AppConfig.defaultEnabled;
                classicInspector.setInteractive(true);
                TemperatureIndicator tempIndicator = new TemperatureIndicator(holder.getMoment());
                folder = this.inspectorController.attachInspector(classicInspector, tempIndicator);
                int index = this.hud.getChildren().indexOf(this.spacer);
                this.hud.addChildAt(folder, index);
            }

            if (this.myWasResized) {
                folder.wasRotated();
            }

            if (folder != null) {
                folder.setVisible(true);
            }

            // The temperature indicator expands only while the HUD is visible and the device is
            // not a phone.
            boolean isExpandable = isHudVisible && !DeviceInfo.isPhone();
            this.inspectorController.getTemperatureIndicator().setExpandable(isExpandable);
            // From here on folder is non-null, because it was attached above when it was missing.
            folder.setWidth(width);
            folder.setStageHorizontalMargin((int) this.sideMargin);
            folder.validate();
            folder.setX(0.0F);
            folder.setY(uiScaleOffset + this.contentPadding);
            float headerPosition = folder.getY() + folder.getHeight();
            float panelHorizontalOffset = folder.getView().getX() - this.sideMargin;
            // headerPosition tracks the lowest bottom edge of the HUD content. A hidden HUD starts
            // it from 0, so only the side panels determine the HUD height.
            if (!isHudVisible) {
                headerPosition = 0.0F;
            }

            int inspectorSideMarginSize = (int) (hudCieling + this.contentPadding);
            int sunInfoPos = (int) (hudCieling + this.contentPadding);
            var indicator = this.todayPanel.getOrCreateIndicator();
            if (indicator != null) {
                indicator.setVisible(true);
            }

            indicator.validate();
            indicator.setX((float) ((int) this.sideMargin));
            float todayYPos = (float) ((int) (uiScaleOffset + this.contentPadding));
            indicator.setY(todayYPos);
            float moonPanelYPos = todayYPos + indicator.getHeight();
            // In left-to-right layouts the side panels go below the today indicator. In mirrored
            // layouts they start at hudCieling plus padding instead.
            if (!isMirrored) {
                sunInfoPos = (int) (moonPanelYPos + this.contentPadding);
            }

            if (moonPanelYPos > headerPosition) {
                headerPosition = moonPanelYPos;
            }

            var moonPanelControl = this.moonPanel.getView();
            if (moonPanelControl.parent == null) {
                this.hud.addChild(moonPanelControl);
            }

            // The moon panel is centered on the screen by default. When the inspector reaches
            // below the top bars, it is centered in the gap between the today indicator and the
            // inspector view.
            float moonXPos = width / 2.0F;
            if (uiScaleOffset < folder.getView().getY() + folder.getView().getHeight() + this.contentPadding) {
                moonXPos = (this.todayPanel.getIndicator().getX() + this.todayPanel.getIndicator().getWidth() + this.sideMargin + folder.getView().getX() - this.sideMargin) / 2.0F;
            }

            this.moonPanel.setOffsets((int) moonXPos, (int) uiScaleOffset);

            float sideMarginSize = (float)Math.floor((double)this.sideMargin);
            moonPanelYPos = (float)Math.floor((double)(moonPanelYPos + this.contentPadding));
            var precipitationControl = this.precipPanel.getButton();
            if (precipitationControl == null) {
                precipitationControl = this.precipPanel.createButton();
                this.hud.addChild(precipitationControl);
            }

            precipitationControl.validate();
            // The shown and hidden x positions mirror for right-to-left locales. The hidden
            // position places the button just off the matching screen edge.
            this.precipPanel.setShownX(isMirrored ? (int) (this.getWidth() - precipitationControl.getWidth() - this.sideMargin) : (int) sideMarginSize);
            this.precipPanel.setHiddenX(isMirrored ? (int) this.getWidth() : -((int) precipitationControl.getWidth()));
            this.precipPanel.updateVisibility();
            precipitationControl.setY((float) sunInfoPos);
            // Despite its name this value is a y coordinate: the bottom of the precipitation
            // button plus padding, where the next side panel starts.
            int precipitationPanelXPos = (int)(precipitationControl.getHeight() + this.contentPadding + (float)sunInfoPos);
            float nextY = (float)precipitationPanelXPos;
            if (nextY > headerPosition) {
                headerPosition = nextY;
            }

            // heightOffset and precipitationPanelXPos advance down the side column only when the
            // UV and air quality panels are visible, so hidden panels take no space.
            int heightOffset = precipitationPanelXPos;
            var uvPanelControl = this.uvPanel.getContainer();
            if (uvPanelControl.isVisible()) {
                if (uvPanelControl.parent == null) {
                    this.hud.addChild(uvPanelControl);
                }

                uvPanelControl.validate();
                uvPanelControl.setX(isMirrored ? (float)((int)(this.getWidth() - uvPanelControl.getWidth() - this.sideMargin)) : (float)((int)sideMarginSize));
                uvPanelControl.setY((float)precipitationPanelXPos);
                heightOffset = (int)((float)precipitationPanelXPos + uvPanelControl.getHeight() + this.contentPadding);
                nextY = (float)heightOffset;
                if (nextY > headerPosition) {
                    headerPosition = nextY;
                }
            }

            var airQualityControl = this.airQualityPanel.getView();
            if (this.airQualityPanel.isVisible()) {
                if (airQualityControl.parent == null) {
                    this.hud.addChild(airQualityControl);
                }

                airQualityControl.validate();
                this.airQualityPanel.setShownX(isMirrored ? (int) (this.getWidth() - airQualityControl.getWidth() - this.sideMargin) : (int) sideMarginSize);
                this.airQualityPanel.setHiddenX(isMirrored ? (int) this.getWidth() : -(int)airQualityControl.getWidth());
                airQualityControl.setY((float)heightOffset);
                precipitationPanelXPos= (int)((float)heightOffset + airQualityControl.getHeight() + this.contentPadding);
                nextY = (float)precipitationPanelXPos;
                if (nextY > headerPosition) {
                    headerPosition = nextY;
                }
            }

            // The sun info flow, tips and alert are laid out by nextY, which restarts just below
            // the top bars and is separate from the side column.
            nextY = uiScaleOffset + this.contentPadding;
            Control sunPanelControl = this.sunPanel.infoFlow;
            if (sunPanelControl != null) {
                if (sunPanelControl.parent == null) {
                    this.hud.addChild(sunPanelControl);
                }

                this.sunPanel.layoutItems(nextY);
                nextY += this.sunPanel.infoFlow.getHeight();
            }

            var tipsPanelView = this.tipsPanel.invalidateLayout();
            if (tipsPanelView != null && tipsPanelView.isVisible()) {
                tipsPanelView.setX(0.0F);
                tipsPanelView.setY(nextY);
                tipsPanelView.setWidth(this.myWidth);
                nextY += tipsPanelView.getHeight() + this.contentPadding;
            }

            var alertContent = this.alertPanel.getContent();
            if (alertContent != null && alertContent.isVisible()) {
                alertContent.setX(140.0F * displayScale);
                alertContent.setY(nextY + 12.0F * displayScale);
                nextY += alertContent.getHeight() + this.contentPadding;
            }

            // The HUD height becomes the lowest bottom edge found among its panels.
            this.hud.setSize(width, headerPosition);
            boolean isGpsOnly = !GmtCorrectionStore.isPurchased() && !StartupSettings.getInitializer() && !AppLog.fileLogging && !AppLog.profiling;
            var banner = this.banner;
            // The banner is created once when first needed and is afterwards only shown or hidden.
            if (isGpsOnly && banner == null) {
                this.banner = new SocialLinks(this);
                banner = this.banner;
                this.banner.setHeight(32.0F * displayScale);
                this.banner.setBackgroundVisible(true);
                this.addChild(banner);
            }

            if (banner != null) {
                banner.setVisible(isGpsOnly);
            }

            // footerHeightOffset reserves the banner's height at the bottom for the snooze prompt
            // and the badges.
            float footerHeightOffset = 0.0F;
            if (isGpsOnly) {
                banner.setWidth(width);
                banner.validate();
                banner.setX(0.0F);
                banner.setY(this.getHeight() - banner.getHeight());
                footerHeightOffset += banner.getHeight();
            }

            float snoozePanelX = 0.0F;
            var snoozePanelView = this.footerPanel.getView();
            if (snoozePanelView != null) {
                if (snoozePanelView.isVisible()) {
                    if (snoozePanelView.parent == null) {
                        this.addChild(snoozePanelView);
                    }
                    if (snoozePanelView.isVisible()) {
                        snoozePanelView.validate();
                        snoozePanelView.setX((int) (width / 2 - snoozePanelView.getWidth() / 2));
                        float maxCeiling = height - footerHeightOffset - nextY - snoozePanelView.getHeight();
                        // The prompt is placed a quarter of the way into the free space between
                        // nextY and the footer, and never closer than one padding to nextY. For
                        // example, with 400 px free it goes 100 px below nextY.
                        float yPos = nextY + maxCeiling * 1 / 4;
                        if (yPos <= nextY + this.contentPadding) {
                            yPos = nextY + this.contentPadding;
                        }

                        snoozePanelView.setY((int) yPos);
                        snoozePanelX = snoozePanelView.getY() + snoozePanelView.getHeight();
                    }
                } else {
                    // A hidden snooze prompt is detached from the display tree, not just left
                    // invisible.
                    if (snoozePanelView.parent != null) {
                        snoozePanelView.parent.removeChild(snoozePanelView);
                    }
                }
            }

            boolean isBadgeEnabled = GmtCorrectionStore.isBadgeEnabled();
            var promoPanel = this.promoPanel;
            if (isBadgeEnabled && promoPanel == null) {
                this.promoPanel = new BadgeContainer(this.context);
                promoPanel = this.promoPanel;
                this.promoPanel.refreshBadges();
                this.addChild(promoPanel);
            }

            if (promoPanel != null) {
                promoPanel.setVisible(isBadgeEnabled);
            }

            if (isBadgeEnabled) {
                promoPanel.validate();
                promoPanel.setY(this.getHeight() - footerHeightOffset - promoPanel.getHeight());
            }

            // The stage's screen top and HUD disclosure line are fixed at 219 dp, regardless of
            // the measured HUD height.
            this.stage.getStageModel().setScreenTopY(219.0F * displayScale);
            this.stage.setHudDisclosureY((int) (219.0F * displayScale));
            int stageHeight = (int) this.getHeight();
            this.stage.setBounds(0.0F, 0.0F, width, stageHeight);
            if (this.overlay != null) {
                this.overlay.setBounds(0.0F, 0.0F, this.stage.getWidth(), this.stage.getHeight());
            }

        }
    }



    /**
     * Option changes may arrive on another thread. The relayout is therefore queued onto this
     * controller's thread.
     */
    private Listener<Event> optionsListener = (Listener<Event>) e->{
        this.getThreadController().queueEvent(() -> {
           this.invalidate();
            return null;
        });
    };
}
