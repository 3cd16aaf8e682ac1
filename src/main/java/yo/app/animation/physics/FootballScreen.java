/*
 * Runs a touch-driven ball-kicking game drawn over the app scene. The player drags a shoe sprite,
 * and a 16 ms timer steps the current BallPhysics through onFrame. The public onGoal and
 * onBallLost hooks update the score, the level and three lives. The constructor builds the
 * backdrop, the exit button, the score panel and the hidden start and share buttons. onStart
 * creates the shoe and the first ball, so doLayout and touch handling need it to have run first.
 * onStop slides everything out, and execute holds its callback until those slides end.
 */
package yo.app.animation.physics;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.l.c.host.ViewController;
import rs.lib.display.Point2;
import rs.lib.core.display.font.FontStyle;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.display.Box;
import rs.lib.gl.display.DobSlideController;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.locale.LocaleManager;
import rs.lib.sound.DebugLabel;
import rs.lib.texture.ColorRect;
import rs.lib.texture.PointerEvent;
import rs.lib.texture.TextureSprite2;
import rs.lib.texture.text.TextField;
import yo.activity.MainFragment;
import yo.activity.ShareController;
import app.AppController;
import app.PermissionCallback;
import app.view.HeroMorphAnimator;
import yo.app.animation.BaseAnimation;
import yo.host.Host;
import yo.host.startup.AppConfig;
import yo.host.settings.game.HighScoreSettings;
import yo.lib.gl.GlResources;

public class FootballScreen extends BaseAnimation {
	public float scale;
	public BallPhysics ball;
	/**
	 * Advanced by one level every 10 goals and reset to level 1 by gameOver.
	 */
	public Difficulty difficulty = new Difficulty();
	public TouchTracker shoe;

	private ColorRect background;
	private SkinnedButton startButton;

	private Box bottomPanel;
	private TextField scoreText;
	private TextField finalScoreText;

	private RsTimer frameTicker;
	/**
	 * Life icons in the bottom panel; updateLives shows or hides them and onFrame spins the
	 * visible ones.
	 */
	private SpinningBall[] balls = new SpinningBall[3];
	
	private SkinnedButton exitButton;
	private SkinnedButton shareButton;
	
	/**
	 * Slide controllers that onStart slides in and onStop slides out; execute counts them down
	 * before running a deferred callback.
	 */
	private ArrayList<DobSlideController> tweens = new ArrayList<>();
	/**
	 * While set, onBallLost removes the lost ball without costing a life or scheduling another.
	 */
	private boolean gameOver = false;
	private long score = 0L;
	private long highScore = 0L;
	/**
	 * Set the first time a goal passes a non-zero stored high score; startClick never clears it,
	 * so the message shows at most once while the screen exists.
	 */
	private boolean highScoreShown = false;
	private int lives = 3;
	/**
	 * How many tweens execute is still waiting on before it runs pendingCallback.
	 */
	private int pendingCount = -1;
	private Runnable pendingCallback;
	/**
	 * Wall-clock time in ms at which onFrame spawns the next ball; -1 means none is scheduled.
	 */
	private long nextBallTime = -1L;
	private long lastFrameTime;
	/**
	 * Reused for every touch conversion in moveShoe.
	 */
	private Point2 tmpPoint = new Point2();
	private DobSlideController shoeMotion;
	private DobSlideController startTween;
	private DobSlideController shareTween;

