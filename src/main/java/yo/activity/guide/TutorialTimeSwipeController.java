/*
 * Runs an on-screen tutorial over the landscape view: two forward time swipes, then a press of the
 * live button, then a closing message. start2 adds a finger sprite, a swipe arrow and a text hint
 * to the landscape HUD and subscribes to pan, moment, locale and layout signals. The int state
 * field decides which text, layout and animation apply. A ticker created with delay 16 drives the
 * arrow and finger animation during the swipe steps; after the final step the same ticker, reset
 * to a 2000 delay, triggers cleanup. cleanup removes the sprites and listeners and dispatches
 * onFinished.
 */
package yo.activity.guide;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.display.Point2;
import rs.lib.display.Stage;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.l.c.host.ViewController;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.gl.control.HighlightableButton;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.TextureSprite2;
import rs.lib.time.Moment;

import app.AppController;
import app.view.TouchController;
import yo.app.hud.LandscapeHud;
import yo.app.view.ViewHolder;
import yo.lib.gl.ui.timeBar.TimeBar;

/**
 * Presents guide about horizontal swipe gesture to move weather forecast in time to the user.
 */
public class TutorialTimeSwipeController {
    /**
     * no tutorial
     */
    private static int STATE_NONE = 0;
    /**
     * first and second step, swipe
     */
    private static int STATE_SWIPE = 1;
    /**
     * Set after the first counted swipe; only the hint text and layout change.
     */
    private static int STATE_SECOND_SWIPE = 2;
    /**
     * third step, enable live
     */
    private static int STATE_LIVE_BUTTON = 3;
    /**
     * Reached from showFinalStep; the next tick then runs cleanup.
     */
    private static int STATE_FINISHED = 4;
    private static int STATE_EXTRA = 5;
    /**
     * Reacts to moment changes only during the live-button step, and moves to the final step once
     * the moment is live again.
     */
    private Listener liveListener = new Listener() {
        @Override
        public void onEvent(Object object) {
            handleEvent((Event) object);
        }

        public void handleEvent(Event e) {
            if (state != STATE_LIVE_BUTTON) {
                return;
            }
            if (mApp.getModel().getMoment().moment.isLive()) {
                showFinalStep();
            }
        }
    };
    /**
     * On a locale change, the hint text and its layout are redone through the app's thread
     * controller rather than inside the listener call.
     */
    private Listener updateListener = new Listener() {
        @Override
        public void onEvent(Object object) {
            handleEvent((Event) object);
        }

        public void handleEvent(Event e) {
            mApp.getThreadController().post(() -> {
                TutorialTimeSwipeController.this.updateText();
                TutorialTimeSwipeController.this.layoutViews();
            });
        }
    };
    /**
     * At pan start the finger is hidden and the moment time is saved, so swipeMoveListener can
     * measure how far the pan moved time.
     */
    private Listener swipeStartListener = new Listener() {
        @Override
        public void onEvent(Object object) {
            handleEvent((Event) object);
        }

        public void handleEvent(Event e) {
            mFingerArrow.setVisible(false);
            Moment moment = mApp.getModel().getMoment().moment;
            pausedMomentTime = moment.getTime();
        }
    };
    /**
     * Runs after every HUD layout, so the sprites follow size and orientation changes.
     */
    private Listener layoutListener = e -> layoutViews();
    private Listener tickListener = e -> updateAnimation();
    private Listener finishListener = e -> cleanup();
    /**
     * Dispatched with null when cleanup tears down a started tutorial.
     */
    public EventDispatcher onFinished = new EventDispatcher();
    /**
     * When true, the ticker is not started and the arrow and finger are drawn in a fixed pose.
     */
    public boolean noAnimation = false;
    /**
     * Moment time at the last pan start; it is 0 until the first pan begins.
     */
    private long pausedMomentTime;
    private TextureSprite2 mFingerArrow;
    private TextureSprite2 swipeArrow;
    private RsTimer ticker;
    private boolean started;
    private int state = STATE_NONE;
    /**
     * Hooked to pan end rather than pan movement, so each finished horizontal pan is judged once.
     */
    private Listener swipeMoveListener = new Listener() {
        @Override
        public void onEvent(Object object) {
            handleEvent((Event) object);
        }

        public void handleEvent(Event e) {
            if (pausedMomentTime == 0) {
                return;
            }
            mFingerArrow.setVisible(true);
            Moment moment = mApp.getModel().getMoment().moment;
            // hours the time was moved by the swipe
            long by = (moment.getTime() - pausedMomentTime) / 3600000L;
            float tolerance = 2;
            if (by < tolerance) {
                return;
            }

            // The first counted swipe switches the hint to the second prompt.
            if (swipeCount == 0) {
                state = STATE_SECOND_SWIPE;
                updateText();
                layoutViews();
            }

            swipeCount++;
            // Two counted swipes end the swipe steps; the live step is shown only when time is
            // away from live.
            if (swipeCount < 2) return;
            if (!moment.isLive()) {
                removeSwipeViews();
                showLiveStep();
            } else {
                // If time is still live, there is no live-button step to show, so the tutorial
                // ends here.
                AppLog.logSevere("TutorialTimeSwipeController, live step missing");
                cleanup();
            }
        }
    };
    private SkinnedButton swipeHint;
    /**
     * Number of swipes that moved time forward by at least two hours.
     */
    private int swipeCount;
    private AppController mApp;
    private boolean finished = false;
    /**
     * The GuideUtils scale, multiplied by the stage density for each sprite.
     */
    private float scale;
    /**
     * Start of the finger animation's 4000 ms cycle.
     */
    private long startTime;

