/*
 * Chooses and runs the guides shown after the main screen starts, holding at most one of them in
 * currentGuide. startFirstGuide2 may run only once. Without a fixed home location it starts a
 * chain in which finish listeners hand over from the initial location search to the time swipe,
 * inspector and landscape collection guides. Otherwise it tests conditions in priority order and
 * starts the first guide whose test passes, mostly through startGuide2. startGuide2 cancels any
 * guide still held and clears currentGuide when the new one finishes. suspend disposes the current
 * guide and sets a paused flag exposed through isPaused.
 */
package yo.activity.guide;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import java.util.Date;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.astro.RiseSetTime;
import rs.lib.locale.LocaleManager;
import rs.lib.android.util.DeviceInfo;
import rs.lib.time.TimeUtils;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;

import yo.activity.EmptyController;
import yo.activity.MainFragment;
import app.R;
import yo.host.Host;
import yo.host.config.HostConfig;
import yo.host.config.store.AppConfigStore;
import yo.host.settings.GmtCorrectionStore;
import yo.host.config.store.GuideRunStore;
import yo.host.config.store.Unused;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.location.LocationManager;

public class GuideController {
    /**
     * Holds the running guide, or null. Handlers read its cancelled state before disposing and
     * clearing it, then may start the next guide in the chain.
     */
    private Guide currentGuide;
    private final MainFragment activity;
    /**
     * Set when an InspectorGuide is started and never reset here, so the inspector tutorial starts
     * at most once per controller; a second attempt only logs an assertion.
     */
    private boolean inspectorStarted;

    public GuideController(MainFragment activity) {
        this.activity = activity;
    }

    /**
     * Set on the first startFirstGuide2 call, even when that call then shows nothing, so a second
     * call throws.
     */
    private boolean started;

    /**
     * Runs when InitialLocationSearchGuide finishes. It moves the chain on to TimeSwipeGuide
     * unless that guide was cancelled, the device is special or the time was already swiped.
     */
    private Listener initialSearchListener = new Listener() {

       @Override
       public void onEvent(Object event) {
          handleEvent((Event)event);
       }

       public void handleEvent(Event e) {
           AppLog.log("onInitialLocationSearchGuideFinish(), cancelled=" + currentGuide.isCancelled());
           // Read before dispose, because currentGuide is cleared right after and the cancelled
           // state decides what follows.
           boolean isCancelled = currentGuide.isCancelled();
           currentGuide.dispose();
           currentGuide = null;

           // check if swipe-the-time guide is still needed
           if (!isCancelled && !DisplayConfig.isSpecialDevice) {
               if (!GmtCorrectionStore.isTimeSwiped()) {
                   TimeSwipeGuide guide = new TimeSwipeGuide(GuideController.this);
                   guide.launched = true;
                   currentGuide = guide;
                   // Chains to inspectorListener, so finishing the time swipe guide leads to the
                   // inspector check.
                   currentGuide.finishSignal.add(inspectorListener);
                   currentGuide.start();
               }
           }
       }
    };

    /**
     * Runs when TimeSwipeGuide finishes. It starts InspectorGuide only if the swipe guide was not
     * cancelled, the inspector tutorial is not done and Unused is not enabled.
     */
    private Listener inspectorListener = new Listener() {

       @Override
       public void onEvent(Object event) {
          handleEvent((Event)event);
       }

       public void handleEvent(Event e) {
          boolean isCancelled = currentGuide.isCancelled();
          currentGuide.dispose();
          currentGuide = null;
          // check if inspector guide is still needed
          if (!isCancelled && !GmtCorrectionStore.isInspectorTutorialDone() && !Unused.isEnabled()) {
              // When the inspector was already started, this logs and returns, leaving no current
              // guide.
              if (inspectorStarted == true) {
                  AppLog.assertLabeled("Inspector Turorial was already started");
                  return;
              }
              inspectorStarted = true;
              currentGuide = new InspectorGuide(GuideController.this);
              currentGuide.finishSignal.add(tutorialListener);
              currentGuide.start();
          }
       }
    };

