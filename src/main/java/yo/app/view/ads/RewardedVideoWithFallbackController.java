/*
 * Shows a rewarded video ad, waiting up to five seconds behind a countdown dialog for it to load
 * and falling back to an interstitial, then reports the result through onFinish. show registers
 * listeners on both owners and passes control to the nested UI controller, which calls back into
 * showAd. When the video is not ready, a one-second RsTimer drives the wait and private
 * dispatchers tell the UI controller to open, update and close its dialog. A usable load or the
 * timeout ends the wait, and onShowAdvertising picks video, interstitial or an immediate
 * successful finish; a closed ad or a cancelled dialog ends the flow.
 */
package yo.app.view.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.TimeUnit;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.event.EventDispatcher;
import rs.lib.locale.LocaleManager;
import rs.lib.util.ObjectUtils;

import app.R;

public class RewardedVideoWithFallbackController {
    public static final String LOG_TAG = "RewardedAdsController";
    /**
     * One tick per second; myWaitedTime grows by this much on each tick.
     */
    public static final long LOAD_WAIT_TICK_INTERVAL = TimeUnit.SECONDS.toMillis(1);
    /**
     * Reached on the fifth tick: myWaitedTime becomes 5000, which is not below this, so the wait
     * ends.
     */
    public static final long LOAD_WAIT_TIME = TimeUnit.SECONDS.toMillis(5);
    /**
     * Set from showAd entry until onShowAdvertising or cancel clears it; while set, another showAd
     * returns without effect.
     */
    private boolean myIsShowing;
    /**
     * Non-null only between startTimer and stopTimer; showAd checks it so a second wait is not
     * started.
     */
    private RsTimer myWaitTimer;
    private int myWaitedTime;
    /**
     * An interstitial close counts as success, even when it was shown in place of the video.
     */
    private final Listener onInterstitialClosed = event -> finish(true);
    private final Listener onVideoAdRewarded = event -> log("onVideoAdRewarded");
    private final Listener onVideoAdClosed = event -> {
        log("onVideoAdClosed");
        handleVideoAdClosed();
    };
    private final Listener onVideoAdLoaded = event -> {
        log("onVideoAdLoaded");
        onVideoLoadFinished(true);
    };
    private final Listener onVideoAdLoadError = event -> {
        log("onVideoAdLoadError");
        onVideoLoadFinished(false);
    };

    public EventDispatcher onFinish = new EventDispatcher();
    private EventDispatcher onAdLoadWaitStarted = new EventDispatcher();
    private EventDispatcher onAdLoadFinished = new EventDispatcher();
    private EventDispatcher onAdLoadWaitTick = new EventDispatcher();
    private EventDispatcher onAdLoadWaitFinished = new EventDispatcher();
    private final RewardedAdUiController myUiController;
    private RewardedVideoOwner myRewardedVideoOwner;
    private InterstitialOwner myInterstitialOwner;

    /**
     * These flags start false; when myIsTestingTimer or myIsTestingVideoAdLoadFailed is true,
     * showAd ignores a loaded video, no load is requested and load events do not end the wait, so
     * only the timer does, while myIsInfiniteTimer stops the wait from ever timing out.
     */
    private boolean myIsTestingTimer = false;
    private boolean myIsTestingVideoAdLoadFailed = false;
    private boolean myIsInfiniteTimer = false;

    /**
     * Building the UI controller here subscribes it to the wait dispatchers before any show call
     * can fire them.
     */
    public RewardedVideoWithFallbackController(Activity activity, RewardedVideoOwner owner, InterstitialOwner interstitialOwner) {
        myRewardedVideoOwner = owner;
        myInterstitialOwner = interstitialOwner;
        myUiController = new RewardedAdUiController(activity, this);
    }

    /**
     * Call at most once: it unregisters from both owners and then nulls them, so any later call
     * that reaches an owner would dereference null.
     */
    public void dispose() {
        stopTimer();
        unRegisterListeners();

        onFinish.removeAll();

        onAdLoadWaitStarted.removeAll();
        onAdLoadFinished.removeAll();
        onAdLoadWaitFinished.removeAll();

        myRewardedVideoOwner = null;
        myInterstitialOwner = null;
    }

    /**
     * Called from show and undone by finish and handleVideoAdClosed, so owner events are only
     * heard while a show flow is active.
     */
    private void registerListeners() {
        myRewardedVideoOwner.onRewarded.add(onVideoAdRewarded);
        myRewardedVideoOwner.onAdClosed.add(onVideoAdClosed);
        myRewardedVideoOwner.onAdLoaded.add(onVideoAdLoaded);
        myRewardedVideoOwner.onAdLoadError.add(onVideoAdLoadError);

        myInterstitialOwner.onClosed.add(onInterstitialClosed);
    }