	public FootballScreen(AppController app) {
		super(app);
		SpriteAtlas atlas = GlResources.getInstance().uiAtlas;
		ViewController c = app.getView().getRenderer().stage.getViewController();
		this.scale = c.getScale();
		setInteractive(true);

		this.background = new ColorRect();
		background.setColor(0x222222);
		background.setAlpha(0.4f);
		addChild(background);
		
		this.exitButton = new SkinnedButton();
		exitButton.holdEvents = false;
		exitButton.name = "game-button";
		exitButton.setText(LocaleManager.translate("Exit"));
		exitButton.validate();
		exitButton.pressEvent.add(exitClick);
		addChild(exitButton);
		
		this.shareButton = new SkinnedButton();
		shareButton.holdEvents = false;
		shareButton.name = "game-button";
		shareButton.setText(LocaleManager.translate("Share"));
		shareButton.validate();
		shareButton.pressEvent.add(shareClick);
		
		// The share button is not added as a child here; gameOver adds it the first time the game
		// ends.
		shareTween = new DobSlideController(shareButton);
		
		this.startButton = new SkinnedButton();
		startButton.holdEvents = false;
		startButton.name = "game-button";
		startButton.setText(LocaleManager.translate("Start"));
		startButton.pressEvent.add(startClick);

		// Like shareButton, the start button stays off the display list until gameOver adds it.
		startTween = new DobSlideController(startButton);

		bottomPanel = new Box();
		bottomPanel.name = "bottomLeft";

		float ballHeight = 0;

		FontStyle style = c.getStageHolder().getPointerMove();

		TextField textLabel = new TextField(style);
		TextField label = textLabel;
		label.setInteractive(false);
		label.setText("0");
		label.name = ("score");
		label.alignment = 0;
		label.setColor(0xffffff);
		scoreText = label;

		bottomPanel.addChild(scoreText);

		float offsetX = 0;
		// Gap between the life icons and below the score text, in view-scaled pixels.
		float spacing = scale * 8;

		// Lays the three icons left to right under the score text, each shifted by its width plus
		// spacing. For example, with a 40 px icon and 8 px spacing the centres land at 20, 68 and
		// 116.
		for (int i = 0; i < 3; i++) {
			SpinningBall ball = new SpinningBall();
			TextureSprite2 s = new TextureSprite2(atlas.getRegion("soccer-ball"));
			s.setPivotX(s.getWidth() / 2);
			s.setPivotY(s.getHeight() / 2);
			s.setScaleX(0.4f);
			s.setScaleY(0.4f);
			float w = s.getWidth();
			ballHeight = s.getHeight();
			balls[i] = ball;
			float posX = w / 2 + offsetX;
			float posY = scoreText.getTextHeight() + ballHeight / 2 + spacing;
			s.setX(posX);
			s.setY(posY);
			s.setRotation((float)(Math.random() * Math.PI * 2));

			offsetX += w + spacing;

			bottomPanel.addChild(s);
			ball.sprite = s;
			// Radians added per millisecond of frame time, between 0.001 and 0.0015; at 0.001 a 16
			// ms frame turns the icon by 0.016.
			ball.spin = (float)(0.001f + 0.0005f * Math.random());
		}
		
		// Panel height is one icon plus the score text plus two spacings, which doLayout uses to
		// pin the panel to the bottom edge.
		bottomPanel.setSize(150 * scale, ballHeight + (scoreText.getTextHeight() + spacing) + spacing);

		this.updateLives();
		addChild(bottomPanel);
		
		textLabel = new TextField(style);
		label = textLabel;
		label.setInteractive(false);
		label.setText("");
		label.name = ("score");
		label.alignment = 0;
		label.setColor(0xffffff);
		finalScoreText = label;
		finalScoreText.setScaleX(0.6f);
		finalScoreText.setScaleY(0.6f);
		
		addChild(finalScoreText);
	}
	