    /**
     * Runs when InspectorGuide finishes. If the collection guide is not done and the collection
     * was never opened, it starts LandscapeCollectionGuide as the last step of the chain.
     */
    private Listener tutorialListener = new Listener() {

       @Override
       public void onEvent(Object event) {
          handleEvent((Event)event);
       }

       public void handleEvent(Event e) {
           // currentGuide is null when it was already cleared, as suspend does, so nothing further
           // is started.
           if (currentGuide == null) {
               AppLog.logSevere("Inspector tutorial was interrupted");
           }
           else {
               currentGuide.dispose();
               currentGuide = null;
               if (!GmtCorrectionStore.isLandscapeCollectionGuideDone() && !GmtCorrectionStore.isLandscapeCollectionOpened()) {
                   currentGuide = new LandscapeCollectionGuide(GuideController.this);
                   currentGuide.start();
               }
           }
       }
    };

    /**
     * Attached by startGuide2. Clearing currentGuide on finish keeps the next startGuide2 from
     * cancelling a guide that has already ended.
     */
    private Listener guideFinishedListener = new Listener() {
        @Override
        public void onEvent(Object event) {
           handleEvent((Event)event);
        }

        public void handleEvent(Event e) {
            currentGuide = null;
        }
    };

    /**
     * Set by suspend and not cleared in this class.
     */
    private boolean paused = false;

