/*
 * Runs the time swipe tutorial, either right at start or after a 5-second timer, and finishes once
 * the options report the tutorial as shown. onStart logs tutorial_begin, listens for option
 * changes and either starts the tutorial or starts the timer. startTutorial defers to the thread
 * controller, subscribes to the tutorial controller's onFinished signal and calls start2. When
 * that controller reports itself finished, the shown flag is stored and the options are applied,
 * and the options change listener finishes an active guide once isTutorialShown is true.
 */
package yo.activity.guide;

import android.os.Bundle;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.util.ObjectUtils;

import yo.host.settings.GmtCorrectionStore;
import yo.lib.model.repository.Options;

/**
 * Guide that starts the time swipe tutorial and finishes once the tutorial has been shown.
 */
public class TimeSwipeGuide extends Guide {
    private boolean tutorialStarted;
    /**
     * Allows one live instance at a time: the constructor throws when another exists, and
     * onDispose clears it.
     */
    private static TimeSwipeGuide instance = null;


    public TimeSwipeGuide(GuideController controller) {
        super(controller);
        AppLog.log("TimeSwipeGuide()");
        // 5000 ms timer whose tick starts the tutorial.
        this.searchTimer = new RsTimer(5000L, 1);
        this.searchTimer.getTickSignal().add(this.onTimerTick);
        if (instance != null) throw new IllegalStateException("ourInstance is not null, log...\n" + AppLog.logBuffer);
        instance = this;
    }

    @Override
    protected void onDispose() {
        AppLog.log("TimeSwipeGuide.doDispose()");
        instance = null;
        // A second dispose throws, carrying the stack trace captured during the first one.
        if (this.lastDisposeException != null) {
            throw new RuntimeException("second dispose\nlastDisposeException...\n" + ObjectUtils.stackTraceToString(this.lastDisposeException));
        }
        this.searchTimer.stop();
        this.searchTimer.getTickSignal().remove(this.onTimerTick);
        this.searchTimer = null;
        // Captures the current stack so that a later dispose can report where the first one
        // happened.
        this.lastDisposeException = new Exception();
    }

    @Override
    protected void onStart() {
        AppLog.log("TimeSwipeGuide.doStart()");

        Bundle bundle = new Bundle();
        Engine.getInstance().firebaseAnalytics.logEvent("tutorial_begin", bundle);

        Options.getRead().onChange.add(this.onOptionsChanged);

        // startImmediately skips the timer; otherwise the timer starts only if started is not
        // already set.
        if (this.startImmediately) {
            startTutorial();
        } else if (! this.started) {
            this.searchTimer.start();
        }
    }

    @Override
    protected void onFinish() {
        AppLog.log("TimeSwipeGuide.doFinish()");

        Bundle bundle = new Bundle();
        Engine.getInstance().firebaseAnalytics.logEvent("tutorial_complete", bundle);

        Options.getRead().onChange.remove(this.onOptionsChanged);
        this.searchTimer.stop();
    }

    @Override
    protected void onStop() {
        this.searchTimer.stop();
    }

    @Override
    protected void onResume() {
        // The timer is restarted on resume only while the tutorial has not been started. After
        // startTutorial, the guide waits for the tutorial's own signals.
        if (!this.tutorialStarted) {
            this.searchTimer.dispose();
            this.searchTimer.start();
        }
    }

    private final Listener onTimerTick = (Listener<Event>) e -> {
        startTutorial();
    };

    private void startTutorial() {
        this.tutorialStarted = true;
        // tutorialStarted is already set when this check throws on a null tutorialTask.
        if (this.controller.getGuideActivity().getAppViewController().tutorialTask == null) {
            throw new RuntimeException("myApp.tutorialAtlasTask is null");
        }
        getAppController().getThreadController().callSoon(()-> {
            if (!isFinished()) {
                TutorialTimeSwipeController tutorialController = getAppController().getController().getTutorial();
                tutorialController.onFinished.add(onTutorialFinish);
                tutorialController.start2();
            }
            return null;
        });
    }

    public boolean startImmediately = false;

    private Listener onOptionsChanged = (Listener<Event>) e -> {
        // Finishes only while the guide is active, so an option change on an inactive guide leaves
        // it in place.
        if (GmtCorrectionStore.isTutorialShown()) {
            if (active) {
                finish();
            }
        }

    };

    private Listener onTutorialFinish = (Listener<Event>) e -> {
        TutorialTimeSwipeController tutorialController = this.getAppController().getController().getTutorial();
        AppLog.log("onTimeSwipeTutorialFinish(), complete=" + tutorialController.isFinished());
        // onFinished is handled even when the tutorial is incomplete, but only a finished tutorial
        // stores the shown flag, on the main thread.
        if (tutorialController.isFinished()) {
            Engine.getInstance().mainThreadController.callSoon(()-> {
                GmtCorrectionStore.setTutorialShown(true);
                Options.getWrite().apply();
                return null;
            });
        }

    };

    private Exception lastDisposeException;
    private RsTimer searchTimer;
}