	@Override
	protected void onStart() {
		Bundle bundle = new Bundle();
		bundle.putString("action", "start");
		Engine.getInstance().firebaseAnalytics.logEvent("game_football", bundle);
		// On phones the portrait lock is posted to the main thread and skipped if the screen or
		// app is already being torn down.
		if (DisplayConfig.isPhone) {
			Engine.getInstance().mainThreadController.callSoon(() -> {
				if (!isDisposed() && !app.isDisposing()) {
					if (app.getFragment() != null) {
						Activity activity = app.getFragment().getActivity();
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				}
				return null;
			});
		}

		float viewScale = app.getView().getRenderer().stage.getViewController().getScale();

		SpriteAtlas atlas = GlResources.getInstance().uiAtlas;
		
		TextureSprite2 shoeSprite;
		{
			TextureSprite2 s = new TextureSprite2(atlas.getRegion("soccer-ball"));
			float area = getHeight();
			float r = s.getWidth();
			float scale = area / (2 * r);
		}

		HeroMorphAnimator animator = createMessage();
		animator.setEndScale(3);
		animator.setDuration(5000L);
		animator.getHero().setText(LocaleManager.format("Score {0} points", "100"));
		animator.start();

		this.background.setAlpha(0.4f);
		
		getOnMotion().add(onMotionTick);

		// Ticks about every 16 ms. lastFrameTime is seeded now so the first tick's dt is small
		// instead of the time since the epoch.
		this.frameTicker = new RsTimer(16);
		this.lastFrameTime = System.currentTimeMillis();
		this.frameTicker.getTickSignal().add(this.frameListener);
		this.frameTicker.start();

		shoeSprite = new TextureSprite2(atlas.getRegion("soccer-shoe"));
		shoeSprite.setInteractive(false);
		addChild(shoeSprite);

		this.shoe = new TouchTracker(this, shoeSprite);
		// The same value serves as the shoe sprite's vertical pivot below.
		this.shoe.speed = viewScale * 15;
		shoeSprite.setPivotX(shoeSprite.getWidth() / 2);
		shoeSprite.setPivotY(this.shoe.speed);
		this.shoeMotion = new DobSlideController(this.shoe.getView());

		// Loaded before any goal, because onGoal and gameOver compare the score against it.
		this.highScore = HighScoreSettings.getHighScore();
		this.updateScoreText();
		
		// Forces doLayout now that the shoe exists, so the size is known before spawnBall centres
		// the first ball.
		invalidate();
		apply();
		this.spawnBall();

		this.tweens.add(new DobSlideController(exitButton));
		this.tweens.add(new DobSlideController(bottomPanel));
		this.tweens.add(new DobSlideController(finalScoreText));

		this.tweens.add(this.shoeMotion);
		this.tweens.add(this.startTween);
		this.tweens.add(this.shareTween);
		
		int n = this.tweens.size();
		DobSlideController t;
		// Every tweened view slides in with mode 1, the mode gameOver also uses to bring buttons
		// in; onStop uses mode 2 to send them out.
		for (int i = 0; i < n; i++) {
			t = this.tweens.get(i);
			t.setViewport(this);
			t.setMode(1);
			t.slide();
		}
	}
	
	private Listener exitClick = e -> stop();
	
	/**
	 * Sharing is posted to the main thread because it works with the fragment and asks for a
	 * permission.
	 */
	private Listener shareClick = e -> Engine.getInstance().mainThreadController.callSoon(() -> {
		shareScore();
		return null;
	});

	@Override
	protected void onStop() {
		this.startButton.pressEvent.remove(exitClick);
		this.shareButton.pressEvent.remove(exitClick);
		this.exitButton.pressEvent.remove(exitClick);
		
		// Gives orientation control back to the user on phones, with the same teardown guard as
		// onStart.
		if (DisplayConfig.isPhone) {
			Engine.getInstance().mainThreadController.callSoon(() -> {
				if (!isDisposed() && !app.isDisposing() && app.getFragment() != null) {
					app.getFragment().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				}
				return null;
			});
		}
		
		// Stopping and detaching the timer ends all onFrame calls, so the ball and icons freeze
		// from here.
		this.frameTicker.stop();
		this.frameTicker.getTickSignal().remove(this.frameListener);
		this.frameTicker = null;

		// Once done is set, execute waits for the slide-out tweens below instead of running its
		// callback at once.
		this.done = true;
		
		DobSlideController t;
		int n = this.tweens.size();
		for (int i = 0; i < n; i++) {
			t = this.tweens.get(i);
			t.setMode(2);
			t.slide();
		}

		getOnMotion().remove(onMotionTick);

		// The live ball is not in tweens, so it gets its own slide-out controller.
		if (this.ball != null) {
			DobSlideController tween = new DobSlideController(this.ball.getView());
			tween.setViewport(this);
			tween.setMode(2);
			tween.slide();
		}
	}

	@Override
	protected void execute(Runnable callback) {
		if (!this.done) {
			callback.run();
		} else {
			this.pendingCallback = callback;
			this.pendingCount = this.tweens.size();
			
			int n = this.pendingCount;
			DobSlideController t;
			for (int i = 0; i < n; i++) {
				t = this.tweens.get(i);
				if (!t.isSliding()) {
					this.onTweenDone();
				} else {
					t.queue.addOnce(e -> this.onTweenDone());
				}
			}
		}
	}
	
	private void onTweenDone() {
		this.pendingCount--;
		// Reaches zero only after every tween in the list has reported, because each one counts
		// down exactly once.
		if (this.pendingCount <= 0) {
			this.pendingCallback.run();
		}
	}

	private void onTouchBegin(PointerEvent e) {
		// Capturing the down event keeps the following moves coming to this screen.
		e.captured = true;
		moveShoe(e);
	}
	
	private void onTouchMove(PointerEvent e) {
		this.moveShoe(e);
	}

	private void onTouchEnd (PointerEvent e) {
		
	}

	/**
	 * Converts the touch to local coordinates and places the shoe 0.1 inch left of and 0.4 inch
	 * above the finger, so the finger does not hide it. At 320 dpi that is 32 px and 128 px. The
	 * point is clamped to keep three quarters of the shoe on screen, and touches are ignored while
	 * the shoe is disabled after game over.
	 */
	private void moveShoe(PointerEvent e) {
		this.tmpPoint.setX(e.getX());
		this.tmpPoint.setY(e.getY());
		this.globalToLocal(this.tmpPoint, this.tmpPoint);
		if (this.shoe.enabled) {
			float x = this.tmpPoint.getX() - (0.1f * DisplayConfig.dpi);
			float y = this.tmpPoint.getY() - (0.4f * DisplayConfig.dpi);
			x = Math.min(Math.max(x, this.shoe.getView().getWidth() * 0.25f), this.getWidth() - this.shoe.getView().getWidth() * 0.25f);
			y = Math.min(Math.max(y, 0), this.getHeight() - this.shoe.getView().getHeight() * 0.25f);

			this.shoe.addPoint(x, y);

			if (this.ball != null) {
				// The ball's bounce is handled only while the tracker's vertical velocity is below
				// 0.5.
				if (this.shoe.getVelocity().getY() < 0.5) {
					this.ball.handleBounce();
				}
			}
		}
	}

	private Listener onMotionTick = e -> {
		PointerEvent pe = (PointerEvent)e;
		// Reset on each event so a handled touch does not stop its delivery elsewhere.
		pe.consumed = false;

		switch (pe.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				onTouchBegin(pe);
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				onTouchMove(pe);
				break;
			}

			case MotionEvent.ACTION_UP: {
				onTouchEnd(pe);
				break;
			}
		}
	};