    public TutorialTimeSwipeController(AppController activity) {
        mApp = activity;
    }

    public void stop() {
        // Ends the tutorial at any step through cleanup.
        cleanup();
    }

    /**
     * Show first steps of tutorial
     */
    public void start2() {
        // A second call is only logged; the state check below is what stops a second run.
        if (started) {
            AppLog.logSevere("TutorialTimeSwipeController start() for the second time");
        }

        started = true;
        if (state != STATE_NONE) {
            AppLog.log("TutorialTimeSwipeController is running");
            return;
        }


        ViewHolder vh = mApp.getView();
        LandscapeHud landscapeHud = vh.currentView;
        ViewController lc = vh.getStage().getViewController();
        float density = lc.getScale();
        scale = GuideUtils.getScale();

        SpriteAtlas tutorial = mApp.tutorialTask.getAtlas();

        mFingerArrow = tutorial.getFrame("finger");
        mFingerArrow.setPivotX(72);
        mFingerArrow.setPivotY(7);
        // The finger is tilted by pi/6 around pivot (72, 7) and scaled by the guide scale times
        // density.
        mFingerArrow.setRotation((float) Math.PI / 6);
        mFingerArrow.setScaleX(scale * density);
        mFingerArrow.setScaleY(scale * density);
        landscapeHud.addChild(mFingerArrow);

        swipeArrow = tutorial.getFrame("swipe_arrow");
        // A centred pivot lets layoutViews place the arrow by its middle; the negative x scale
        // mirrors it for right-to-left layouts.
        swipeArrow.setPivotX(swipeArrow.getWidth() / 2);
        float k = scale * density;
        swipeArrow.setScaleX(k);
        if (LocaleManager.mirrorLayout) swipeArrow.setScaleX(-k);
        swipeArrow.setScaleY(k);
        landscapeHud.addChild(swipeArrow);


        SkinnedButton button = new SkinnedButton();
        button.setAlphaKey("alpha");
        button.setColorKey("color");
        // The hint is display-only and takes no touches.
        button.setInteractive(false);
        button.font = lc.getStageHolder().getMediumFontStyle();
        swipeHint = button;
        landscapeHud.addChild(button);

        landscapeHud.getOnAfterLayout().add(layoutListener);

        state = STATE_SWIPE;

        swipeCount = 0;
        updateText();
        // The hint fades in from fully transparent.
        swipeHint.setAlpha(0);
        swipeHint.setTargetAlpha(1);

        TouchController tc = vh.currentView.getLandscapeHelper();
        tc.panXStartSignal.add(swipeStartListener);
        // Both pan signals feed the swipe counting; removeSwipeViews detaches them when the swipe
        // steps end.
        tc.panXEndSignal.add(swipeMoveListener);


        // Moment changes drive the exit from the live step, and locale changes drive the text.
        mApp.getModel().getMoment().moment.onChange.add(liveListener);
        LocaleManager.listeners.add(updateListener);
        layoutViews();

        startTime = System.currentTimeMillis();

        ticker = new RsTimer(16);
        ticker.getTickSignal().add(tickListener);

        // updateAnimation runs once right away, so the first frame is placed even when noAnimation
        // keeps the ticker stopped.
        updateAnimation();
        if (!noAnimation) {
            ticker.start();
        }
    }

