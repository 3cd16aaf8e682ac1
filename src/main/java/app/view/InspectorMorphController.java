/*
 * Moves the inspector folder between closed (phase 0) and open (phase 1), either through an
 * externally driven manual morph (startMorph, setMorphPhase, finishMorph) or through a timed
 * animation (animateTo). The timed animation advances morphProgress linearly on a 1 ms timer and
 * feeds it through an accelerate-decelerate interpolator into setMorphPhase. attachInspector must
 * be called before anything else: it creates the folder once and subscribes every listener, and
 * detachInspector removes them and disposes the folder. Shared state: morphing (a morph is
 * underway), morphRunning (the timer is driving it) and morphPhase (the last applied phase). When
 * an animation started by a folder action ends, the resulting open state is saved to
 * InspectorSettings on the main thread.
 */
package app.view;

import android.os.Bundle;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.transition.PointTransition;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.locale.LocaleManager;
import rs.lib.time.DateRange;
import rs.lib.time.TimeUtils;

import yo.app.hud.LandscapeHud;
import yo.host.settings.GmtCorrectionStore;
import yo.host.model.settings.InspectorSettings;
import yo.host.settings.UiSettings;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.repository.Options;

/**
 * Drives the inspector folder morph, and on phones the time indicator and full-view button morphs along with it.
 */