	private Listener frameListener = new Listener() {
		@Override
		public void onEvent(Object e) {
			this.onTick((Event)e);
		}
		
		public void onTick(Event e) {
			long t = System.currentTimeMillis();
			long dt = t - FootballScreen.this.lastFrameTime;
			FootballScreen.this.lastFrameTime = t;
			
			// A gap over 250 ms, for example after a pause, counts as one normal 16 ms step, so
			// the ball does not jump. Smaller gaps over 16 ms are split into steps of about 16 ms.
			if (dt > 250) dt = 16;
			if (dt <= 16) {
				FootballScreen.this.onFrame(dt);
			} else {
				// split up the length into equal parts
				int n = Math.round(dt / 16);
				// The division is on longs. For dt = 40, n = 2 and each step is 20 ms. For dt =
				// 100, n = 6 and each step is 16 ms, so 4 ms are dropped.
				dt = dt / n;
				for (int i = 0; i < n; i++) {
					FootballScreen.this.onFrame(dt);
				}
			}
		}
	};

	private void onFrame(long dt) {
		
		if (this.ball != null) this.ball.update(dt);

		// A scheduled spawn fires on the first frame after its time and clears the schedule, so
		// each scheduled spawn adds exactly one ball.
		if (this.nextBallTime != -1L && this.nextBallTime < System.currentTimeMillis()) {
			this.nextBallTime = -1L;
			this.spawnBall();
		}

		int n = this.balls.length;
		SpinningBall b;
		for (int i = 0; i < n; i++) {
			b = this.balls[i];
			// Hidden icons, which stand for lives already lost, are not spun.
			if (b.sprite.isVisible()) {
				b.sprite.setRotation(b.sprite.getRotation() + b.spin * dt);
			}
		}
	}