    private void cleanup() {
        // The state is reset first, so listeners that still fire see STATE_NONE and do nothing.
        int oldState = state;
        state = STATE_NONE;

        // The ticker exists only from start2 until the first cleanup, so the teardown and the
        // onFinished dispatch happen once; later calls only reset the state.
        if (ticker != null) {
            ticker.stop();
            ticker.getTickSignal().remove(tickListener);
            ticker = null;

            ViewHolder vh = mApp.getView();
            vh.currentView.getOnAfterLayout().remove(layoutListener);

            // The swipe views were already removed when the live step began, so they are removed
            // here only if cleanup comes during a swipe step.
            if (oldState == STATE_SWIPE || oldState == STATE_SECOND_SWIPE) {
                removeSwipeViews();
            }

            if (mFingerArrow != null) {
                mFingerArrow.parent.removeChild(mFingerArrow);
                mFingerArrow = null;
            }


            if (swipeHint != null) {
                swipeHint.parent.removeChild(swipeHint);
                swipeHint = null;
            }

            mApp.getModel().getMoment().moment.onChange.remove(liveListener);
            LocaleManager.listeners.remove(updateListener);

            onFinished.dispatch(null);
        }
    }

    /**
     * Detaches the pan listeners and the swipe arrow; swipeArrow becomes null, so this must run
     * only once per start.
     */
    private void removeSwipeViews() {
        ViewHolder vh = mApp.getView();
        TouchController tc = vh.currentView.getLandscapeHelper();
        tc.panXStartSignal.remove(swipeStartListener);
        tc.panXEndSignal.remove(swipeMoveListener);
        swipeArrow.parent.removeChild(swipeArrow);
        swipeArrow = null;
    }

    private void showLiveStep() {
        ViewHolder vh = mApp.getView();
        LandscapeHud landscapeHud = vh.currentView;
        ViewController lc = vh.getStage().getViewController();
        float density = lc.getScale();

        // The arrow animation ends here; from now on layoutViews places the finger statically.
        ticker.stop();

        // Visibility is applied at once, before layoutViews below reads the live button's
        // position.
        landscapeHud.getSceneView().applyVisibilityImmediately();

        state = STATE_LIVE_BUTTON;
        mFingerArrow.setRotation(0);
        float s = scale * density;
        mFingerArrow.setScaleX(s);
        mFingerArrow.setScaleY(density * scale);
        ((HighlightableButton) landscapeHud.getSceneView().getLiveButton().getDefaultSkin()).startHighlight();
        updateText();
        layoutViews();
    }

    private void showFinalStep() {
        LandscapeHud landscapeHud = mApp.getView().currentView;
        // Removes the highlight started in showLiveStep.
        HighlightableButton view = (HighlightableButton) landscapeHud.getSceneView().getLiveButton().getDefaultSkin();
        view.stopHighlight();
        if (mFingerArrow != null) {
            mFingerArrow.parent.removeChild(mFingerArrow);
            mFingerArrow = null;
        }

        finished = true;
        state = STATE_FINISHED;
        // The closing text is shown as a HUD message while the hint fades out over 1000.
        landscapeHud.showMessage(LocaleManager.translate("Watch weather with pleasure"));


        swipeHint.setTargetAlpha(0);
        swipeHint.setAlphaAnimationDuration(1000);
        layoutViews();

        // The ticker is reused with a 2000 delay: its next tick calls updateAnimation, which sees
        // STATE_FINISHED and runs cleanup.
        ticker.stop();
        ticker.setDelay(2000);
        ticker.start();
    }