public class InspectorMorphController {
    private LandscapeHud host;
    private InspectorFolder inspectorFolder;
    private Inspector inspector;
    private TemperatureIndicator temperatureIndicator;
    private MomentModel momentModel;
    /**
     * morphing is true from beginManualMorph until completeMorph. morphOpen holds the direction
     * requested when the morph began.
     */
    private boolean morphing;
    private boolean morphOpen;
    /**
     * Built only on phones; fullViewMorph also stays null when the live button is missing or
     * hidden.
     */
    private PointTransition timeIndicatorMorph;
    private PointTransition fullViewMorph;
    private RsTimer animationTicker;
    private long lastTickTime;
    private Listener afterInitListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            onInit((Event) event);
        }

        public void onInit(Event e) {
            // The swipe listener is added only after the inspector has initialised, which is why
            // detachInspector checks isInitialized before removing it.
            inspector.getSwipeController().onScroll.add(swipeListener);
            updateTimeLabel();
        }
    };
    private Listener optionsListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            onOptions((Event) event);
        }

        public void onOptions(Event e) {
            // Deferred through the host thread controller. It recomputes the open state without
            // snapping the phase and refreshes the temperature hint.
            host.getThreadController().callSoon(() -> {
                updateInspectorOpen(false);
                temperatureIndicator.setExpandHintVisible(!GmtCorrectionStore.isAutoDetect());
                return null;
            });
        }
    };
    private Listener momentChangeListener = (Listener<Event>) event -> updateTimeLabel();
    private Listener stageListener = (Listener<Event>) event -> updateInspectorOpen(false);
    private Listener swipeListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            onSwipe((Event) event);
        }

        public void onSwipe(Event e) {
            inspectorFolder.cancelPress();
        }
    };
    private Listener actionListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            onAction((Event) event);
        }

        public void onAction(Event e) {
            // Actions are ignored during a manual morph that no animation is driving; only a
            // running animation can be redirected.
            if (morphing && !morphRunning) {
                return;
            }
            // While the HUD is hidden, the action expands the header instead of toggling the
            // folder.
            if (!UiSettings.isHudVisible()) {
                host.getHeader().setExpanded(true);
                return;
            }
            boolean open = !inspectorFolder.isOpen();
            if (morphing) {
                // while morphing, animate back towards the opposite of the morph direction
                if (morphOpen) {
                    open = false;
                } else {
                    open = true;
                }
            }
            // Marks this animation as user-started, so applyPendingAction saves its final state
            // once it ends.
            pendingAction = true;
            animateTo(open);
        }
    };
    private Listener pageChangeListener = (Listener<Event>) event -> Engine.getInstance().mainThreadController.callSoon(() -> {
        InspectorSettings.onInspectorAction();
        return null;
    });
    private Listener morphTickListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            onMorphTick((Event) event);
        }

        public void onMorphTick(Event e) {
            long time = System.currentTimeMillis();
            long elapsed = (time - lastTickTime);
            lastTickTime = time;
            boolean animationFinished = false;
            // morphSpeed is in progress per ms. At 0.004, a full sweep takes 250 ms, and a 16 ms
            // gap adds 0.064. The sign of morphSpeed sets which end, 0 or 1, stops the animation.
            morphProgress += morphSpeed * elapsed;
            if (morphSpeed > 0) {
                if (morphProgress > 1) {
                    morphProgress = 1;
                    animationFinished = true;
                }
            }
            else {
                if (morphProgress < 0) {
                    morphProgress = 0;
                    animationFinished = true;
                }
            }

            // morphProgress stays linear while morphPhase holds the interpolated value, so the
            // motion eases in and out.
            float interpolatedMorphPhase = interpolator.getInterpolation(morphProgress);
            setMorphPhase(interpolatedMorphPhase);
            if (animationFinished) {
                onAnimationFinished();
            }
        }
    };

    public InspectorMorphController(LandscapeHud host) {
        this.host = host;
    }

    public InspectorFolder attachInspector(Inspector value, TemperatureIndicator temperatureIndicator) {
        // Setup runs only on the first attach; later calls just log both analytics events and
        // return the existing folder.
        if (inspectorFolder == null) {
            momentModel = host.getApp().getModel().getMoment();
            this.inspector = value;
            this.temperatureIndicator = temperatureIndicator;
            inspectorFolder = new InspectorFolder(inspector, temperatureIndicator);
            inspectorFolder.init();
            inspectorFolder.setHudReadConflict(host.getConflictSpacer());
            // Passing true sets the folder's open state and snaps its phase to the matching end
            // before any listener is added.
            updateInspectorOpen(true);

            inspectorFolder.onAction.add(actionListener);
            Options.getRead().onChange.add(optionsListener);
            host.getStage().getInteractionManager().getChanged().add(stageListener);
            inspector.onPageChange.add(pageChangeListener);
            momentModel.onChange.add(momentChangeListener);
            inspector.afterInit.add(afterInitListener);

            animationTicker = new RsTimer(1);

            temperatureIndicator.setExpandHintVisible(!GmtCorrectionStore.isAutoDetect());
        }

        Bundle args = new Bundle();
        args.putString("open", Boolean.toString(inspectorFolder.isOpen()));
        Engine.getInstance().firebaseAnalytics.logEvent("inspector_open", args);

        args = new Bundle();
        args.putString("swiped", Boolean.toString(InspectorSettings.isSwiped()));
        Engine.getInstance().firebaseAnalytics.logEvent("inspector_swiped", args);
        return inspectorFolder;
    }

    public void detachInspector() {
        if (inspectorFolder != null) {
            // The animation is stopped first so that no further tick reaches the folder after it
            // is disposed.
            if (morphRunning) {
                stopAnimation();
            }
            momentModel.onChange.remove(momentChangeListener);
            Options.getRead().onChange.remove(optionsListener);
            host.getStage().getInteractionManager().getChanged().remove(stageListener);
            inspector.afterInit.remove(afterInitListener);
            inspectorFolder.onAction.remove(actionListener);
            if (inspector.isInitialized()) {
                inspector.getSwipeController().onScroll.remove(swipeListener);
            }
            inspector.onPageChange.remove(pageChangeListener);
            inspectorFolder.dispose();
            inspectorFolder = null;
        }
    }

    public void refresh() {
        updateTimeLabel();
    }

    private void updateTimeLabel () {
        TimeLabel l = inspector.getTimeLabel();
        if (l == null) return;
        boolean dateVisible;
        // The date is shown in layout state 2, or when the moment's time compares at or after the
        // local end of the long-term forecast range. Without such a range, only the layout state
        // counts.
        DateRange range = momentModel.location.weather.forecast.getLongTermGmtRange();
        boolean hasLongTermForecast = false;
        if (range != null) {
            long gmtToLocal = TimeUtils.gmtToLocal(range.end, momentModel.moment.getTimeZone());
            hasLongTermForecast = TimeUtils.compareDates(momentModel.moment.getTime(), gmtToLocal, true) >= 0;
        }
        dateVisible = host.getLayoutState() == 2 || hasLongTermForecast;
        l.setDateVisible(dateVisible);
        l.setMediumTimeSize(dateVisible);
        l.setAnimateColumn(host.getLayoutState() == 0);
    }

    private void updateInspectorOpen(boolean animate) {
        boolean hudVisible = UiSettings.isHudVisible();
        boolean isInspectorAllowed = InspectorSettings.isInspectorAllowed();
        Boolean isStageReady = this.host.getStage().isReady();
        // The target is open only when the HUD is visible and the inspector is allowed; on phones
        // the stage must also be ready.
        boolean open = hudVisible && isInspectorAllowed;
        if (DisplayConfig.isPhone) {
            open = open && isStageReady;
        }
        if (inspectorFolder.isOpen() == open) {
            return;
        }
        // Off phones with animate false, the folder's open state is left unchanged and only the
        // host is invalidated and re-applied.
        if (animate || DisplayConfig.isPhone) {
            inspectorFolder.setOpen(open);
            if (animate) {
                // Snaps the phase straight to 1 or 0 so it matches the new open state.
                setMorphPhase(open ? 1 : 0);
            }
        }

        this.host.invalidate();
        this.host.apply();
    }

    public InspectorFolder getInspectorFolder() {
        return this.inspectorFolder;
    }

    /**
     * If no morph is underway, a manual morph begins. If one is underway and being animated, the
     * animation is stopped, leaving the morph at its current phase for the caller to drive.
     */
    public void startMorph(boolean open) {
        if (morphing) {
            if (morphRunning) {
                stopAnimation();
            }
        } else {
            beginManualMorph(open);
        }
    }

    private void beginManualMorph(boolean open) {
        morphing = true;
        morphOpen = open;
        timeIndicatorMorph = null;
        fullViewMorph = null;
        inspectorFolder.startManualMorph(open);
        float dp = inspectorFolder.getStage().getViewController().getScale();
        if (DisplayConfig.isPhone) {
            TimeIndicator timeIndicator = host.getControls().getIndicator();
            timeIndicatorMorph = new PointTransition(timeIndicator);
            // The time indicator slides left until it is fully off-screen plus a 30 dp margin. For
            // example, width 100 and dp 2 give -160. Its y stays fixed.
            float to = -timeIndicator.getWidth() - 30 * dp;
            float from = this.host.offsetY;
            timeIndicatorMorph.setStart(from, timeIndicator.getY());
            timeIndicatorMorph.setEnd(to, timeIndicator.getY());

            SkinnedButton fullViewButton = host.getSceneView().getLiveButton();
            if (fullViewButton != null && fullViewButton.isVisible()) {
                fullViewMorph = new PointTransition(fullViewButton);
                // These values become the button's y positions, so the button moves only
                // vertically, ending just below the folder's full view.
                float from_x = timeIndicator.getY() + timeIndicator.getHeight() + this.host.offsetY;
                float to_x = from_x;
                if (LocaleManager.mirrorLayout) {
                    // in a mirrored layout the button starts below the temperature indicator
                    to_x = getInspectorFolder().getY() + temperatureIndicator.getHeight() + this.host.offsetY + 15 * dp;
                }
                fullViewMorph.setStart(fullViewButton.getX(), to_x);
                fullViewMorph.setEnd(fullViewButton.getX(), inspectorFolder.getFullView().getHeight() + inspectorFolder.getY() + this.host.offsetY);
            }
        }
    }

    public void setMorphPhase(float value) {
        morphPhase = value;
        inspectorFolder.setMorphingPhase(value);
        if (timeIndicatorMorph != null) {
            // The secondary transitions wait until phase 0.2 and then run at double rate,
            // finishing at 0.7. For example, phase 0.45 gives 0.5.
            float u = (float) Math.min(1.0, Math.max(0.0, (value - 0.2) * 2));
            timeIndicatorMorph.setProgress(u);
        }
        if (fullViewMorph != null) {
            float u = (float) Math.min(1.0, Math.max(0.0, (value - 0.2) * 2));
            fullViewMorph.setProgress(u);
        }
    }

    public float getMorphPhase() {
        return morphPhase;
    }

    public void finishMorph() {
        completeMorph();
    }

    public void completeMorph() {
        morphing = false;
        // The folder ends open only when the phase is strictly above 0.5; exactly 0.5 closes it.
        boolean open = morphPhase > 0.5;
        inspectorFolder.setOpen(open);
        inspectorFolder.finishManualMorph();
    }

    private float morphPhase = 0;
    private boolean pendingAction = false;

    public void animateTo(boolean show) {
        int sign = show ? +1 : -1;
        // Only the sign of morphSpeed changes. If an animation is already running, it simply
        // reverses on the next tick.
        morphSpeed = sign * Math.abs(morphSpeed);
        if (morphRunning) {
            // we can reverse current animation direction
            return;
        }
        morphRunning = true;
        if (!morphing) {
            // begin morphing first, starting from the closed or the open phase
            beginManualMorph(show);
            // A fresh animation starts from the end opposite its target, so progress runs 0 to 1
            // to open and 1 to 0 to close.
            morphProgress = show ? 0 : 1;
        }
        else {
            // morph already in progress, continue from the current phase
            morphProgress = morphPhase;
        }
        animationTicker.getTickSignal().add(morphTickListener);
        // Resetting lastTickTime keeps the first tick's elapsed time from counting the idle period
        // before the start.
        lastTickTime = System.currentTimeMillis();
        animationTicker.start();
    }

    private void stopAnimation() {
        if (morphRunning) {
            animationTicker.stop();
            animationTicker.getTickSignal().remove(morphTickListener);
            morphRunning = false;
        }
    }

    private void onAnimationFinished() {
        // Order matters: the timer stops before completeMorph fixes the open state from
        // morphPhase, and that phase is what applyPendingAction then saves.
        stopAnimation();
        completeMorph();
        applyPendingAction();
    }

    private void applyPendingAction() {
        if (pendingAction) {
            pendingAction = false;
            // The open state is captured now because the callSoon body runs later, after
            // morphPhase may have changed.
            final boolean open = morphPhase > 0.5;
            Engine.getInstance().mainThreadController.callSoon(() -> {
                InspectorSettings.setInspectorOpen(open);
                return null;
            });
        }
    }

    private boolean morphRunning = false;
    private float morphProgress = 0;
    private float morphSpeed = 0.004f;
    private Interpolator interpolator = new AccelerateDecelerateInterpolator();

    public Inspector getInspector() {
        return inspector;
    }

    public TemperatureIndicator getTemperatureIndicator() {
        return temperatureIndicator;
    }

    public boolean isMorphing() {
        return morphing;
    }
}