	@Override
	protected void doLayout() {
		this.background.setSize(getWidth(), getHeight());
		this.exitButton.setX(Math.round(8 * this.scale));
		this.exitButton.setY(Math.round(8 * this.scale));
		
		this.shareButton.validate();
		// validate runs first so the share button's width is current before it is right-aligned
		// with an 8-unit margin.
		this.shareButton.setX(Math.round(getWidth() - this.shareButton.getWidth() - 8 * this.scale));
		this.shareButton.setY(Math.round(8 * this.scale));
		
		this.startButton.setX(getWidth() / 2 - this.startButton.getWidth() / 2);
		this.startButton.setY(getHeight() - this.startButton.getHeight() - 40 * this.scale);

		this.bottomPanel.setX(10 * this.scale);
		this.bottomPanel.setY(getHeight() - this.bottomPanel.getHeight());
		
		float spacing = 4 * this.scale;
		
		this.finalScoreText.setX(getWidth() / 2);
		this.finalScoreText.setY(getHeight() - spacing);
		this.finalScoreText.setPivotX(this.finalScoreText.getTextWidth() / 2);
		this.finalScoreText.setPivotY(this.finalScoreText.getTextHeight());

		// Each layout moves the shoe back to the bottom centre, one shoe height above the edge.
		this.shoe.addPoint(getWidth() / 2, getHeight() - this.shoe.getView().getHeight());
	}

	/**
	 * Adds a goal and picks at most one message. At 101 the player has won and an analytics event
	 * is logged. Otherwise the first goal above a non-zero stored high score shows "High Score".
	 * Every tenth goal raises the difficulty level and, if nothing else was chosen, shows the
	 * score. For example, goal 20 shows "20" and moves the level from 3 to 4.
	 */
	public void onGoal() {
		this.score += 1;
		String message = null;
		if (this.score == 101) {
			message = LocaleManager.translate("You won!");
			Bundle bundle = new Bundle();
			bundle.putString("action", "prize_score");
			Engine.getInstance().firebaseAnalytics.logEvent("game_football", bundle);
		} else
			if (this.score > this.highScore && this.highScore != 0 && !this.highScoreShown) {
				this.highScoreShown = true;
				message = LocaleManager.translate("High Score");
			}
		updateScoreText();

		if (this.score % 10 == 0) {
			if (message == null) {
				message = "" + this.score;
			}
			this.difficulty.setLevel(this.difficulty.getLevel() + 1);
			// Needs a ball in play, because it applies the new level's spawnRate to the current
			// ball.
			this.ball.setTargetSize(this.difficulty.spawnRate);
		}

		if (message != null) {
			HeroMorphAnimator animator = createMessage();
			animator.setEndScale(5);

			animator.getHero().setText(message);
			animator.start();

			// The gain of 10 becomes the highest volume playSound allows, 0.8.
			playSound("bus_applause", 10f, 0.0f);
		}
	}

	private void updateScoreText() {
		this.scoreText.setText("" + this.score);
	}

	/**
	 * Creates a ball at the top centre with its base size at half the sprite width, then passes
	 * the level's spawnRate to setTargetSize. this.ball is replaced without removing any earlier
	 * ball, so callers clear it first, as onBallLost does.
	 */
	private void spawnBall() {
		SpriteAtlas atlas = GlResources.getInstance().uiAtlas;
		TextureSprite2 s = new TextureSprite2(atlas.getRegion("soccer-ball"));
		s.setPivotX(s.getWidth() / 2);
		s.setPivotY(s.getHeight() / 2);
		this.ball = new BallPhysics(this, s);
		s.setInteractive(false);
		this.ball.setBaseSize(s.getWidth() / 2);
		this.ball.setSize(this.ball.getBaseSize());
		this.ball.setPosX(getWidth() / 2);
		this.ball.setPosY(0);
		addChild(this.ball.getView());
		this.ball.setTargetSize(this.difficulty.spawnRate);
	}
	
