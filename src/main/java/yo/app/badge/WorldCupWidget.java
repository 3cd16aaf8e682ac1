/*
 * Badge that shows a spinning soccer ball during the tournament window, plus a day count in the
 * three days before it. Visibility is recomputed when the badge is added to the stage, on each day
 * change of the moment model, and on refresh, using the moment's time zone. While on stage, a
 * timer spins the ball and, after a one-second delay under certain host settings, shows a tooltip
 * that follows layout changes. Tapping the ball cancels or hides the tip, attaches a football game
 * screen if none exists, and schedules HostSettings.apply on the main thread.
 */
package yo.app.badge;

import java.util.Calendar;

import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.core.BuildFlags;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.core.display.font.FontStyle;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.l.c.host.ViewController;
import rs.lib.gl.control.Tooltip;
import rs.lib.gl.display.ScaleParams;
import rs.lib.gl.display.TapListener;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.TextureSprite2;
import rs.lib.texture.text.TextField;
import rs.lib.time.IsoCalendar;
import rs.lib.time.TimeUtils;

import app.AppController;
import app.controller.AppViewController;
import yo.app.animation.physics.FootballScreen;
import yo.app.hud.LandscapeHud;
import yo.host.settings.GmtCorrectionStore;
import yo.host.settings.store.HostSettings;
import yo.host.skin.SkinLoader;
import yo.lib.gl.GlResources;
import yo.lib.model.location.moment.MomentModel;

public class WorldCupWidget extends Badge {
	private AppController app;
	private MomentModel momentModel;
	private Tooltip tooltip;
	private boolean active;
	private TextureSprite2 ball;
	private TextField daysLabel;
	private float ballWidth;
	private RsTimer ticker;

	private long startDate;
	private long endDate;

	public WorldCupWidget(AppController app) {
		this.app = app;
		SpriteAtlas atlas = GlResources.getInstance().uiAtlas;
		this.momentModel = this.app.getModel().getMoment();
		final ViewController controller = this.app.getView().getStage().getViewController();
		float scale = controller.getScale();

		ball = new TextureSprite2(atlas.getRegion("soccer-ball"));
		ball.name = "ball";
		ball.setPivotX(ball.getWidth() / 2);
		ball.setPivotY(ball.getHeight() / 2);

		setInteractive(true);
		touchDispatcher.attach(this, onTouch);
		
		// Enlarges the tap target to at least 50 by 50 pixels at scale 1, since the ball itself is
		// only one text line tall.
		this.minTouchWidth = 50 * scale;
		this.minTouchHeight = 50  * scale;

		addChild(ball);

		final FontStyle textFormat = controller.getStageHolder().getTextFormat();
		TextField daysLabel = new TextField(textFormat);
		daysLabel.setText("?");
		daysLabel.spacing = 0;
		
		ScaleParams efp = new ScaleParams(0x888888, 0.8f);
		efp.scaleY = efp.scaleX = 2;
		daysLabel.setScaleParams(efp);
		addChild(daysLabel);
		
		this.daysLabel = daysLabel;
		addChild(this.daysLabel);
		
		float lineHeight = textFormat.getLineHeight();
		// Scales the ball so its height equals one text line. ballWidth is read after scaling and
		// drives the layout.
		float sprScale = lineHeight * 1 / ball.getHeight();

		ball.setScaleX(sprScale);
		ball.setScaleY(sprScale);
		this.ballWidth = ball.getWidth();
		
		this.ticker = new RsTimer(16);
		
		// Calendar months are zero-based, so 5 is June and 6 is July; both dates are taken in GMT
		// before being compared against the current time shifted by the moment's zone offset.
		Calendar cal = IsoCalendar.createGmtCalendar();
		cal.set(Calendar.YEAR, 2018);
		cal.set(Calendar.MONTH, 5);
		cal.set(Calendar.DAY_OF_MONTH, 14);
		this.startDate = cal.getTimeInMillis();

		cal.set(Calendar.YEAR, 2018);
		cal.set(Calendar.MONTH, 6);
		cal.set(Calendar.DAY_OF_MONTH, 14);
		this.endDate = cal.getTimeInMillis();
		
		if ((BuildFlags.debugMode)) {
		}
	}
	
