/*
 * Plays a one-shot animation of a text field, "hero", that fades in, holds, then fades out while
 * its scale grows linearly from startScale to endScale at heroX/heroY. start() re-adds the hero if
 * an earlier run removed it, sets its pivot from pivotMode and subscribes the frame listener to a
 * 16 ms timer. Each tick derives progress from wall-clock time over duration. Crossing 0.4
 * dispatches onFadeOut once, and passing 1 calls finish, which stops the timer, removes the hero
 * and dispatches onFinished. heroX, heroY, heroAlpha and both scales are read on every frame;
 * heroColor and pivotMode are read only in start.
 */
package app.view;

import rs.lib.l.c.host.SignalSlots;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.core.display.font.FontStyle;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.event.EventDispatcher;
import rs.lib.texture.text.TextField;

public class HeroMorphAnimator {
    /**
     * Vertical anchor values for setPivotMode; any other value leaves pivot Y unchanged in start.
     */
    public static int ANCHOR_CENTER = 0;
    public static int ANCHOR_TOP = 1;
    public static int ANCHOR_BOTTOM = 2;
    private Listener frameListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            this.onFrame((Event) event);
        }

        public void onFrame(Event event) {
            HeroMorphAnimator.this.hero.setVisible(true);
            long now = System.currentTimeMillis();
            long elapsed = now - HeroMorphAnimator.this.lastFrameTime;
            HeroMorphAnimator.this.lastFrameTime = now;
            // Progress is elapsed time over duration in ms, for example 500 ms into the default
            // 1000 gives 0.5.
            HeroMorphAnimator.this.progress = (float) (now - HeroMorphAnimator.this.startTime) / HeroMorphAnimator.this.duration;
            if (HeroMorphAnimator.this.progress > 1.0F) {
                HeroMorphAnimator.this.progress = 1.0F;
                // finish runs before this frame's values are applied, so the last frame is still
                // drawn at progress 1, which means alpha 0 and scale at endScale.
                HeroMorphAnimator.this.finish();
            }

            float alpha;
            if (HeroMorphAnimator.this.progress < 0.2F) {
                // Fade-in over the first fifth of the run: progress 0 gives alpha 0, 0.1 gives 0.5
                // and 0.2 gives 1.
                alpha = 1.0F - (0.2F - HeroMorphAnimator.this.progress) / 0.2F;
            } else if (HeroMorphAnimator.this.progress > 0.4F) {
                // fadeOutStarted is reset in start, so onFadeOut fires once per run.
                if (!HeroMorphAnimator.this.fadeOutStarted) {
                    HeroMorphAnimator.this.fadeOutStarted = true;
                    HeroMorphAnimator.this.onFadeOut.dispatch(null);
                }

                // Fade-out from 0.4 to 1: progress 0.7 gives 1 - 0.3/0.6 = 0.5, and progress 1
                // gives 0.
                alpha = 1.0F - (HeroMorphAnimator.this.progress - 0.4F) / 0.6F;
            } else {
                alpha = 1.0F;
            }

            HeroMorphAnimator.this.hero.setAlpha(Math.max(0.0F, Math.min(1.0F, alpha)) * HeroMorphAnimator.this.heroAlpha);
            float x = HeroMorphAnimator.this.heroX;
            float y = HeroMorphAnimator.this.heroY;
            // The interpolated scale is multiplied by a fixed 0.35. With the defaults 1 and 2,
            // progress 0.5 gives 0.35 * 1.5 = 0.525.
            float scale = 0.35F * (HeroMorphAnimator.this.startScale + (HeroMorphAnimator.this.endScale - HeroMorphAnimator.this.startScale) * HeroMorphAnimator.this.progress);
            HeroMorphAnimator.this.hero.setX(x);
            HeroMorphAnimator.this.hero.setY(y);
            HeroMorphAnimator.this.hero.setScaleX(scale);
            HeroMorphAnimator.this.hero.setScaleY(scale);
        }
    };
    public EventDispatcher onFinished = new EventDispatcher();
    public EventDispatcher onFadeOut = new EventDispatcher();
    public int heroColor = 16777215;
    public float heroAlpha = 1.0F;
    public float heroX = 200.0F;
    public float heroY = 200.0F;
    private float heroWidth;
    private float heroHeight;
    private RsTimer ticker;
    private long duration = 1000L;
    private float startScale = 1.0F;
    private float endScale = 2.0F;
    private long startTime;
    private long lastFrameTime;
    private TextField hero;
    private int pivotMode;
    private DisplayObjectContainer container;
    private float progress;
    private boolean fadeOutStarted;
    /**
     * Set by finish when it removes the hero, so the next start adds it back to the container.
     */
    private boolean heroRemoved;

    public HeroMorphAnimator(SignalSlots signalSlots, DisplayObjectContainer contianer) {
        this.pivotMode = ANCHOR_CENTER;
        this.container = contianer;
        this.ticker = new RsTimer(16L);
        FontStyle stage = signalSlots.getPointerClick();
        this.hero = new TextField(stage);
        this.hero.setInteractive(false);
        ((TextField) this.hero).name = "hero";
        this.hero.alignment = 0;
        this.hero.setVisible(false);
        this.hero.setAlignment(2);
        this.hero.setText("This is a test");
        // The hero is added hidden; the first frame tick makes it visible.
        contianer.addChild(this.hero);
    }

    public void start() {
        this.fadeOutStarted = false;
        if (this.heroRemoved) {
            this.heroRemoved = false;
            this.container.addChild(this.hero);
        }
        this.heroWidth = this.hero.getWidth();
        this.heroHeight = this.hero.getHeight();
        this.hero.setColor(this.heroColor);
        this.hero.setAlpha(this.heroAlpha);
        // Pivot X is always the horizontal centre, so scaling grows evenly to both sides; pivot Y
        // follows pivotMode.
        this.hero.setPivotX(this.hero.getWidth() / 2.0F);
        if (this.pivotMode == ANCHOR_CENTER) {
            this.hero.setPivotY(this.hero.getHeight() / 2.0F);
        } else if (this.pivotMode == ANCHOR_TOP) {
            this.hero.setPivotY(0.0F);
        } else if (this.pivotMode == ANCHOR_BOTTOM) {
            this.hero.setPivotY(this.hero.getHeight());
        }
        // Both timestamps are taken just before the timer starts, so the first tick measures
        // progress from this call.
        this.ticker.getTickSignal().add(this.frameListener);
        this.lastFrameTime = System.currentTimeMillis();
        this.startTime = System.currentTimeMillis();
        this.ticker.start();
    }

    private void finish() {
        this.ticker.getTickSignal().remove(this.frameListener);
        this.ticker.stop();
        // If the hero was already disposed it is not removed, heroRemoved stays false, and the
        // next start will not re-add it.
        if (!this.hero.isDisposed()) {
            this.container.removeChild(this.hero);
            this.heroRemoved = true;
        }
        this.onFinished.dispatch(null);
    }

    public TextField getHero() {
        return this.hero;
    }

    public void setStartScale(float startScale) {
        this.startScale = startScale;
    }

    public void setEndScale(float endScale) {
        this.endScale = endScale;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setPivotMode(int pivotMode) {
        this.pivotMode = pivotMode;
    }
}
