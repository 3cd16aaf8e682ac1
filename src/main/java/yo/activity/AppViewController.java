package yo.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import app.AppController;
import app.PermissionCallback;
import rs.lib.AppLog;
import rs.lib.task.Task2;
import yo.activity.guide.InspectorController;
import yo.host.LocationPermissions;
import yo.host.settings.HostDebugOptions;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.model.repository.Options;

/**
 * The main screen's controller as MainFragment drives it: the AppController (surface, stage, hud,
 * location and landscape) plus what the fragment asks of it: busy counting that puts the stage to
 * sleep, landscape tasks, brightness, debug panel, feedback and permissions.
 */
public class AppViewController extends AppController {
    private final MainFragment host;
    public ActivityInput input;
    private int busyCount;
    private final LandscapeController landscapeController = new LandscapeController();
    private final BrightnessController brightnessController = new BrightnessController();
    private final DebugController debugController = new DebugController();
    private final FeedbackController feedbackController = new FeedbackController();
    private InspectorController inspector;
    private final EmptyController startupController;

    public AppViewController(MainFragment host) {
        super(host.getActivity(), "main");
        this.host = host;
        this.fragment = host;
        startupController = new EmptyController(this);
    }

    public MainFragment getHost() {
        return host;
    }

    // --- AppController hooks ---

    /**
     * Commands come from the hud's buttons; they are handed to the fragment's action signal
     * listeners.
     */
    @Override
    public void handleCommand(int command) {
        AppLog.log("AppViewController.handleCommand(), command=" + command);
        dispatchAction();
    }

    /** Answers at once with the state of the location permissions. */
    @Override
    public void checkPermissions(PermissionCallback callback) {
        Activity activity = host.getActivity();
        String[] permissions = LocationPermissions.getPermissions();
        int[] result = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            result[i] = activity == null ? PackageManager.PERMISSION_DENIED : activity.checkSelfPermission(permissions[i]);
        }
        callback.onPermissionResult(result);
    }

    @Override
    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        host.requestPermissions(permissions, callback);
    }

    @Override
    protected void onPreloadComplete() {
        AppLog.log("AppViewController.onPreloadComplete()");
    }

    // --- what the fragment asks ---

    /**
     * While the user is busy elsewhere (a dialog, another screen) the landscape sleeps.
     */
    public void setBusyCount(int count) {
        int old = busyCount;
        busyCount = count;
        if (old <= 0 && count > 0) getController().requestSleep();
        else if (old > 0 && count <= 0) getController().requestWakeUp();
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
        pause();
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
        private YoStageLandscapeSelectTask running;

        /**
         * Starts the task on the stage; with busy the screen counts as busy until it ends. When it
         * ends well the landscape controller's onReady runs.
         */
        public void runTask(YoStageLandscapeSelectTask task, boolean busy) {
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