    private void layoutViews() {
        ViewHolder vh = mApp.getView();
        LandscapeHud landscapeHud = vh.currentView;
        Stage stage = vh.getStage();
        float density = stage.getViewController().getScale();
        int w = (int) stage.getWidth();
        boolean vertical = stage.getWidth() < stage.getHeight();

        // In the live step the finger points at the live button. A point 35 density units in, at
        // the button's bottom edge, is mapped from the button's parent to global coordinates and
        // then to the finger's parent, then moved down 5 density units.
        if (state == STATE_LIVE_BUTTON) {
            SkinnedButton liveButton = landscapeHud.getSceneView().getLiveButton();
            float s = 5 * density;
            // The finger is hidden if the scene view has no live button.
            mFingerArrow.setVisible(liveButton != null);
            if (mFingerArrow.isVisible()) {
                liveButton.validate();
                Point2 p = new Point2(35 * density, liveButton.getY() + liveButton.getHeight());
                liveButton.parent.localToGlobal(p, p);
                p = mFingerArrow.parent.globalToLocal(p);
                mFingerArrow.setX(p.getX());
                mFingerArrow.setY(p.getY() + s);
            }
        }

        // The hint is applied, given a max width, invalidated and applied again, so getWidth and
        // getHeight below reflect the new wrap width. For example, density 2 on a 400-wide stage
        // gives min(380, 600) = 380.
        swipeHint.apply();
        swipeHint.getTextField().setMaxWidth(Math.min(stage.getWidth() - 10 * density, 300 * density));
        swipeHint.invalidate();
        swipeHint.apply();


        int tx = 0;
        int ty = 0;

        if (state == STATE_SWIPE || state == STATE_SECOND_SWIPE) {
            // The hint is centred horizontally below the header, or on landscape tablets 25
            // density units below the time bar, then moved 5 more units down.
            tx = (int) (stage.getWidth() / 2 - swipeHint.getWidth() / 2);
            // The swipe hint sits below the header panel.
            Control arrowsControl = landscapeHud.getHeader();
            float cy = 0;
            ty = (int) arrowsControl.getHeight();
            if (DisplayConfig.isTablet && !vertical) {
                TimeBar timeline = landscapeHud.getToolbar().getTimeBar();
                ty = (int) (timeline.getY() + timeline.getHeight()) + (int) (25 * density);
            }
            ty += cy;

            ty += 5 * density;

            // Without animation, the extra 5 units are taken off again.
            if (noAnimation) {
                ty -= 5 * density;
            }
        } else if (state == STATE_LIVE_BUTTON) {
            tx = (int) (mFingerArrow.getX() - mFingerArrow.getPivotX() * mFingerArrow.getScaleX());
            ty = (int) (mFingerArrow.getY() + mFingerArrow.getHeight() + 5 * density);

            // In portrait the hint sits under the finger's left edge; in landscape it starts to
            // the right of the finger, level with its top.
            if (!vertical) {
                tx = (int) (mFingerArrow.getX() - mFingerArrow.getPivotX() * mFingerArrow.getScaleX() + mFingerArrow.getWidth());
                ty = (int) (mFingerArrow.getY());
            }
        }

        // In the finished state the hint keeps its place while it fades out.
        if (state != STATE_FINISHED) {
            swipeHint.setX(tx);
            swipeHint.setY(ty);
        }

        // The swipe arrow goes 5 density units below the hint, centred on the stage.
        int ay = (int) (ty + (5 * density + swipeHint.getHeight()));

        if (state == STATE_SWIPE || state == STATE_SECOND_SWIPE) {
            swipeArrow.setY(ay);
            swipeArrow.setX(w / 2.0F);

            updateAnimation();
        }
    }

