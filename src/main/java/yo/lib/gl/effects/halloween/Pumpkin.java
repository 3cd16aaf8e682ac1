/*
 * Pumpkin is a tappable actor built from a day sprite and a night container holding "body" and
 * "innerGlow" children. The night part is shown only while the ambient luminance is below
 * luminanceDark and taps have not switched it off. updateLight runs at construction and on each
 * light change. It recolours both parts, sets the night part's visibility, and attaches the tap
 * listener only in the dark, so taps can toggle the light only at night. tick animates a random
 * glow flicker while the night part is visible.
 */
package yo.lib.gl.effects.halloween;

import rs.lib.DisplayConfig;
import rs.lib.core.BuildFlags;
import rs.lib.core.color.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.DataEvent;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.display.TapListener;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.sound.DebugLabel;
import rs.lib.texture.PointerEvent;
import rs.lib.texture.TextureSprite2;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class Pumpkin extends LandscapeActor {

    private Listener<Event> onStageModelChange = (e)->
    {
        // Change events that arrive after disposal are ignored so no disposed display objects are
        // touched.
        if (isDisposed()) return;
        YoStageModelDelta delta = (YoStageModelDelta)((DataEvent)e).data;
        if (delta.all || delta.light) updateLight();
    };

    private TapListener.Handler2 onTap = new TapListener.Handler2() {
        @Override
        public void handle(PointerEvent event)
        {
            myIsLightOn = !myIsLightOn;
            updateLight();

            makeTapSound(myIsLightOn);
        }
    };

    private DisplayObject myDayOb;
    private DisplayObjectContainer myNightOb;
    private DisplayObject myNightBodyOb;
    private DisplayObject myNightInnerGlowOb;
    /**
     * This is the user's toggle. The night part also needs darkness to show.
     */
    private boolean myIsLightOn = true;
    public float luminanceDark = 0.5f;
    private float[] colorTransform;
    private float[] airColorTransform;
    private TapListener myTapListener;
    /**
     * Tracks whether the tap listener is attached, so attach and detach each happen once and
     * dispose detaches only when needed.
     */
    private boolean myTapListening = false;
    private Point2 myTempPoint;
    private float myGlowPhase = 0;
    private float myGlowPhaseMax = 1;
    private float myGlowPhaseSpeed = .001f;

    public Pumpkin(LandscapeView landscapeView) {
        super(landscapeView, new DisplayObjectContainer());
        colorTransform = ColorTransform.instance.identity();
        airColorTransform = ColorTransform.instance.identity();
        myTempPoint = new Point2();

        myTapListener = new TapListener();
        this.name = "pumpkin";

        setInteractive(true);
        Point2 size = new Point2();
        DisplayUtil.INSTANCE.measureSize(this, size);
        setWidth(size.getX());
        setHeight(size.getY());

        // keep the hit area at least 30 density-independent pixels wide and high
        size.setX(Math.max(size.getX(), DisplayConfig.density * 30));
        size.setY(Math.max(size.getY(), DisplayConfig.density * 30));
        // The hit rectangle is centred on the actor's origin.
        setHitRect(new Rectangle(-size.getX() / 2, -size.getY() / 2, size.getX(), size.getY()));

        SpriteTree state = landscapeView.getYoStage().getTextureController().landscapeShareTask.getTree();
        myDayOb =  ((TextureSprite2) state.buildDisplayObject("PumpkinDay")) ;
        myDayOb.name = "day";
        getContainer().addChild(myDayOb);

        myNightOb =  ((DisplayObjectContainer) state.buildDisplayObject("PumpkinNight")) ;
        myNightOb.name = "night";
        getContainer().addChild(myNightOb);
        // The night sprite must contain children named "body" and "innerGlow", because tick sets
        // their alpha without null checks.
        myNightBodyOb = myNightOb.getChildByName("body");
        myNightInnerGlowOb = myNightOb.getChildByName("innerGlow");
        
        landscapeView.getStageModel().onChange.add(onStageModelChange);
        updateLight();
    }

    @Override
    public void doDispose()
    {
        myLandscapeView.getStageModel().onChange.remove(onStageModelChange);
        if (myTapListening) myTapListener.detach();
        super.doDispose();
    }

    @Override
    public void tick(float delta)
    {
        super.tick(delta);
        if (myNightOb.isVisible())
        {
            myGlowPhase += myGlowPhaseSpeed * delta;
            // After each cycle the peak is redrawn in 0.5..1 and the speed in 0.05..0.45 per
            // thousand units of delta.
            if (myGlowPhase > myGlowPhaseMax)
            {
                myGlowPhase = 0;
                myGlowPhaseMax = (float) Math.min(1, 0.5 + Math.random() * 0.8);
                myGlowPhaseSpeed = (float)((0.05f + 0.4f * Math.random()) / 1000);
            }

            // f is a triangle wave that is 0 at both ends of the cycle and peaks at myGlowPhaseMax
            // halfway. Example with max 1 and phase 0.25: f = 0.5, body alpha 0.5, glow alpha 0.8.
            float f = myGlowPhaseMax - Math.abs((myGlowPhase - myGlowPhaseMax / 2)) * 2;
            myNightBodyOb.setAlpha((float)Math.min(1, 0.2 + 0.6 * f));
            myNightInnerGlowOb.setAlpha((float)Math.min(1, 0.4 + 0.8 * f));
        }
    }

    private void updateLight()
    {
        if (myLandscapeView == null) return;
        if (myLandscapeView.isDisposed())
        {
            // A disposed landscape is an error only in profiling builds. Otherwise the update is
            // skipped.
            if (BuildFlags.profilingEnabled) throw new RuntimeException("Landscape is already disposed, landscape=" + myLandscapeView.getLandscape());
            return;
        }

        YoStageModel model = myLandscapeView.getStageModel();

        boolean isDark = model.light.findAmbientLightLuminance() < luminanceDark;
        boolean isLightOn = isDark && myIsLightOn;

        if (myTapListening != isDark)
        {
            myTapListening = isDark;
            if (isDark)
            {
                myTapListener.attach(this, onTap);
            }
            else
            {
                myTapListener.detach();
            }
        }

        float d = this.distance;
        // With no explicit distance, it is derived from world Z divided by pixels per meter.
        if (Float.isNaN(d)) d = getWorldZ() / myLandscapeView.getPixelsPerMeter();
        model.findColorTransform(colorTransform, d);
        model.findColorTransform(airColorTransform, d, "light");
        // The day sprite is always recoloured. The night part gets the "light" transform only
        // while it is visible.
        myDayOb.setColorTransform(colorTransform);

        myNightOb.setVisible(isLightOn);
        if (isLightOn) myNightOb.setColorTransform(airColorTransform);
    }

    private void makeTapSound(boolean isOn)
    {
        LandscapeView landscape = getLandscapeView();
        DebugLabel soundPool = landscape.getYoStage().getSoundPool();
        if (soundPool == null) return;

        DebugLabel.Sound snd = soundPool.loadSound("yolib/" + "light_switch_1");
        myTempPoint.setX(0);
        Point2 gp = localToGlobal(myTempPoint);
        Point2 lp = landscape.getDob().globalToLocal(gp);
        // The pumpkin origin is converted into landscape coordinates before being mapped to pan. x
        // = 0 gives -1 and x equal to the landscape width gives 1.
        float pan = lp.getX() / landscape.getWidth() * 2 - 1;
        snd.pan = Math.min(1, Math.max(-1, pan));
        snd.volume = Math.min(1, Math.max(0, 0.2f));
        snd.play();
    }

}
