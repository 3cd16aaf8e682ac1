/*
 * Root box of the scene. It owns the stage model, the texture controller, a container box holding
 * the current landscape, and an optional sound pool. setLandscape swaps the landscape in the
 * container. It falls back to a lazily created sky stub when given null, disposes each replaced
 * landscape except the stub, and then dispatches onLandscapeChange. doLayout sizes the landscape
 * to the viewport, centres it vertically, reapplies the parallax rotation and clips to the visible
 * overlap. On teardown, doBeforeChildrenDispose stops the ticker and disposes the landscape before
 * the children go, and doDispose then releases the model, textures and sound pool.
 */
package yo.lib.gl.stage;

import android.content.Context;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.display.DisplayObject;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.core.display.font.FontStyle;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.display.Box;
import rs.lib.sound.DebugFactory;
import rs.lib.sound.DebugLabel;
import rs.lib.texture.SceneRenderer;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.SkyLandscape;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.location.moment.MomentModel;

public final class YoStage extends Box {
    public Context activityContext;
    public boolean landscapePreview;
    public FontStyle smallFontStyle;
    public FontStyle mediumFontStyle;
    public EventDispatcher<Event> onLandscapeChange = new EventDispatcher<Event>();
    private Landscape myLandscape;
    private Box myLandscapeContainer;
    private SceneRenderer myRenderer;
    private boolean myIsParallaxEnabled = false;
    private Point2 myParallaxRotation = new Point2(0, 0);
    /**
     * Public, yet also read and written through getHudDisclosureY and setHudDisclosureY.
     */
    public int myHudDisclosureY = 0;
    private YoStageModel myModel;
    private YoStageTextureController myTextureController;
    private SkyLandscape myStubLandscape;
    private DebugLabel mySoundPool;

    public YoStage(MomentModel momentModel, SceneRenderer renderer, DebugFactory soundManager) {
        super();
        setStage(renderer.stage);
        myModel = new YoStageModel(momentModel, soundManager);
        myRenderer = renderer;
        myTextureController = new YoStageTextureController(renderer);
        myLandscapeContainer = new Box();
        addChild(myLandscapeContainer);
        // The sound pool is created only when a manager is passed, so getSoundPool can return
        // null.
        if (soundManager != null) {
            mySoundPool = new DebugLabel(soundManager);
        }
    }

    public void init() {
        // Precondition: the texture controller's requestLoadTask must have been called and the sky
        // atlas loaded; before requestLoadTask the atlas task field is still null.
        if (myTextureController.skyAtlasTask.getAtlas() == null)
            throw new RuntimeException("skyAtlas is null");
    }

    @Override
    protected void doBeforeChildrenDispose() {
        // The ticker is stopped first and the landscape reference is cleared, so later calls see
        // no landscape.
        this.getStageModel().ticker.setActive(false);
        if (myLandscape != null) {
            myLandscape.detach();
            myLandscape.dispose();
            myLandscape = null;
        }
        super.doBeforeChildrenDispose();
    }

    @Override
    public final void doDispose() {
        // After this, getModel and getTextureController return null.
        myModel.dispose();
        myModel = null;

        myTextureController.dispose();
        myTextureController = null;

        myRenderer = null;
        if (mySoundPool != null) {
            mySoundPool.release();
            mySoundPool = null;
        }

        super.doDispose();
    }

    @Override
    protected void doContentPlay(boolean value) {
        // setLandscape passes myIsContentPlay to each new landscape, so a landscape added later
        // matches this play state.
        myModel.setPlay(value);
        if (myLandscape != null) myLandscape.setPlay(value);
    }

    @Override
    protected void doContentVisible(boolean value) {
        if (value) invalidate();
    }

    @Override
    protected void doLayout() {
        // Layout is skipped while hidden; doContentVisible invalidates when the content is shown,
        // so the layout runs again then.
        if (myLandscape == null || !isContentVisible()) return;

        // A NaN width or height means no size yet; the viewport is left unset, but vertical
        // placement and clipping still run.
        if (!Float.isNaN(myWidth) && !Float.isNaN(myHeight)) {
            myLandscape.setViewport((int) myWidth, (int) myHeight);
            myLandscape.apply();
        }
        // Example: stage height 800 and landscape height 600 give y=400-300=100; a landscape at
        // least as tall as the stage is pinned at y=0.
        if (myLandscape.getHeight() < myHeight) {
            myLandscape.setY(myHeight / 2 - myLandscape.getHeight() / 2);
        } else {
            myLandscape.setY(0);
        }

        reflectScrollAndParallaxToLandscape();

        // The clip is the overlap of the stage and the landscape; in the example above, that is
        // the rows from 100 to 700.
        Rectangle bounds = new Rectangle(0, 0, myWidth, myHeight)
                .intersectionWith(new Rectangle(myLandscape.getX(), myLandscape.getY(), myLandscape.getWidth(), myLandscape.getHeight()));
        setClipRect(bounds);
    }