    private void unRegisterListeners() {
        myRewardedVideoOwner.onAdLoadError.remove(onVideoAdLoadError);
        myRewardedVideoOwner.onRewarded.remove(onVideoAdRewarded);
        myRewardedVideoOwner.onAdClosed.remove(onVideoAdClosed);
        myRewardedVideoOwner.onAdLoaded.remove(onVideoAdLoaded);

        myInterstitialOwner.onClosed.remove(onInterstitialClosed);
    }

    public void onActivityResume() {
        myRewardedVideoOwner.resume();
    }

    public void onActivityPause() {
        myRewardedVideoOwner.pause();
    }

    /**
     * Called after the dialog is cancelled; stopping the timer ends the countdown ticks and
     * clearing myIsShowing lets a later showAd start over.
     */
    public void cancel() {
        stopTimer();
        myIsShowing = false;
    }

    public void show() {
        registerListeners();
        myUiController.show();
    }

    /**
     * Reached only through the UI controller's show. The if repeats the check's condition so an
     * overlapping call returns without effect.
     */
    private void showAd() {
        ObjectUtils.check(!myIsShowing, "Already showing");

        if (!myIsShowing) {
            myIsShowing = true;

            // When the video is already loaded, no dialog or timer is used; isLoading only feeds
            // the log line.
            boolean videoLoaded = !myIsTestingTimer && !myIsTestingVideoAdLoadFailed && myRewardedVideoOwner.isLoaded();
            boolean isLoading = myRewardedVideoOwner.isLoading();

            log("showAd: videoLoaded=%b, isLoading=%b", videoLoaded, isLoading);

            if (videoLoaded) {
                onShowAdvertising();
            }
            else if (myWaitTimer != null) {
                log("showAd: already waiting ...");
            }
            else {
                requestAdLoadAndWait();
            }
        }
    }

    /**
     * The wait-start dispatch comes first so the dialog and its text exist before the first tick.
     * Loads are requested only when the video owner is not already loading, and the interstitial
     * is loaded as a backup unless it is loading or loaded.
     */
    private void requestAdLoadAndWait() {
        log("requestAdLoadAndWait");

        onAdLoadWaitStarted.dispatch(null);
        startTimer();

        if (!myIsTestingTimer && !myIsTestingVideoAdLoadFailed && !myRewardedVideoOwner.isLoading()) {
            myRewardedVideoOwner.load();

            if(!myInterstitialOwner.isLoading() && !myInterstitialOwner.isLoaded())
            {
                myInterstitialOwner.load();
            }
        }
    }

    private void startTimer() {
        log("startTimer");

        // showAd only gets here when myWaitTimer is null, which this check restates.
        ObjectUtils.check(myWaitTimer == null, "myWaitTimer NOT null");

        myWaitedTime = 0;
        myWaitTimer = new RsTimer(LOAD_WAIT_TICK_INTERVAL);
        myWaitTimer.getTickSignal().add(onWaitTimerTick);

        myWaitTimer.start();
    }

    /**
     * Listeners are removed before dispatch, so owner events arriving during or after an onFinish
     * handler are not seen.
     */
    private void finish(boolean success) {
        unRegisterListeners();
        onFinish.dispatch(new FinishEvent(success));
    }

    /**
     * Clears myIsShowing first so a new showAd can run. The order is loaded video, then loaded
     * interstitial, else finish(true) with no ad shown. Unlike showAd, myIsTestingTimer is not
     * consulted here, so after a timer-only wait a loaded video is still shown.
     */
    private void onShowAdvertising() {
        myIsShowing = false;

        boolean videoLoaded = !myIsTestingVideoAdLoadFailed && myRewardedVideoOwner.isLoaded();

        log("onShowAdvertising: videoLoaded=%b", videoLoaded);

        if (videoLoaded) {
            myRewardedVideoOwner.showAd();
        }
        else if (myInterstitialOwner.isLoaded()) {
            myInterstitialOwner.show();
        }
        else {
            finish(true);
        }
    }

    private void log(String message, Object ... params) {
        AppLog.logFormatted(LOG_TAG, message, params);
    }

    /**
     * The outcome follows isRewarded, read after the video closes.
     */
    private void handleVideoAdClosed() {
        unRegisterListeners();
        finish(myRewardedVideoOwner.isRewarded());
    }

    /**
     * Acts only while a wait runs for an active showAd. A loaded video ends the wait at once; a
     * load error ends it only if the interstitial is already loaded. Example: an error at 2 s with
     * no interstitial leaves the countdown running until the fifth tick.
     */
    private void onVideoLoadFinished(boolean success) {
        if (!myIsTestingTimer && !myIsTestingVideoAdLoadFailed && myIsShowing && myWaitTimer != null) {
            if (success || myInterstitialOwner.isLoaded()) {
                onWaitFinish();
            }
        }
    }

