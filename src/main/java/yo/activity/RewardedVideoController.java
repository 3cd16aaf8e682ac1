package yo.activity;

import app.AppController;
import android.app.Activity;
import android.view.WindowManager;

import app.PermissionCallback;
import rs.lib.task.Task2;
import yo.activity.guide.InspectorController;
import yo.host.settings.HostDebugOptions;
import yo.lib.model.repository.Options;
import yo.app.view.ads.RewardedVideoOwner;

/**
 * Bridges AppController calls to MainFragment and owns the rewarded video instance. It is the main
 * screen's controller as MainFragment drives it: busy counting that puts the stage to sleep,
 * landscape tasks, brightness, debug panel and feedback.
 */
public class RewardedVideoController extends AppController {
    private RewardedVideoOwner rewardedVideo;
    private final MainFragment host;
    private int busyCount;
    private final LandscapeController landscapeController = new LandscapeController();
    private final BrightnessController brightnessController = new BrightnessController();
    private final DebugController debugController = new DebugController();
    private final FeedbackController feedbackController = new FeedbackController();
    private InspectorController inspector;
    private final EmptyController startupController;

    public RewardedVideoController(MainFragment fragment) {
        super(fragment.getActivity(), "app");
        this.fragment = fragment;
        this.host = fragment;
        startupController = new EmptyController(this);
    }

    @Override
    public void dispose() {
        super.dispose();
        // The fragment is cleared before the video is disposed, so later callbacks must not expect
        // it.
        this.fragment = null;
        if (this.rewardedVideo != null) {
            this.rewardedVideo.dispose();
            this.rewardedVideo = null;
        }
    }

    @Override
    protected void onPreloadComplete() {
    }

    @Override
    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        ((MainFragment)this.fragment).requestPermissions(permissions, callback);
    }

    @Override
    public void checkPermissions(PermissionCallback permissionCallback) {
        ((MainFragment)this.fragment).requestStoragePermission(permissionCallback);
    }

    @Override
    public void handleCommand(int newRole) {
        ((MainFragment)this.fragment).handleBillingEvent(newRole);
    }

    /**
     * Creates the video owner lazily, once; later calls return the same instance until dispose.
     */
    public RewardedVideoOwner onHostReady() {
        if (this.rewardedVideo == null) {
            this.rewardedVideo = new RewardedVideoOwner(this);
        }

        return this.rewardedVideo;
    }

    // --- what the fragment asks ---

    /**
     * While the user is busy elsewhere (a dialog, another screen) the landscape sleeps.
     */
    public void setBusyCount(int count) {
        int old = busyCount;
        busyCount = count;
        if (old <= 0 && count > 0) getThreadController().post(() -> getController().requestSleep());
        else if (old > 0 && count <= 0) getThreadController().post(() -> getController().requestWakeUp());
    }

    public void onBusyStart() {
        setBusyCount(busyCount + 1);
    }

    public void onBusyFinish() {
        setBusyCount(busyCount - 1);
    }

    public int getBusyCount() {
        return busyCount;
    }

    public void pauseStage() {
        // The fragment's onPause has paused the app already; the app is paused once.
        if (!isPaused()) pause();
    }

    /** Writes the settings now. */
    public void saveState() {
        Options options = Options.getToLoad();
        if (options != null && options.isLoaded()) options.apply();
    }

    public void reloadLocation(boolean immediate) {
        resolveCurrentLocationAndLandscape(immediate);
    }

    public void openLandscape(String landscapeId, boolean immediate) {
        selectLandscape(landscapeId, immediate);
    }

    /** The surface is laid out again for the new configuration. */
    public void onConfigurationChanged() {
        if (getView() != null && getView().component != null) getView().component.requestLayout();
    }

    public LandscapeController getLandscapeController() {
        return landscapeController;
    }

    public BrightnessController getBrightnessController() {
        return brightnessController;
    }

    public DebugController getDebugController() {
        return debugController;
    }

    public FeedbackController getFeedbackController() {
        return feedbackController;
    }

    public EmptyController getStartupController() {
        return getGdprController() != null ? getGdprController() : startupController;
    }

    public InspectorController getInspector() {
        if (inspector == null) inspector = new InspectorController();
        return inspector;
    }

    /** Runs landscape tasks on the stage and tells when a landscape is ready. */
    public class LandscapeController {
        public Runnable onReady = () -> {
        };
        private final TaskController taskController = new TaskController();
        private final AdController adController = new AdController();

        /** A running landscape task is dropped by back. */
        public boolean onBackPressed() {
            return taskController.cancelRunning();
        }

        public TaskController getTaskController() {
            return taskController;
        }

        public AdController getAdController() {
            return adController;
        }
    }

    public class TaskController {
        private Task2 running;

        /**
         * Starts the task on the stage; with busy the screen counts as busy until it ends. When it
         * ends well the landscape controller's onReady runs.
         */
        public void runTask(Task2 task, boolean busy) {
            if (running != null && running.isRunning()) running.cancel();
            running = task;
            if (busy) onBusyStart();
            task.setOnFinishCallback((Task2.OnFinishListener) e -> {
                if (busy) onBusyFinish();
                if (running == task) running = null;
                if (!task.isCancelled() && task.getError() == null) landscapeController.onReady.run();
            });
            task.start();
        }

        boolean cancelRunning() {
            if (running == null || !running.isRunning()) return false;
            running.cancel();
            running = null;
            return true;
        }
    }

    public class AdController {
        /** Shows the app's interstitial when ads are on for this licence. */
        public void show() {
            if (getInterstitialController() != null) getInterstitialController().showYoInterstitial(null);
        }
    }

    public class BrightnessController {
        /** 0..1 for a fixed screen brightness, a negative value for the system's. */
        public void setBrightness(float brightness) {
            Activity activity = host.getActivity();
            if (activity == null) return;
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.screenBrightness = brightness < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : Math.min(1f, brightness);
            activity.getWindow().setAttributes(lp);
        }
    }

    public class DebugController {
        /** Shows or hides the debug panel. */
        public void toggle() {
            HostDebugOptions.setDebugPanel(!HostDebugOptions.isDebugPanel());
        }
    }

    public class FeedbackController {
        /** The "Problem?" help. */
        public void open() {
            host.openHelp();
        }
    }
}