    private void updateAnimation() {
        // In the finished state, the tick that arrives after the 2000 delay ends the tutorial.
        if (state == STATE_FINISHED) {
            ticker.stop();
            cleanup();
        } else if (state == STATE_SWIPE || state == STATE_SECOND_SWIPE) {
            animateArrow();
        }
    }

    private void animateArrow() {
        ViewHolder vh = mApp.getView();
        Stage stage = vh.getStage();
        ViewController lc = stage.getViewController();

        int w = (int) stage.getWidth();

        float density = lc.getScale();
        long systemTime = System.currentTimeMillis();

        // Arrow alpha follows a 1000 ms triangle wave: phase 0 gives alpha 1, phase 0.5 gives 0.5
        // and phase 0.75 gives 0.75.
        float phase = (float) (systemTime % 1000);
        phase /= 1000;

        float time = 0.5f + Math.abs(phase - 0.5f) * 2 * 0.5f; // animate from 0.5f to 1
        if (noAnimation) {
            time = 1;
        }
        swipeArrow.setAlpha(time);

        long systemTime2 = System.currentTimeMillis();
        systemTime2 -= startTime;

        if (mFingerArrow.isVisible()) {
            // The finger runs a 4000 ms cycle measured from startTime: scale 1.3 until 0.05,
            // shrinking to 1 by 0.1, sliding from ax to bx until 0.7, growing back to 1.3 by 0.75,
            // then resting at bx.
            float t2 = (float) (systemTime2 % 4000);
            t2 /= 4000;

            t2 = Math.abs(t2);
            if (noAnimation) {
                t2 = 0.7f;
            }

            float scale = 1.3f;
            // ax and bx are the arrow's left and right ends, each shifted 20 density units to the
            // right.
            float ax = swipeArrow.getX() - swipeArrow.getWidth() / 2 + 20 * density;
            float bx = swipeArrow.getX() + swipeArrow.getWidth() / 2 + 20 * density;
            float x = ax;
            float y = swipeArrow.getY() + swipeArrow.getHeight() / 2;

            if (t2 < 0.05) {
                scale = 1.3f;
            } else if (t2 < 0.1) {
                scale = 1.3f - (t2 - 0.05f) / 0.05f * 0.3f;
            } else if (t2 < 0.7) {
                scale = 1f;
                // For example, at t2 = 0.4 the finger is halfway along: x = ax + (bx - ax) * 0.5.
                x += (bx - ax) * (t2 - 0.1f) / 0.6f;
            } else if (t2 < 0.75) {
                scale = 1f + (t2 - 0.7f) / 0.05f * 0.3f;
                x = bx;
            } else {
                x = bx;
                scale = 1.3f;
            }

            // Mirrored layouts flip the finger's x across the stage width to match the flipped
            // arrow.
            if (LocaleManager.mirrorLayout) x = w - x;

            mFingerArrow.setX(x);
            mFingerArrow.setY(y);
            // The local animation scale multiplies the guide scale and the density.
            mFingerArrow.setScaleX(scale * this.scale * density);
            mFingerArrow.setScaleY(scale * this.scale * density);
        }
    }

    private void updateText() {
        String text;
        if (state == STATE_SWIPE) {
            text = LocaleManager.translate("Swipe the screen to see weather changes over time");
        } else if (state == STATE_SECOND_SWIPE) {
            text = LocaleManager.translate("And one more time");
        } else if (state == STATE_LIVE_BUTTON) {
            text = LocaleManager.translate("Press the 'LIVE' button to return to current time");
        } else {
            // Every other state, including finished, uses the closing text.
            text = LocaleManager.translate("Watch weather with pleasure");
        }

        swipeHint.setText(text);
    }

    public boolean isFinished() {
        // Set only by showFinalStep; it stays false if the tutorial is stopped or ends early.
        return finished;
    }
}