	/**
	 * Acts on this.ball rather than its argument and clears it, so onFrame stops stepping it. Each
	 * life lost plays one of two gasps at gain 1; losing the last life plays "bus_ouch" at gain 10
	 * and ends the game. Otherwise a new ball is scheduled one second later.
	 */
	public void onBallLost(BallPhysics ball) {
		this.ball.reset();
		removeChild(this.ball.getView());
		this.ball = null;
		if (!gameOver) {
			this.lives -= 1;
			updateLives();

			String sound = "bus_ouch";
			float gain = 10f;
			if (this.lives > 0) {
				gain = 1f;
				sound = "man_gasp-0" + ((int)(Math.random() * 2) + 1);
			}
			playSound(sound, gain, 0.0f);
			
			if (this.lives > 0) {
				this.nextBallTime = System.currentTimeMillis() + 1000L;
			}
			else {
				gameOver();
			}
		}
	}

	/**
	 * Records the level reached and resets the difficulty to 1. It shows the game-over message and
	 * the high score, disables the shoe and slides in Start and Share.
	 */
	private void gameOver () {
		this.app.getView().getRenderer().stage.getViewController();
		
		this.gameOver = true;
		Bundle bundle = new Bundle();
		bundle.putLong("level", this.difficulty.getLevel());
		Engine.getInstance().firebaseAnalytics.logEvent("game_football_lost", bundle);
		this.difficulty.setLevel(1);
		if (this.score > this.highScore) {
			this.highScore = this.score;
			
			// Saving and the prize check run on the main thread. The prize needs a score over 100,
			// active ads and a prize not yet claimed, and claiming it first means it is granted
			// only once.
			Engine.getInstance().mainThreadController.callSoon(() -> {
				HighScoreSettings.setHighScore(highScore);
				if (score > 100 && Host.getInstance().getModel().getAdsController().isActive() && !HighScoreSettings.isPrizeClaimed()) {
					HighScoreSettings.markPrizeClaimed();
					Host.getInstance().getModel().getAdsController().grantAdFreeReward();
					showWinDialog();
				}
				return null;
			});
		}
		
		HeroMorphAnimator animator = createMessage();
		animator.setDuration(2000L);
		animator.getHero().setText(LocaleManager.translate("Game Over"));
		animator.start();

		this.finalScoreText.setText(LocaleManager.translate("High Score") + " " + this.highScore);
		// The high-score line is shown only when any non-zero high score exists.
		boolean isHighScore = this.highScore != 0;
		this.finalScoreText.setVisible(isHighScore);
		
		if (isHighScore) {
			float spacing = 4 * this.scale;
			
			this.finalScoreText.setX(getWidth() / 2);
			this.finalScoreText.setY(getHeight() - spacing);
			this.finalScoreText.setPivotX(this.finalScoreText.getTextWidth() / 2);
			this.finalScoreText.setPivotY(this.finalScoreText.getTextHeight());
		}
		
		// moveShoe ignores touches until startClick enables the shoe again.
		this.shoe.enabled = false;
		this.shoeMotion.setMode(2);
		this.shoeMotion.slide();

		// The first game over attaches the buttons; later ones find them already attached.
		if (this.startButton.parent == null) {
			addChild(this.startButton);
		}
		this.startButton.validate();

		if (this.shareButton.parent == null) {
			addChild(this.shareButton);
		}
		this.shareButton.validate();
		
		// Lays out the newly attached buttons before their slide-in starts.
		invalidate();
		apply();

		this.shareTween.setMode(1);
		this.shareTween.slide();

		this.startTween.setMode(1);
		this.startTween.slide();
	}
	