    /**
     * Shared by early load events and timeout: the timer stops, then the dialog closes, then the
     * ad is chosen.
     */
    private void onWaitFinish() {
        log("onWaitFinish");

        stopTimer();
        onAdLoadWaitFinished.dispatch(null);
        onShowAdvertising();
    }

    /**
     * Does nothing when no timer exists, so cancel and dispose can call it without checking first.
     */
    private void stopTimer() {
        log("stopTimer");

        if (myWaitTimer != null) {
            myWaitTimer.getTickSignal().remove(onWaitTimerTick);
            myWaitTimer.stop();

            myWaitedTime = 0;
            myWaitTimer = null;
        }
    }

    private Listener onWaitTimerTick = new Listener<Event>() {
        public void onEvent(Event e) {
            // The compound assignment narrows the long interval back into the int counter.
            myWaitedTime += LOAD_WAIT_TICK_INTERVAL;

            log("onWaitTimerTick: %d of %d", myWaitedTime, LOAD_WAIT_TIME);

            // Ticks one to four (1000 to 4000 ms) update the countdown; tick five reaches 5000 and
            // finishes the wait, unless myIsInfiniteTimer is set.
            if (myIsInfiniteTimer || myWaitedTime < LOAD_WAIT_TIME) {
                doOnWaitTimerTick();
            }
            else {
                onWaitFinish();
            }
        }
    };

    private void doOnWaitTimerTick() {
        onAdLoadWaitTick.dispatch(null);
    }

    /**
     * myWaitedTime grows only in whole seconds, so this is exact, e.g. 3000 ms gives 3.
     */
    public int getWaitedSeconds() {
        return (int) TimeUnit.MILLISECONDS.toSeconds(myWaitedTime);
    }

    /**
     * Carried by onFinish; success is false only on dialog cancel or an unrewarded video close.
     */
    public static class FinishEvent extends Event {
        public boolean success;

        public FinishEvent(boolean success) {
            super(Companion.defaultType());
            this.success = success;
        }
    }

    /**
     * Same shape as FinishEvent, but finish dispatches FinishEvent, not this.
     */
    public static class Finish extends Event {
        public boolean success;

        public Finish(boolean success) {
            super(Companion.defaultType());
            this.success = success;
        }
    }

    /**
     * Owns the countdown dialog and drives it only through the outer controller's private wait
     * dispatchers.
     */
    static class RewardedAdUiController {
        private final Activity myActivity;
        private final RewardedVideoWithFallbackController myAdsController;
        private TextView myProgressText;
        private AlertDialog myProgressDialog;

        public RewardedAdUiController(Activity activity, RewardedVideoWithFallbackController adsController) {
            myActivity = activity;
            myAdsController = adsController;

            // The tick handler relies on onAdLoadStarted having set myProgressText, which holds
            // because the wait-start dispatch precedes startTimer.
            myAdsController.onAdLoadWaitStarted.add(event -> onAdLoadStarted());
            myAdsController.onAdLoadWaitTick.add(event -> {
                // Shows seconds left: after the second tick, 5 − 2 = 3 gives "3 ...".
                myProgressText.setText((TimeUnit.MILLISECONDS.toSeconds(LOAD_WAIT_TIME) - myAdsController.getWaitedSeconds()) + " ...");
            });
            myAdsController.onAdLoadWaitFinished.add(event -> {
                ObjectUtils.check(myProgressDialog != null, "Dialog null");

                if (myProgressDialog != null) {
                    myProgressDialog.dismiss();
                    myProgressDialog = null;
                }
            });
        }

        /**
         * Called by the outer show after the owner listeners are registered.
         */
        public void show() {
            myAdsController.showAd();
        }

        /**
         * Builds a new dialog for each wait; the first text shows the full 5 seconds before any
         * tick.
         */
        private void onAdLoadStarted() {
            AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);

            LayoutInflater inflater = (LayoutInflater) myActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.progress_dialog_layout, null, false);

            myProgressText = dialogView.findViewById(R.id.progress_text);

            String text = LocaleManager.translate(TimeUnit.MILLISECONDS.toSeconds(LOAD_WAIT_TIME) + " ...");
            myProgressText.setText(text);

            builder.setView(dialogView);

            // Cancelling reports failure first, then stops the timer and clears myIsShowing;
            // finish has already unregistered the owner listeners, so later load events are
            // ignored.
            builder.setOnCancelListener(di -> {
                myAdsController.finish(false);
                myAdsController.cancel();
            });

            myProgressDialog = builder.create();
            // Replaces the default window background with a transparent one behind the inflated
            // layout.
            myProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            myProgressDialog.show();
        }
    }
}
