/*
 * Drives a WaitScreen overlay while tasks run. start() builds a watcher CompositeTask: its start
 * arms a 20-second stuck-report timer, and its finish disposes that timer and schedules a fade-out
 * once no children remain. showTask() adds a task to the watcher, either right away or after the
 * screen fades in. The running flag, with onStartSignal and onFinishSignal, marks a session from
 * the first task shown until a fade-out completes. Texture reload tasks reach showTask() through
 * the texture manager's onReload signal. start() must be called before showTask(), which otherwise
 * reports an assertion failure and returns.
 */
package yo.host.skin;

import rs.lib.AppLog;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.defer.ControllerRegistry;
import rs.lib.defer.Deferrer;
import rs.lib.event.EventDispatcher;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.texture.SceneRenderer;
import rs.lib.timer.RsTimer;

import yo.host.Host;
import yo.lib.gl.ui.screen.wait.WaitScreen;

public class WaitScreenController {

    private Listener onStartListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            handleEvent((Event)event);
        }

        public void handleEvent(Event watcher) {
            // The timer and its handler are created once, on the first watcher start. Every later
            // watcher start restarts the same timer.
            if (stuckWatcherTimer == null) {
                // reports a watcher task that is still running after 20 seconds
                stuckWatcherTimer = new RsTimer(20000L, 1);
                stuckWatcherTimer.getTickSignal().addOnce(watcherEvent -> {
                    String warn = "WaitScreen stuck, myWatcherTask...\n" + watcherTask.toString() + "\n" + "log...\n" + AppLog.getRecentLog();
                    // Debug builds log the report, profiling builds throw, and all other builds
                    // record a non-fatal.
                    if (BuildFlags.debugMode) {
                        AppLog.logSevere(warn);
                    } else {
                        if (BuildFlags.profilingEnabled) {
                            throw new RuntimeException(warn);
                        } else {
                            AppLog.recordNonFatal("WaitScreen stuck", warn);
                        }
                    }
                });
            }
            stuckWatcherTimer.start();
        }
    };

    private RsTimer stuckWatcherTimer;
    private Listener onFinishListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            handleEvent((Event)event);
        }

        public void handleEvent(Event ev) {
            // Relies on the start listener having run first, because that is where
            // stuckWatcherTimer is created.
            stuckWatcherTimer.dispose();
            fadeOutIfEmpty();
        }
    };

    /**
     * Only a completed fade-out ends the session. An interrupted one leaves running set.
     */
    private WaitScreen.FinishCallback finishCallback = finished -> {
        if (finished) onFinish();
    };

    private Listener taskStartListener = new Listener() {

            @Override
            public void onEvent(Object event) {
                handleEvent((Event)event);
            }

            public void handleEvent(Event ev) {
                // The reload task is read at event time. It is shown on the screen thread only if
                // it hasn't already finished by then.
                Task2 task = host.getTextureManager().getReloadTask();
                screen.getThreadController().callSoon(() -> {
                    if (!task.isFinished()) showTask(task, true);
                    return null;
                });
                // The listener only removes itself on the first finish event.
                task.getOnFinishSignal().add(new Listener() {

                    @Override
                    public void onEvent(Object event) {
                        handleEvent((Event)event);
                    }

                    public void handleEvent(Event ev) {
                        task.getOnFinishSignal().remove(this);
                    }
                });
            }
        };

    public EventDispatcher onStartSignal = new EventDispatcher<>();
    public EventDispatcher onFinishSignal = new EventDispatcher<>();
    /**
     * Appears in the watcher task name and in every log message.
     */
    public String name = "empty";
    private CompositeTask watcherTask;
    private boolean running = false;
    private SceneRenderer host;
    private WaitScreen screen;

    public WaitScreenController(SceneRenderer host) {
        this.host = host;
        WaitScreen s = new WaitScreen();
        s.fadeIntervalSec = 0.3f;
        s.setLocationManager(Host.getInstance().getModel().getLocationManager());
        s.setVisible(true);
        s.invalidate();
        this.screen = s;
    }

    public void start() {
        watcherTask = new CompositeTask();
        watcherTask.setName("WatcherTask, " + name);
        watcherTask.setWatcher(true);
        watcherTask.getOnStartSignal().add(onStartListener);
        watcherTask.getOnFinishSignal().add(onFinishListener);
        screen.setTask(watcherTask);
        // Subscribes only after watcherTask exists, so a reload can't reach showTask() with a null
        // watcher.
        host.getTextureManager().onReload.add(taskStartListener);
    }

    /**
     * The screen is disposed first. The stuck timer is disposed only if it is running, then
     * dropped either way.
     */
    public void dispose() {
        screen.dispose();
        host.getTextureManager().onReload.remove(taskStartListener);
        if (this.watcherTask != null) {
            this.watcherTask.cancel();
            this.watcherTask.getOnFinishSignal().remove(onFinishListener);
            this.watcherTask = null;
        }
        if (stuckWatcherTimer != null) {
            if (stuckWatcherTimer.isRunning()) stuckWatcherTimer.dispose();
            stuckWatcherTimer = null;
        }
    }

    private void fadeOutIfEmpty() {
        // schedule() runs before the nested callNext chain, which pushes the emptiness check three
        // deferred rounds past the watcher's finish.
        Deferrer d = ControllerRegistry.instance.currentDeferrer();
        d.schedule();
        // the check runs three deferred calls later
        d.callNext(() -> {
            d.callNext(() -> {
                d.callNext(() -> {
                    // isDisposed() is tested first, so after dispose() sets watcherTask to null
                    // the deferred check never touches it.
                    if (!(screen.isDisposed()) && watcherTask.getChildren().size() == 0) {
                        screen.fadeOut(finishCallback);
                    }
                    return null;
                });
                return null;
            });
            return null;
        });
    }

    public void showTask(Task2 task, boolean instant) {
        // When the host canHit(), the fade-in is always skipped, whatever the caller asked.
        if (host.canHit()) instant = true;
        if (watcherTask == null) {
            AppLog.assertFailed("myWatcherTask is null");
            return;
        }
        // A task that has already finished is ignored and doesn't start a session.
        if (task.isFinished()) return;
        if (!running) onStart();
        // Instant path: the screen shows at once and the task is added now. A cancelled task is
        // removed on the screen thread; otherwise the task starts on its own deferrer's next call,
        // unless it is already running or finished.
        if (instant) {
            screen.instantFadeIn();
            watcherTask.add(task);
            screen.getThreadController().callSoon(() -> {
                if (task.isCancelled()) {
                    watcherTask.remove(task);
                    return null;
                }
                task.getThreadController().getDeferrer().callNext(() -> {
                    if (!task.isFinished() && !task.isRunning()) {
                        task.start();
                    }
                    return null;
                });
                return null;
            });
        } else {
            // Animated path: the task is added and started only after fade-in, and only if it
            // hasn't been cancelled, started or finished meanwhile. Screen alpha is expected to be
            // exactly 1 at that point.
            WaitScreen.FinishCallback callback = finished -> {
                if (!task.isCancelled() && !task.isRunning() && !task.isFinished()) {
                    if (screen.getAlpha() != 1) {
                        AppLog.assertFailed("unexpected condition, this.name=" + name);
                    }
                    watcherTask.add(task);
                    task.start();
                }
                // If the task was skipped and the watcher is empty, the screen fades straight back
                // out.
                if (watcherTask.getChildren().size() == 0) {
                    screen.fadeOut(finishCallback);
                }
            };
            this.screen.fadeIn(callback);
        }
    }

    private void onStart() {
        // A second onStart() while running only logs, so onStartSignal fires once per session.
        if (this.running) {
            AppLog.logSevere("WaitScreenController.onStart(), already running, name=" + name);
        } else {
            running = true;
            onStartSignal.dispatch(null);
        }
    }

    private void onFinish() {
        // An unmatched onFinish() only logs, so onFinishSignal fires once per session.
        if (!running) {
            AppLog.logSevere("WaitScreenController.onFinish(), not running, name=" + name);
        } else {
            running = false;
            onFinishSignal.dispatch(null);
        }
    }

    public WaitScreen getScreen() {
        return screen;
    }

    public boolean isRunning() {
        return running;
    }
}
