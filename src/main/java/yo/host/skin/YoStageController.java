/*
 * Base class that wires a YoStage to host options, landscape host events and an optional tilt
 * sensor. Subclasses provide createStage() and onStageInit(). onStart() dereferences the stage
 * field, so that field must be set first. onStart() initializes the stage, applies options,
 * installs a SkinLoader and subscribes to options, landscape and tilt signals. onStop() removes
 * those subscriptions and clears the stage. requestSleep2() and releaseSleep2() share a counter
 * that pauses and resumes stage play.
 */
package yo.host.skin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.Point2;
import rs.lib.l.c.host.ViewController;
import rs.lib.util.ObjectUtils;

import yo.host.Host;
import yo.host.settings.GmtCorrectionStore;
import yo.host.support.DeviceTiltSensor;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeHostEvent;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.repository.Options;

public abstract class YoStageController {

    protected YoStage stage;
    private Landscape landscape;
    /**
     * Set in onStart() so that onStop() removes the options listener only if it was added.
     */
    private boolean optionsListening;
    /**
     * Optional. Without it, onStart() installs no tilt listener and parallax is never updated.
     */
    private DeviceTiltSensor waitController;

    private Listener optionsListener = new Listener() {

        @Override
        public void onEvent(Object event) {
           handleEvent((Event)event);
        }

        public void handleEvent(Event event) {
            // onStop() may null the stage before the deferred call runs, so the check is repeated
            // on the stage thread.
            if (stage == null) return;
            stage.getThreadController().callSoon(() -> {
                if (stage != null) applyStageModel();
                return null;
            });
        }
    };

    private Listener locationListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            handleEvent((Event)event);
        }

        public void handleEvent(Event event) {
            stage.getModel().getLocation().getThreadController().callSoon(() -> {
                updateParallax();
                return null;
            });
        }
    };

    private Listener landscapeListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            handleEvent((Event)event);
        }

        public void handleEvent(Event event) {
            // Moves the host-event listener from the old landscape to the new one, so events
            // arrive only from the current landscape.
            if (landscape != null) landscape.onHostEvent.remove(hostEventListener);
            landscape = stage.getLandscape();
            if (landscape != null) landscape.onHostEvent.add(hostEventListener);
            onStageReady();
        }
    };

    private Listener hostEventListener = (Listener<Event>) baseEvent -> {
        LandscapeHostEvent event = (LandscapeHostEvent) baseEvent;
        AppLog.log("onLandscapeHostEvent(), e.type=" + event.getType());
        Context context = Engine.getInstance().getContext();
        if (ObjectUtils.equal(event.getType(), "openAlarmClock")) {
            Intent intent = new Intent(context, AlarmListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if(!(context instanceof Activity)) {
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
                // Because setFlags overwrites, this replaces the clear-top flag set above.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    };
    private int sleepCounter = 0;

    /**
     * Calls createStage() on every call. getStageRef() returns the stored field instead.
     */
    public YoStage getStage() {
        return createStage();
    }

    public void onStart() {
        optionsListening = true;
        // The stage is initialized before applyStageModel(), which reads its stage model and runs
        // the onStageInit() hook.
        stage.init();
        applyStageModel();
        ViewController vc = stage.getRenderer().stage.getViewController();
        SkinLoader skinLoader = new SkinLoader(vc);
        vc.setStageHolder(skinLoader);

        stage.mediumFontStyle = skinLoader.getMediumFontStyle();
        stage.smallFontStyle = skinLoader.getSmallFontStyle();

        stage.onLandscapeChange.add(landscapeListener);
        // Parallax is applied once right away, then again on each tilt change.
        if (waitController != null) {
            updateParallax();
            waitController.tiltChangedSignal.add(locationListener);
        }
        Options.getRead().onChange.add(optionsListener);
    }

    /**
     * Removes all listeners and releases the stage.
     */
    public void onStop() {
        // Does nothing when stage is null, so a repeated onStop() is harmless.
        if (stage != null) {
            stage.onLandscapeChange.remove(landscapeListener);
            if (landscape != null) {
                landscape.onHostEvent.remove(hostEventListener);
                landscape = null;
            }
            if (waitController != null) {
                waitController.tiltChangedSignal.remove(locationListener);
                waitController = null;
            }
            if (optionsListening) Options.getRead().onChange.remove(optionsListener);
            stage = null;
        }
    }

    /**
     * Runs from onStart() and again on every options change. Photo landscape animation needs both
     * the preference and the stored flag enabled.
     */
    private void applyStageModel() {
        YoStageModel stageModel = stage.getStageModel();
        stageModel.setFun(GmtCorrectionStore.isFunEnabled());
        stageModel.setAnimatePhotoLanscapes(Host.getInstance().getPreferences().getBoolean("photo_landscape_magic_parallax") && GmtCorrectionStore.isPhotoLandscapeAnimationEnabled());
        onStageInit();
    }

    /**
     * With parallax disabled the rotation resets to 0,0. While the stage is paused, the last
     * rotation stays unchanged.
     */
    private void updateParallax() {
        Point2 tilt = waitController.getTilt();
        if (!stage.isParallaxEnabled()) {
            stage.setParallaxRotation(0.0f, 0.0f);
            return;
        }
        if (stage.isPlay()) {
            stage.setParallaxRotation(tilt.getX(), tilt.getY());
        }
    }

    /**
     * Play stops when the counter is at least 0 before the increment. Example: 0 pauses and
     * becomes 1; a second request pauses again and becomes 2. If extra releases have left it at
     * -1, a request doesn't pause and the counter goes back to 0.
     */
    public void requestSleep2() {
        if (sleepCounter >= 0) {
            if (stage != null) {
                stage.setPlay(false);
            } else {
                AppLog.logSevere("YoStageController.requestSleep(), YoStage missing");
            }
        }
        sleepCounter++;
        AppLog.log("requestSleep(), mySleepCounter=" + sleepCounter);
    }

    public void releaseSleep2() {
        // Pending stage-thread calls are flushed before the counter drops. Continuing the example,
        // releases take 2 to 1 with no resume, then 1 to 0, which resumes play.
        if (stage != null) stage.getThreadController().flush();
        sleepCounter--;
        AppLog.log("releaseSleep(), mySleepCounter=" + sleepCounter);
        if (sleepCounter <= 0) {
            if (stage != null) {
                stage.setPlay(true);
            } else {
                AppLog.logSevere("YoStageController.releaseSleep(), YoStage missing");
            }
        }
    }

    /**
     * Hook run after each landscape change, once the host-event listener has moved to the new
     * landscape.
     */
    protected void onStageReady() {

    }

    public void setWaitController(DeviceTiltSensor waitController) {
        this.waitController = waitController;
    }

    protected abstract void onStageInit();

    protected abstract YoStage createStage();

    public YoStage getStageRef() {
        return this.stage;
    }
}
