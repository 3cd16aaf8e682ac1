/*
 * Coordinates the landscape view with a game animation shown over the HUD. start() sets up the
 * HUD, stage resize handling and a UiSchemeController, and dispose() takes them down again.
 * attachGame() hands a BaseAnimation to the HUD. When that animation fires onFinished, the
 * finished listener restores the HUD and posts gameDisposer through the game itself, which
 * detaches and drops it. gameStarting changes only inside mainThreadController.callSoon calls, and
 * each change dispatches gameStateChanged. Guides, tutorial and task runner are created lazily on
 * their first get.
 */
package app.controller;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.display.Stage;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.l.c.host.ViewController;
import rs.lib.event.EventDispatcher;
import rs.lib.task.Task2;
import rs.lib.thread.GlThreadController;

import yo.activity.guide.BottomGuideController;
import yo.activity.guide.TopGuideController;
import yo.activity.guide.TutorialTimeSwipeController;
import app.AppController;
import yo.app.animation.BaseAnimation;
import yo.app.badge.BadgeContainer;
import yo.app.hud.LandscapeHud;
import yo.app.view.UiSchemeController;
import yo.app.view.ViewHolder;
import yo.host.skin.WaitScreenController;
import yo.host.skin.YoStageController;
import yo.lib.gl.stage.landscape.Landscape;

public class AppViewController {
    /**
     * Set by dispose(). Once it is set, isGameStarting() returns false, and the stop that method
     * posts checks it again before acting.
     */
    private boolean disposed;
    private UiSchemeController landscapeView;
    private WaitScreenController hostView;
    private BottomGuideController bottomGuide;
    private TopGuideController topGuide;
    private TutorialTimeSwipeController tutorial;
    private Stage stage;
    private BaseAnimation game;
    private TaskRunner taskRunner;
    /**
     * Added to the stage's onResize in start() and removed in dispose(); it reruns updateSize() so
     * the HUD follows the new stage size.
     */
    private Listener resizeListener = (Listener<Event>) event -> updateSize();
    /**
     * Added with addOnce in attachGame(), so it handles one finish of one game and is added again
     * for each new game.
     */
    private Listener gameFinishedListener = new Listener() {
        @Override
        public void onEvent(Object e) {
            onGameFinished((Event) e);
        }

        public void onGameFinished(Event event) {
            // Reverses attachGame(): the header becomes interactive again and the badges are laid
            // out with true instead of false.
            LandscapeHud landscapeHud = AppViewController.this.host.getView().currentView;
            landscapeHud.getHeader().setInteractive(true);
            BadgeContainer badge = landscapeHud.getSummary();
            if (badge != null) {
                badge.layoutBadges(true);
            }
            // The disposer goes through the game's own post, so the detach and dispose do not run
            // inside the onFinished dispatch that is still in progress.
            AppViewController.this.game.post(AppViewController.this.gameDisposer);
            // Clears gameStarting on the main thread, mirroring the set in attachGame(). After
            // this, and once gameDisposer has nulled game, attachGame() accepts a new game.
            Engine.getInstance().mainThreadController.callSoon(() -> {
                AppViewController.this.gameStarting = false;
                AppViewController.this.gameStateChanged.dispatch(null);
                return null;
            });
        }
    };
    /**
     * Detaches the game box from the HUD, disposes the animation and nulls game. Until game is
     * null, hasGame() stays true and attachGame() refuses a new game.
     */
    private Runnable gameDisposer = new Runnable() {
        @Override
        public void run() {
            AppViewController.this.host.getView().currentView.detachGameBox();
            AppViewController.this.game.dispose();
            AppViewController.this.game = null;
        }
    };
    /**
     * Public callback, a no-op until something assigns it.
     */
    public Runnable onGameReady = () -> {};
    /**
     * Dispatched with a null event each time gameStarting changes.
     */
    public EventDispatcher gameStateChanged = new EventDispatcher();
    /**
     * Written only inside main-thread callbacks, so it changes one callSoon turn after
     * attachGame() or the finish. attachGame() also checks it, rejecting a new game while it is
     * still true.
     */
    private boolean gameStarting = false;
    private AppController host;

    public AppViewController(AppController host) {
        this.host = host;
    }

    /**
     * Guides, tutorial and the wait screen are only released when start() ran, because that is
     * when stage is set.
     */
    public void dispose() {
        // disposed is set first, so a stop already posted by isGameStarting() sees it and does
        // nothing.
        this.disposed = true;
        if (this.landscapeView != null) {
            // landscapeView exists only once start() has run, hence the null check.
            this.landscapeView.stop();
        }
        if (this.stage != null) {
            // After this, stage resizes no longer reach updateSize().
            this.stage.getOnResize().remove(this.resizeListener);
            if (this.bottomGuide != null) {
                this.bottomGuide.dispose();
                this.bottomGuide = null;
            }
            if (this.topGuide != null) {
                this.topGuide.dispose();
                this.topGuide = null;
            }
            if (this.tutorial != null) {
                this.tutorial.stop();
                this.tutorial = null;
            }
            if (this.hostView != null) {
                this.hostView.dispose();
                this.hostView = null;
            }
        }
    }

    /**
     * The HUD is initialised and sized before the resize listener is added and before the
     * landscape and UiSchemeController are set, so the controller starts on a stage that already
     * has its size. dispose() releases guides and the wait screen only if this has run.
     */
    public void start(Landscape landscape) {
        ViewHolder viewContainer = this.host.getView();
        this.stage = viewContainer.getContainer();
        LandscapeHud viewPart = viewContainer.currentView;
        ViewController layout = this.stage.getViewController();
        viewPart.initHud();
        updateSize();
        this.stage.getOnResize().add(this.resizeListener);
        viewPart.stage.setLandscape(landscape);
        this.landscapeView = new UiSchemeController(layout, viewPart.stage);
        this.landscapeView.start();
    }