	@Override
	protected void doDispose() {
		touchDispatcher.detach();
		if(tooltip != null){
			tooltip.dispose();
			tooltip = null;
		}
		super.doDispose();
	}

	@Override
	protected void doStageAdded () {
		momentModel.day.onChange.add(this.dayListener);
		this.ticker.getTickSignal().add(this.tickListener);
		
		this.ticker.start();
		updateVisibility();
		
		// When host settings are not enabled and a GMT correction is needed, tipTimeout is set one
		// second ahead. The tick listener checks it, and -1 means nothing is pending.
		if (!HostSettings.isEnabled() && GmtCorrectionStore.isNeeded()) {
			// start showing tip in one second
			this.tipTimeout = System.currentTimeMillis() + 1000;
		}
		
		this.app.getView().currentView.getOnAfterLayout().add(this.visibilityListener);
	}
	
	@Override
	protected void doStageRemoved () {
		this.app.getView().currentView.getOnAfterLayout().remove(this.visibilityListener);
		
		momentModel.day.onChange.remove(this.dayListener);
		ticker.getTickSignal().remove(this.tickListener);
		ticker.stop();
	}

	@Override
	protected void doLayout() {
		// With scale 1 and a ball 20 wide, gap is 4 and the ball centre sits at (18, 10). The
		// label then starts at 32, and the badge is 28 plus the text width wide and 24 tall.
		final ViewController controller = this.app.getView().getStage().getViewController();
		float scale = controller.getScale();
		float gap = 4 * scale;
		ball.setX((int)(gap * 2 + ballWidth / 2));
		ball.setY((int)(ballWidth / 2));

		daysLabel.setX((int)(ball.getX() + ballWidth / 2 + gap));
		daysLabel.setY((int)(ball.getY() - daysLabel.getTextHeight() / 2));
		
		setSize(gap * 2 + ballWidth + daysLabel.getTextWidth(), gap + ballWidth);
	}

	@Override
	public void refresh(){
		updateVisibility();
	}

	private void updateVisibility(){
		// Shifts the current time by the moment's zone offset, so the day counts follow that time
		// zone.
		long timeOffset = TimeUtils.getZoneOffset(this.momentModel.moment.getTimeZone());

		long localTime = TimeUtils.getNow() + timeOffset;

		long diffStartDays = TimeUtils.diffDays(this.startDate, localTime);
		long diffEndDays = TimeUtils.diffDays(this.endDate, localTime);
		
		// In season means the start day has been reached and the end day has not passed; announce
		// time is one to three days before the start. With diffStartDays 2, the ball is fully
		// opaque and the label reads 2. During the season the ball is dimmed to 0.6 and the label
		// is hidden.
		boolean isDuringSeason = (diffStartDays <= 0 && diffEndDays >= 0);
		boolean isAnnounceTime = (diffStartDays > 0 && diffStartDays <= 3);
		
		this.active = isDuringSeason || isAnnounceTime;
		
		boolean visible = isDuringSeason || isAnnounceTime;
		ball.setVisible(visible);
		
		String text = diffStartDays + " days left to World Cup in Russia"; 
		
		if(visible){
			ball.setAlpha(1);
			if(isDuringSeason){
				ball.setAlpha(0.6f);
			}
		} 
		
		daysLabel.setVisible(isAnnounceTime);
		if(isAnnounceTime){
			daysLabel.setText( "" + diffStartDays);
		}
		
		invalidate();
	}
	
	/**
	 * Returns true during the World Cup and in the few days before it
	 */
	@Override
	public boolean isActive() {
		return this.active;
	}
	

	/**
	 * PI/720 radians, a quarter of a degree, added to the ball's rotation on each tick.
	 */
	private float rotationSpeed = (float)Math.PI / 720;
	private long tipTimeout = -1;