	private Listener startClick = e -> {
		// Resets the score and lives, but not the difficulty, which gameOver already set to 1. The
		// first ball arrives through nextBallTime one second later.
		this.gameOver = false;
		this.score = 0;
		HeroMorphAnimator animator = createMessage();

		animator.getHero().setText(LocaleManager.translate("Start"));
		animator.start();
		this.lives = 3;
		this.updateLives();
		this.finalScoreText.setVisible(false);

		this.shareTween.setMode(2);
		this.shareTween.slide();
		
		this.startTween.setMode(2);
		this.startTween.slide();

		this.shoe.addPoint(getWidth() / 2, getHeight() - this.shoe.getView().getHeight());
		this.shoe.enabled = true;
		this.shoeMotion.setMode(1);
		this.shoeMotion.slide();

		this.nextBallTime = System.currentTimeMillis() + 1000L;
	};

	/**
	 * The reward line is added only when ads are active, matching the condition under which
	 * gameOver grants the reward.
	 */
	private void showWinDialog() {
		String title = LocaleManager.translate("Football");
		String message = LocaleManager.translate("You won!") + "\n";
		String reward = "";
		if (Host.getInstance().getModel().getAdsController().isActive()) {
			reward += LocaleManager.translate("Your reward") + " - " + LocaleManager.format("No advertising for {0} days", "7");
			message += "\n" + reward;
		}
		

		AlertDialog.Builder builder = new AlertDialog.Builder(app.getContext());
		builder.setTitle(title)
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton("OK", (dialog, id) -> dialog.dismiss());
		
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Shows one icon per spare life beyond the ball in play: 3 lives show 2 icons, and 1 life
	 * shows none.
	 */
	private void updateLives() {
		int n = 3;
		for (int i = 0; i < n; i++) {
			this.balls[i].sprite.setVisible(i < this.lives - 1);
		}
	}

	/**
	 * Each message animator starts at the screen centre; callers set its text, scale and duration.
	 */
	private HeroMorphAnimator createMessage() {
		ViewController c = this.app.getView().getRenderer().stage.getViewController();
		HeroMorphAnimator animator = new HeroMorphAnimator(c.getStageHolder(), this);

		animator.heroX = getWidth() / 2;
		animator.heroY = getHeight() / 2;

		return animator;
	}

	/**
	 * Maps x across the width to a pan from -1 to 1, with NaN meaning centred. The volume is 0.08
	 * times preferredGain, clamped to 0 to 1. The callers here pass x = 0, which pans fully to -1.
	 * Gain 10 gives volume 0.8, and nothing plays without a sound pool.
	 */
	protected void playSound(String name, float preferredGain, float x) {
		DebugLabel pool = this.app.getSoundManager().getSoundPool();
		if (pool != null) {
			DebugLabel.Sound sh = pool.loadSound("yolib/" + name);

			float pan = 0.0f;
			if (!Float.isNaN(x)) {
				pan = x / getWidth() * 2;
				pan = pan - 1.0f;
			}

			float gain = 0.08f * preferredGain;

			sh.pan = Math.min(1.0f, Math.max(-1.0f, pan));
			sh.volume = Math.min(1.0f, Math.max(0.0f, gain));
			sh.play();
		}
	}
	
	/**
	 * Shares a screenshot with the high score and the app's short link, but only after storage
	 * permission is granted.
	 */
	private void shareScore() {
		MainFragment fragment = (MainFragment)app.getFragment();
		ShareController controller = fragment.getWeatherController();
		fragment.requestStoragePermission(new PermissionCallback() {
			@Override
			public void onPermissionResult(int[] grantResults) {
				// An empty result or a denial ends the share without any message.
				if (grantResults.length == 0) return;
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
				
				String message = "\u26BD ";
				
				message += LocaleManager.translate("Football") + ", " + LocaleManager.translate("High Score") + ": " + highScore + ", #" + LocaleManager.translate("YoWindow Weather") + " " + AppConfig.getShortLink();
				controller.shareScreenshotWithText(message);
			}
		});
	}
}