    /**
     * Starts at most one guide per call. Each branch below returns after starting one, so the
     * order of the checks is their priority.
     */
    public void startFirstGuide2() {
        if (this.started) {
            throw new IllegalStateException("startFirstGuide() called for the second time");
        }
        this.started = true;
        // started is already set, so a busy startup controller means this controller shows no
        // guide, and a later call still throws.
        if (activity.getAppViewController().getStartupController().isBusy()) return;

        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        if (lm.getFixedHomeId() == null) {// if no home location, do initial search
            currentGuide = new InitialLocationSearchGuide(this);
            currentGuide.finishSignal.add(initialSearchListener);
            currentGuide.start();
        }
        else if (!DisplayConfig.isSpecialDevice) {
            if (!GmtCorrectionStore.isTimeSwiped()) {
                currentGuide = new TimeSwipeGuide(this);
                currentGuide.finishSignal.add(inspectorListener);
                currentGuide.start();
                return;
            }

            // Mirrors inspectorListener for the case where the time was swiped in an earlier
            // session.
            if (!GmtCorrectionStore.isInspectorTutorialDone() && !Unused.isEnabled()) {
                if (inspectorStarted == true) {
                    AppLog.assertLabeled("Inspector Tutorial was already started");
                    return;
                }
                inspectorStarted = true;
                currentGuide = new InspectorGuide(this);
                currentGuide.finishSignal.add(tutorialListener);
                currentGuide.start();
                return;
            }
            // When the support_gdpr preference is on and the GDPR controller is busy, that
            // controller is stopped before the remaining guides are considered.
            if (Host.getInstance().getPreferences().getBoolean("support_gdpr")) {
                EmptyController gdprController = this.activity.getAppViewController().getGdprController();
                if (gdprController != null && gdprController.isBusy()) {
                    gdprController.onStop();
                }
            }
            // check if we need to show egg hunt welcome guide
            YoStageModel stageModel = activity.getAppViewController().getView().mainView.yoStage.getModel();
            // All three checks must hold; welcomeSeen keeps the welcome from repeating once it has
            // been seen.
            boolean showEggHunt = stageModel.momentModel.day.isNotableDate(4) && stageModel.haveFun() && !stageModel.eggHuntModel.welcomeSeen;
            if (showEggHunt) {
                currentGuide = new EggHuntWelcomeGuide(this);
                currentGuide.start();
                return;
            }

            // check if we have landscapes to refer user to new landscapes category
            boolean showNewLandscapes = lm.findLandscapesToNotifyAbout(lm.getFixedHomeId()).length != 0;
            if (showNewLandscapes) {
                startGuide2(new NewLandscapesGuide(this));
                return;
            }
            else {
                boolean pendingLandscapeGuide = GmtCorrectionStore.getBoolean("new_landscapes_notification_pending", false);
                if (pendingLandscapeGuide) {
                    NewLandscapesGuide pendingGuide = new NewLandscapesGuide(this);
                    // addOnce runs the handler on the first finish only. The pending flag is
                    // cleared only when the guide was not cancelled, so a cancelled guide is
                    // offered again on a later start.
                    pendingGuide.finishSignal.addOnce((Listener<Event>) (e) -> {
                        if (!pendingGuide.isCancelled()) {
                            GmtCorrectionStore.setBoolean("new_landscapes_notification_pending", false);
                        }
                    });
                    pendingGuide.openedFromNotification = true;
                    startGuide2(pendingGuide);
                    return;
                }
            }

            if (!GmtCorrectionStore.isLandscapeCollectionGuideDone() && !GmtCorrectionStore.isLandscapeCollectionOpened()) {
                startGuide2(new LandscapeCollectionGuide(this));
                return;
            }

            boolean installedOnSDCard = DeviceInfo.hasSdCard(activity.getContext());
            Bundle bundle = new Bundle();
            // The result is stored as the string "true" or "false".
            bundle.putString("action", Boolean.toString(installedOnSDCard));
            // Logged every time this point is reached, whether or not the warning is then shown.
            Engine.getInstance().firebaseAnalytics.logEvent("externalStorage", bundle);
            // This setting is cleared when the user unticks the box in showExternalStorageWarning.
            if (GmtCorrectionStore.isExternalStorageWarningEnabled()) {
                if (installedOnSDCard) {
                    startGuide2(new ExternalStorageGuide(this));
                    return;
                }
            }

            // The guide runs from the second launch on, unless both the location permission was
            // asked and the wizard is done. At launch count 1 it never shows; at count 2 with the
            // wizard unfinished it does.
            if (!(GmtCorrectionStore.isLocationPermissionAsked() && GmtCorrectionStore.isPermissionWizardDone()) && GmtCorrectionStore.getLaunchCount() >= 2) {
                startGuide2(new PermissionGuide(activity, this));
                return;
            }

            long now = TimeUtils.getNow();
            long appConfigTime = AppConfigStore.getTime();

            // the notification guide is not offered within a minute after the stored time
            boolean isAppRunForTheFirstTime = TimeUtils.isZero(appConfigTime) || now - appConfigTime < 60000;
            // Every condition must hold. For example, at launch count 3 with a notification guide
            // run of 5, the guide stays hidden until the fifth launch.
            boolean showNotificationTutorial = !HostConfig.notificationDisabled && !GuideRunStore.isNotificationGuideShown() && !GmtCorrectionStore.isNotificationBarDisabled()
                        && HostConfig.isNotificationSupported() && GmtCorrectionStore.getLaunchCount() >= GuideRunStore.getNotificationGuideRun() && !isAppRunForTheFirstTime;

            if (showNotificationTutorial) {
                startGuide2(new NotificationGuide(activity, this));
                return;
            }

            RiseSetTime time = activity.getLocationModel().getMoment().day.getSunRiseSetTime();
            // getHours returns the local hour as a whole number from 0 to 23, so minutes are
            // ignored.
            float timeOfDay = new Date().getHours();
            // Keeps a one-hour margin on each side. With sunrise at 6.5 and sunset at 20.0 the
            // test needs an hour above 7.5 and below 19.0, so hours 8 to 18 count as daytime.
            boolean isDaytime = timeOfDay > time.getRiseHour() + 1.0 && timeOfDay < time.getSetHour() - 1.0;

            if (!GmtCorrectionStore.isPhotoLandscapeGuideDone()) {
                long run = GuideRunStore.getNextRun(GuideRunStore.photoLandscapeGuideKey);
                // A next run of -1 turns the guide off; otherwise it waits for the launch count to
                // reach that run and for daytime.
                if (run != -1 && GmtCorrectionStore.getLaunchCount() >= run && isDaytime) {
                    startGuide2(new PhotoLandscapeGuide(this));
                    return;
                }
            }

            // The promo applies only while a discount is set and the license is locked.
            boolean showSalePromo = (Host.getInstance().getPreferences().getSaleDiscount() > 0 && Host.getInstance().getModel().getLicenseManager().isLocked());

            if (showSalePromo) {
                now = TimeUtils.getNow();
                long firstRunTime = GuideRunStore.getSaleCycleStart();
                // 3600000L * 24 * 30 is 2,592,000,000 ms, 30 days, computed in long. A zero stored
                // start, or one older than that, begins a new cycle.
                boolean lastRunWas30DaysAgo = firstRunTime == 0 || firstRunTime + (3600000L * 24 * 30) < now;
                if (lastRunWas30DaysAgo) {
                    GuideRunStore.setSaleCycleStart(now);
                    GuideRunStore.setShowCount(GuideRunStore.saleGuideKey, 0L);
                    // Restarting the cycle resets the sale guide's show count and next run before
                    // they are read just below.
                    GuideRunStore.setNextRunAfter(GuideRunStore.saleGuideKey, 4L);
                }

                long salePromoRun = GuideRunStore.getNextRun(GuideRunStore.saleGuideKey);
                // Same rule as the photo guide: -1 disables it; otherwise the launch count must
                // reach the stored run.
                if (salePromoRun != -1 && GmtCorrectionStore.getLaunchCount() >= salePromoRun) {
                    startGuide2(new SaleGuide(this));
                    return;
                }
            }

            if (BackgroundLocationGuide.needsBackgroundLocationGuide(activity.getActivity())) {
                startGuide2(new BackgroundLocationGuide(this));
                return;
            }

            // This check can only be true on Android 10 and later.
            if (yo.activity.guide.AlarmClockGuide.shouldShowAlarmGuide(activity.getContext())) {
                startGuide2(new yo.activity.guide.AlarmClockGuide(this));
                return;
            }

            if (MigrationWizardGuide.needsStorageMigration(activity.getActivity())) {
                startGuide2(new MigrationWizardGuide(this));
                return;
            }

            if (FlexibleAppUpdateGuide.needsUpdate()) {
                startGuide2(new FlexibleAppUpdateGuide(this));
                return;
            }
        }
    }