    /**
     * Returns gameStarting only when not disposed and the host has a thread controller; otherwise
     * it returns false. It also posts a call that stops an attached, unfinished game. The flag is
     * read right away, before that posted call runs.
     */
    public boolean isGameStarting() {
        boolean starting = false;
        if (!this.disposed) {
            if (this.host.getThreadController() != null) {
                this.host.getThreadController().callSoon(() -> {
                    if (!(AppViewController.this.disposed || AppViewController.this.game == null || AppViewController.this.game.isDone())) {
                        AppViewController.this.game.stop();
                    }
                    return null;
                });
                starting = this.gameStarting;
            }
        }
        return starting;
    }

    /**
     * The stage size is truncated to int and handed to the HUD, and apply() then lays it out. For
     * example, a 1080.6 x 1920.0 stage gives 1080 x 1920, or 1080 x 1080 when
     * AppLog.networkLogging is set.
     */
    private void updateSize() {
        ViewHolder viewHolder = this.host.getView();
        Stage stage = viewHolder.getContainer();
        LandscapeHud landscapeHud = viewHolder.currentView;
        int w = (int) stage.getWidth();
        int h = (int) stage.getHeight();
        landscapeHud.setSize(w, AppLog.networkLogging ? w : h);
        landscapeHud.apply();
    }

    public void attachGame(BaseAnimation game) {
        // Logs and returns while a game is attached or gameStarting is still true. A finished game
        // still counts until gameDisposer has run.
        if (this.game != null || this.gameStarting) {
            AppLog.logSevere("Game is not null");
            return;
        }
        this.game = game;
        LandscapeHud landscapeHud = this.host.getView().currentView;
        // While the game runs, the header takes no input and the badges get the false layout; the
        // finished listener reverses both.
        landscapeHud.getHeader().setInteractive(false);
        BadgeContainer badge = landscapeHud.getSummary();
        if (badge != null) {
            badge.layoutBadges(false);
        }
        landscapeHud.attachGameBox(game);
        // The finish listener is added before start(), so it is already in place when the game
        // begins running.
        game.onFinished.addOnce(this.gameFinishedListener);
        game.start();
        Engine.getInstance().mainThreadController.callSoon(() -> {
            AppViewController.this.gameStarting = true;
            AppViewController.this.gameStateChanged.dispatch(null);
            return null;
        });
    }

    public void requestSleep() {
        AppLog.log("AppViewController.requestSleep()");
        // flush() runs pending thread-controller calls first. With a null view it stops here after
        // logging. The stage controller gets requestSleep2() only when it exists.
        this.host.getThreadController().flush();
        if (this.host.getView() == null) {
            AppLog.logSevere("AppViewController.requestSleep(), getView() is null");
            return;
        }
        YoStageController yoStage = this.host.getStageController();
        if (yoStage != null) {
            yoStage.requestSleep2();
        }
    }

    public void requestWakeUp() {
        // Same flush as requestSleep(), then releaseSleep2(); unlike requestSleep(), it does not
        // check the view first.
        this.host.getThreadController().flush();
        YoStageController yoStage = this.host.getStageController();
        if (yoStage != null) {
            yoStage.releaseSleep2();
        }
    }

    public void setHostView(WaitScreenController hostView) {
        this.hostView = hostView;
    }

    public WaitScreenController getHostView() {
        return this.hostView;
    }

    /**
     * Each of the tutorial, bottom guide and top guide is built on its first get with the host and
     * then reused. If dispose() releases it, the next get builds a fresh one.
     */
    public TutorialTimeSwipeController getTutorial() {
        if (this.tutorial == null) {
            this.tutorial = new TutorialTimeSwipeController(this.host);
        }
        return this.tutorial;
    }

    public BottomGuideController getBottomGuide() {
        if (this.bottomGuide == null) {
            this.bottomGuide = new BottomGuideController(this.host);
        }
        return this.bottomGuide;
    }

    public TopGuideController getTopGuide() {
        if (this.topGuide == null) {
            this.topGuide = new TopGuideController(this.host);
        }
        return this.topGuide;
    }

    /**
     * One TaskRunner per controller, created on first use; dispose() leaves it alone.
     */
    public TaskRunner getTaskRunner() {
        if (this.taskRunner == null) {
            this.taskRunner = new TaskRunner();
        }
        return this.taskRunner;
    }

    /**
     * Runs stage tasks (location and landscape selection) on the host's thread; a task that is not
     * immediate shows the wait screen's progress page while it runs.
     */
    public class TaskRunner {
        public void run(Task2 task, boolean immediate) {
            // The task appears on the wait screen's progress page only when it is not immediate
            // and a wait screen has been set.
            if (!immediate && AppViewController.this.hostView != null) {
                AppViewController.this.hostView.showTask(task, false);
            }
            GlThreadController controller = AppViewController.this.host.getThreadController();
            // Without a host thread controller, the task starts synchronously on the calling
            // thread.
            if (controller == null) {
                task.start();
            } else {
                // A task cancelled before its posted start is not started, as the wait screen
                // does for the tasks it starts.
                controller.post(() -> {
                    if (!task.isCancelled()) task.start();
                });
            }
        }
    }

    public boolean hasGame() {
        return this.game != null;
    }

    public BaseAnimation getGame() {
        return this.game;
    }
}