    /**
     * Same as setLandscape(null), which shows the stub.
     */
    public void closeLandscape() {
        setLandscape(null);
    }

    public void setStubLandscape() {
        setLandscape(null);
    }

    public void setLandscape(Landscape l) {
        // The stub is always created first so it can be compared with the current landscape below.
        SkyLandscape stubLandscape = requestStubLandscape();
        if (l == null) l = stubLandscape;
        // Setting the same landscape again, including repeated nulls while the stub shows, does
        // nothing.
        if (myLandscape == l) return;

        // A missing info is only logged; attach still receives the null info.
        if (l.info == null) {
            AppLog.logAnalyticsAssert("YoStage.setLandscape(), landscape.info is null", "landscape=" + l);
        }

        if (myLandscape != null) {
            // The stub is detached and removed but not disposed, so requestStubLandscape can hand
            // out the same instance again; any other landscape is disposed.
            if (myLandscape == stubLandscape) {
                myLandscape.detach();
                myLandscapeContainer.removeChild(myLandscape);
            } else {
                myLandscape.detach();
                myLandscapeContainer.removeChild(myLandscape);
                myLandscape.dispose();
            }
        }

        // The viewport is set before attach; a NaN size casts to 0 in Java.
        l.setViewport((int) myWidth, (int) myHeight);

        LandscapeChangeEvent event = new LandscapeChangeEvent();
        // The old landscape is captured before myLandscape is overwritten.
        event.oldLandscape = myLandscape;
        event.newLandscape = l;

        myLandscape = l;
        myLandscapeContainer.addChild(l);
        l.attach(l.info);
        l.setPlay(myIsContentPlay);

        // Layout runs at once only when visible; otherwise doContentVisible triggers it later.
        if (isContentVisible()) {
            invalidate();
            apply();
        }

        LandscapeView view = myLandscape.getView();
        // The intro animation runs only when myRenderer.canHit() is false and the view is ready to
        // transform.
        if (!myRenderer.canHit  () && view.isReadyToTransform()) {
            LandscapeTransform defaultTransform = view.getDefaultTransform();
            if (defaultTransform != null) {
                // start slightly zoomed in and animate back to the current transform
                LandscapeTransform t1 = view.getTransform();
                LandscapeTransform src = new LandscapeTransform(t1);
                LandscapeTransform dest = new LandscapeTransform(src);
                // The view jumps to 1.05 times its current scale and animates back to the saved
                // transform; the duration evaluates to 0.000625.
                dest.scale *= 1.05f;
                view.assignTransform(dest);
                float duration = 1.25f / 2000;

                view.animateTransform(src, duration);
            }
        }

        // Dispatched last, after the new landscape is attached, set playing and laid out.
        onLandscapeChange.dispatch(event);
    }

    public YoStageModel getStageModel() {
        return myModel;
    }

    public Landscape getLandscape() {
        return myLandscape;
    }

    public void setParallaxEnabled(boolean value) {
        if (myIsParallaxEnabled == value) return;
        myIsParallaxEnabled = value;
        // The landscape is invalidated only when the flag actually changes.
        if (myLandscape != null) myLandscape.invalidate();
    }

    public boolean isParallaxEnabled() {
        return myIsParallaxEnabled;
    }

    public void setParallaxRotation(float x, float y) {
        // An unchanged rotation is ignored.
        if (myParallaxRotation.getX() == x && myParallaxRotation.getY() == y) return;
        myParallaxRotation.setX(x);
        myParallaxRotation.setY(y);

        reflectScrollAndParallaxToLandscape();
    }

    private void reflectScrollAndParallaxToLandscape() {
        // Skipped when there is no landscape or it has zero width; doLayout calls this again after
        // sizing.
        if (myLandscape == null || myLandscape.getWidth() == 0) return;

        LandscapeView view = myLandscape.getView();

        // While the view runs its own parallax animation, the stage's rotation is not pushed into
        // it.
        if (!view.isOwnParallaxAnimation()) {
            view.setParallaxRotation(myParallaxRotation.getX(), myParallaxRotation.getY());
        }
    }

    /**
     * Created once and reused; setLandscape never disposes it.
     */
    public SkyLandscape requestStubLandscape() {
        if (myStubLandscape == null) {
            myStubLandscape = new SkyLandscape(this);
        }
        return myStubLandscape;
    }

    public DisplayObject getLandscapeContainer() {
        return myLandscapeContainer;
    }

    public SceneRenderer getRenderer() {
        return myRenderer;
    }

    public YoStageTextureController getTextureController() {
        return myTextureController;
    }

    public YoStageModel getModel() {
        return myModel;
    }

    public void setHudDisclosureY(int y) {
        myHudDisclosureY = y;
    }

    public int getHudDisclosureY() {
        return myHudDisclosureY;
    }

    public DebugLabel getSoundPool() {
        return mySoundPool;
    }

}
