/*
 * Holds the size the renderer reports and dispatches onResize only on a real change. It owns one
 * signal for key input and another for a twice-daily tick, which is driven by its own timer. The
 * constructor builds the interaction manager, view controller and stage holder through the
 * subclass factory methods, while the font manager waits until it is first asked for. Disposal
 * stops the timer and disposes the owned managers before the container tears down its children.
 */
package rs.lib.display;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;
import rs.lib.l.c.host.ViewController;
import rs.lib.l.c.stagebase.StageHolder;
import rs.lib.render.font.FontManager;
import rs.lib.timer.RsTimer;
import rs.lib.texture.KeyInput;
import rs.lib.texture.SceneRenderer;

/**
 * Root of a display list drawn by one SceneRenderer. It is its own stage root, so every object
 * added under it is on stage. Subclasses make the managers it owns: the interaction manager that
 * routes pointer events, the font manager, the view controller (scale, focus) and the stage holder
 * that validates boxes.
 */
public abstract class Stage extends DisplayObjectContainer {
    protected SceneRenderer renderer;
    private float width;
    private float height;
    private int backgroundColor;
    private boolean myIsDisposing;
    private boolean paused;
    // A scratch color transform for code that computes one and applies it at once.
    private final float[] colorBuffer = new float[8];
    private boolean orientationLocked;
    private final Signal<Event> onResize = new Signal<>();
    private final Signal<Event> keyDispatcher = new Signal<>();
    private static final long HALF_DAY_MS = 12L * 60 * 60 * 1000;
    // Ticks every 12 hours while the stage lives, for work done twice a day (file usage marks).
    private final Signal<Event> halfDayTickSignal = new Signal<>();
    private RsTimer halfDayTimer;
    private StageSignalHolder interactionManager;
    private FontManager fontManager;
    private ViewController viewController;
    private StageHolder stageHolder;
    private final Preferences preferences = new Preferences();

    /**
     * How this stage shows its content.
     */
    public static class Preferences {
        private boolean skipFadeIn;

        /**
         * Content appears at once, without fading in (a still frame: a screenshot, a widget).
         */
        public boolean isSkipFadeIn() {
            return skipFadeIn;
        }

        public void setSkipFadeIn(boolean value) {
            skipFadeIn = value;
        }
    }

    /**
     * The create methods run from this constructor, before the subclass's own field initialisers,
     * so a subclass must not rely on its fields inside them.
     */
    public Stage(SceneRenderer renderer) {
        this.renderer = renderer;
        this.name = "stage";
        setInteractive(true);
        setStageRoot(this);
        this.interactionManager = createInteractionManager();
        this.viewController = createViewController();
        this.stageHolder = createStageHolder();
        this.halfDayTimer = new RsTimer(HALF_DAY_MS);
        // Each timer tick becomes a new "halfDayTick" event on the stage's own signal. Listeners
        // therefore subscribe to the stage, never to the timer, which dispose stops and drops.
        this.halfDayTimer.getTickSignal().add(e -> halfDayTickSignal.dispatch(new Event("halfDayTick")));
        this.halfDayTimer.start();
    }

    protected abstract StageSignalHolder createInteractionManager();

    protected abstract FontManager createFontManager();

    protected abstract ViewController createViewController();

    protected abstract StageHolder createStageHolder();

    public SceneRenderer getRenderer() {
        return renderer;
    }

    public StageSignalHolder getInteractionManager() {
        return interactionManager;
    }

    /**
     * Made on first use: fonts need the renderer's GL context.
     */
    public FontManager getFontManager() {
        if (fontManager == null) {
            fontManager = createFontManager();
        }
        return fontManager;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public ViewController getViewController() {
        return viewController;
    }

    public StageHolder getStageHolder() {
        return stageHolder;
    }

    /**
     * Key input of this stage, before the focus manager sees it; a listener that handles the
     * key sets KeyInput.handled.
     */
    public Signal<Event> getKeyDispatcher() {
        return keyDispatcher;
    }

    public Signal<Event> getHalfDayTickSignal() {
        return halfDayTickSignal;
    }

    public Signal<Event> getOnResize() {
        return onResize;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /**
     * Ready once the renderer has given the stage a size.
     */
    public boolean isReady() {
        // A stage that is still 0x0 (before its first resize) or already disposed is not ready.
        return width > 0 && height > 0 && !isDisposed();
    }

    public float[] getColorBuffer() {
        return colorBuffer;
    }

    /**
     * A square stage (width == height) counts as not portrait.
     */
    public boolean isPortrait() {
        return height > width;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /**
     * Sizes are in pixels; onResize is dispatched only when the size changes.
     */
    public void resize(float width, float height) {
        // Exact float comparison: resize(1080, 1920) called twice dispatches only one change
        // event.
        if (this.width == width && this.height == height) {
            return;
        }
        this.width = width;
        this.height = height;
        onResize.dispatch(new Event(Event.Companion.getChange()));
    }

    /**
     * Set while the renderer does not draw frames (surface paused), so timers do not tick.
     */
    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Set when the screen is locked to its current orientation.
     */
    public boolean isOrientationLocked() {
        return orientationLocked;
    }

    public void setOrientationLocked(boolean locked) {
        orientationLocked = locked;
    }

    public boolean isDisposing() {
        return myIsDisposing;
    }

    @Override
    protected void doDispose() {
        // Set first, so code that runs during the teardown below can see, through isDisposing,
        // that the stage is going away.
        myIsDisposing = true;
        if (halfDayTimer != null) {
            halfDayTimer.stop();
            halfDayTimer = null;
        }
        if (stageHolder != null) {
            stageHolder.dispose();
            stageHolder = null;
        }
        if (viewController != null) {
            viewController.dispose();
            viewController = null;
        }
        if (fontManager != null) {
            fontManager.dispose();
            fontManager = null;
        }
        // The interaction manager gets no dispose call here; only the reference is dropped.
        interactionManager = null;
        renderer = null;
        // The container's own disposal runs only after the stage's timer and managers have been
        // released.
        super.doDispose();
    }

    /**
     * The KeyInput itself is the dispatched event, so a listener marks it handled on the same
     * object that later code reads.
     */
    void dispatchKey(KeyInput input) {
        keyDispatcher.dispatch(input);
    }
}