    /**
     * Disposes and drops the current guide; paused stays set afterwards.
     */
    public void suspend() {
        paused = true;

        if (currentGuide != null) {
            currentGuide.dispose();
            currentGuide = null;
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public MainFragment getGuideActivity() {
        return this.activity;
    }

    /**
     * Finishes as soon as it launches and shows nothing. The static instance lets the constructor
     * log an assertion when a second one is created before the first is disposed.
     */
    public static class NotificationGuide extends TimedGuide {
        private static NotificationGuide instance = null;
        private final MainFragment activity;

        public NotificationGuide(MainFragment activity, GuideController controller) {
            super(controller);
            // The assertion only logs; the new guide still replaces the stored instance.
            if (instance != null) AppLog.assertLabeled("ourInstance is not null");
            instance = this;
            this.activity = activity;
        }

        @Override
        protected void onDispose() {
            super.onDispose();
            instance = null;
        }

        @Override
        protected void launch() {
            // Finishes at once without showing anything.
            this.finish();
        }
    }


    /**
     * Non-static, so that launch can call the controller's showExternalStorageWarning.
     */
    private class ExternalStorageGuide extends TimedGuide {

        public ExternalStorageGuide(GuideController controller) {
            super(controller);
        }

        @Override
        protected void launch() {
           showExternalStorageWarning();
           // Finishes right after showing the dialog, without waiting for the user's choice.
           finish();
        }
    }

    /**
     * Asks for the location permission through the fragment and finishes at once, without waiting
     * for the answer. The static instance serves only the double-creation assertion.
     */
    private static class PermissionGuide extends TimedGuide {
        private static PermissionGuide instance = null;
        private final MainFragment activity;

        public PermissionGuide(MainFragment activity, GuideController controller) {
            super(controller);
            if (instance != null) AppLog.assertLabeled("ourInstance is not null");
            instance = this;
            this.activity = activity;
        }

        @Override
        protected void onDispose() {
            super.onDispose();
            instance = null;
        }

        @Override
        protected void launch() {
            activity.requestLocationPermission();
            this.finish();
        }
    }

    /**
     * The checkbox starts ticked, and on OK its state becomes the stored setting. Unticking it
     * stops later warnings, while cancelling the dialog leaves the setting as it was.
     */
    private void showExternalStorageWarning() {
        View view = View.inflate(activity.getActivity(), R.layout.alert_check_box, null);
        CheckBox checkBox = view.findViewById(R.id.alert_checkbox);
        checkBox.setChecked(true);
        checkBox.setText(LocaleManager.translate("Show again"));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity());
        String message = LocaleManager.translate("WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card).");
        String title = LocaleManager.translate("YoWindow installed on an external storage.");
        builder
                .setMessage(message)
                .setView(view)
                .setCancelable(true)
                .setTitle(title)
                .setPositiveButton("OK", (DialogInterface dialog, int which) ->
                {
                    GmtCorrectionStore.setExternalStorageWarningEnabled(checkBox.isChecked());
                });
        builder.create().show();
    }

    /**
     * Hands control to the inspector view and finishes when the inspector signals its own finish,
     * which lets tutorialListener continue the chain.
     */
    public static class InspectorGuide extends TimedGuide  {
        private static InspectorGuide instance = null;

        public InspectorGuide(GuideController controller) {
            super(controller);
            if (instance != null) AppLog.assertLabeled("ourInstance is not null");
            instance = this;
        }

        @Override
        protected void onDispose() {
           super.onDispose();
            instance = null;
        }

        @Override
        protected void launch() {
            MainFragment mainFragment = this.getMainFragment();
            // Deferred to a later main-thread turn; the isFinished check skips starting the
            // inspector if the guide ended in the meantime.
            Engine.getInstance().mainThreadController.callSoon(() -> {
               if (!isFinished()) {
                  InspectorController controller = getMainFragment().getAppViewController().getInspector();
                  // The listener is added before start, so a finish signalled during start is
                  // still seen.
                  controller.finishSignal.add(inspectorListener);
                  controller.start();
               }
               return null;
           });
        }

        private Listener inspectorListener = new Listener() {
           @Override
           public void onEvent(Object event) {
              handleEvent((Event)event);
           }

           public void handleEvent(Event e) {
               if (!isFinished()) {
                   // Removed at once so that later inspector runs no longer reach this guide.
                   getMainFragment().getAppViewController().getInspector().finishSignal.remove(this);
                   Engine.getInstance().mainThreadController.callSoon(() -> {
                       // Checked again because the guide may be cancelled or finished before the
                       // deferred call runs.
                       if (!cancelled && !isFinished()) {
                           finish();
                       }
                       return null;
                   });
               }
           }
        };
    }

    /**
     * Replaces any guide still held: the old one is cancelled and logged as severe. The new one
     * gets guideFinishedListener, so currentGuide clears when it ends.
     */
    public void startGuide2(Guide guide) {
        AppLog.logFormattedIfDebug("GuideController", "startGuide: %s", guide);
        if (this.currentGuide != null) {
            AppLog.logSevere("startGuide(), myCurrentGuide is not null, value=" + this.currentGuide
             + ", cancelled");
            this.currentGuide.cancel();
        }
        this.currentGuide = guide;
        this.currentGuide.finishSignal.add(this.guideFinishedListener);
        this.currentGuide.start();
    }

    /**
     * The package name serves as the title; Update opens the Play Store through the fragment.
     */
    public void showUpdateDialog(String packageName) {
        String message;
        message = LocaleManager.translate("You need to update YoWindow");
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity.getActivity());
        builder
                .setMessage(message)
                .setCancelable(true)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(packageName)
                .setPositiveButton(
                        LocaleManager.translate("Update"),
                        (DialogInterface dialog, int which) ->
                        {
                            activity.openPlayStore();
                        });
        builder.create().show();
    }

    /**
     * Open opens the landscape with the given id through the app view controller.
     */
    public void showOpenDialog(String caption, String message, String landscapeId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity.getActivity());
        builder
                .setTitle(caption)
                .setMessage(message)
                .setCancelable(true)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(
                        LocaleManager.translate("Open"),
                        (DialogInterface dialog, int which) ->
                        {
                            activity.getAppViewController().openLandscape(landscapeId, false);
                        });
        builder.create().show();
    }

    /**
     * Returns null when no guide is held.
     */
    public Guide getCurrentGuide() {
        return currentGuide;
    }
}