	private Listener visibilityListener = new Listener () {
		@Override
		public void onEvent(Object e) {
			onVisibilityChanged((Event)e);
		}
		
		// Once the badge's parent is hidden the tooltip is disposed; otherwise it is moved to
		// follow the ball after layout.
		public void onVisibilityChanged(Event e) {
			if (tooltip != null) {
				if (!parent.isVisible() && tooltip != null) {
					tooltip.dispose();
					tooltip = null;
				}
				else {
					updateTipPosition();
				}
			}
		}
	};
	
	private Listener tickListener = new Listener () {
		@Override
		public void onEvent(Object e) {
			onTick((Event)e);
		}

		public void onTick(Event event) {
            WorldCupWidget.this.ball.setRotation(ball.getRotation() + rotationSpeed);
			// Clears tipTimeout first so the tip fires only once, and skips the tip if the badge
			// is hidden.
			if (tipTimeout != -1 && System.currentTimeMillis() > tipTimeout) {
				tipTimeout = -1;
				if (isVisible()) {
					showTip();
				}
			}
		}
	};

	private Listener dayListener = (event) -> updateVisibility();

	private final TapListener.Handler2 onTouch = event -> onBallClicked();

	private TapListener touchDispatcher = new TapListener();

	private void onBallClicked () {
		if (DisplayConfig.isSpecialDevice) return;
		if (this.tipTimeout != -1) {
			this.tipTimeout = -1;
		}
		if (this.tooltip != null) {
			this.tooltip.animateVisible(false);
		}
		AppViewController appViewController = this.app.getController();
		// Only attaches a game when none exists. Later taps while a game is running only hide the
		// tip and reapply settings.
		if (appViewController.getGame() == null) {
			appViewController.attachGame(new FootballScreen(this.app));
		}
        Engine.getInstance().mainThreadController.callSoon(() -> {
            HostSettings.apply();
            return null;
        });
	}

    private void showTip () {
		// Any earlier tooltip is disposed before a new one replaces it.
		if (this.tooltip != null) {
			this.tooltip.dispose();
		}
		Tooltip tooltip = new Tooltip();
		this.tooltip = tooltip;
		tooltip.setAlign(Tooltip.ALIGN_ABOVE);
		tooltip.setScreenMargin(0);
		tooltip.setText(LocaleManager.translate("Tap the ball to play"));
		tooltip.setDisplayDuration(5000);
		tooltip.init();
		LandscapeHud hud = this.app.getView().currentView;
		ViewController controller = this.app.getView().getStage().getViewController();
		
		// The skin loader's tooltip styler gives the tooltip its skin.
		
		hud.addChild(tooltip);
		// The tooltip is positioned after it is added to the hud, in whose coordinates
		// updateTipPosition works.
		updateTipPosition();
		tooltip.animateVisible(true);
		tooltip.onHide.add(this.tipDismissListener);
	}
    
	private Listener tipDismissListener = new Listener () {
		@Override
		public void onEvent(Object e) {
			onTipDismissed((Event)e);
		}
		
		// Settings are applied only when the tip was dismissed. Either way the reference is
		// dropped, so later taps and layouts leave the hidden tooltip alone.
		public void onTipDismissed(Event event) {
			if (tooltip.dismissed) {
                Engine.getInstance().mainThreadController.callSoon(() -> {
                    HostSettings.apply();
                    return null;
                });
			}
			tooltip = null;
		}
	};
	
	private Point2 tmpPoint = new Point2();
	
	private void updateTipPosition () {
		LandscapeHud hud = this.app.getView().currentView;
		// The ball's pivot is its centre, so subtracting half its size gives its top-left corner.
		// That corner is mapped to global and then to hud coordinates, with tmpPoint reused for
		// both results.
		tmpPoint.setXY(this.ball.getX() - this.ball.getWidth() / 2, this.ball.getY() - this.ball.getHeight() / 2);
		Point2 globalPoint = this.localToGlobal(tmpPoint, tmpPoint);
        Point2 hudPoint = hud.globalToLocal(globalPoint, globalPoint);
		Rectangle bounds = new Rectangle(hudPoint.getX(), hudPoint.getY(), this.ball.getWidth(), this.ball.getHeight());
		this.tooltip.positionRelativeTo(bounds);
	}
}
