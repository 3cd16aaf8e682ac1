/*
 * Ghost is an actor that hovers around a fixed base height, fades in after start() and fades out
 * once its life timer runs out, then reports completion through onFinish. Stage model light
 * changes recolour the body and face, and taps make it fly and play a random sound. tick() runs
 * the alpha fade, the life timer, the flight and the bobbing in that order, and every one of them
 * stops after finish(). start() must come before the first tick: the timer starts at -1 and alpha
 * at 0, so an unstarted ghost finishes on its first tick.
 */
package yo.lib.gl.effects.halloween;

import rs.lib.core.color.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.DataEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.actor.ActorEvent;
import rs.lib.gl.display.TapListener;
import rs.lib.sound.DebugLabel;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class Ghost extends LandscapeActor {

    private static final int IDLE = 0;
    private static final int FLOAT = 1;
    private static final int FINISH = 2;


    /**
     * Only light-related deltas (or a full change) reapply colour, because nothing else here
     * depends on the stage model.
     */
    private Listener<Event> onStageModelChange = (e)->
        {
            YoStageModelDelta delta = (YoStageModelDelta)((DataEvent)e).data;
            if (delta.all || delta.light) updateLight();
        }
    ;

    private TapListener.Handler2 onTap = (e)->
    {
        wingsFlap();
        makeTapSound();
    };

    /**
     * One of these is picked at random for each tap and loaded with a "yolib/" prefix.
     */
    public String[] tapSoundNames = new String[] { "man_laugh-01", "woman_laugh-01", "dog-08", "horse_neigh-01", "sheep1" };
    public EventDispatcher onFinish = new EventDispatcher<>();
    private int myState = IDLE;
    public float lifeDelayMs = 5000;
    /**
     * When true the body gets the full distance colour transform, otherwise the "light" transform,
     * and applyLightToFace works the same way for the face.
     */
    public boolean applyLightToBody = true;
    public boolean applyLightToFace = false;
    private float myLifeTimerMs = -1;
    private boolean myActive = false;
    private float myBodyAlpha = 1;
    private float myTargetAlpha = 1;
    /**
     * Alpha change per unit of tick delta, so a full 0 to 1 fade takes 5000 units.
     */
    private float myAlphaSpeed = .0002f;
    private float myYPhase = 0;
    /**
     * Bob phase step per tick, independent of delta: one sine cycle takes 100 ticks.
     */
    private float myYPhaseSpeed = .01f;
    private float myBaseY = 0;
    /**
     * Non-positive offset from the flight. It is added inside the term that is subtracted from
     * myBaseY.
     */
    private float myFlyAltitude = 0;
    public float identityVolumeZ = Float.NaN;

    private float[] colorTransform;
    private float[] airColorTransform;
    private DisplayObject myBodyOb;
    private DisplayObject myFaceOb;
    private TapListener myTapListener = new TapListener();

    public Ghost(LandscapeView landscapeView, DisplayObject container, String name)
    {
        super(landscapeView, container);
        colorTransform = ColorTransform.instance.identity();
        airColorTransform = ColorTransform.instance.identity();

        this.name = name;

        setInteractive(true);
        myBodyOb = getContainer().getChildByName("body");
        myBodyOb.setAlpha(0.6f);

        myFaceOb = getContainer().getChildByName("face");
        landscapeView.getStageModel().onChange.add(onStageModelChange);
        updateLight();
        setAlpha(0);
        myTapListener.attach(this, onTap);
    }

    @Override
    public void doDispose()
    {
        myLandscapeView.getStageModel().onChange.remove(onStageModelChange);
        myTapListener.detach();
        super.doDispose();
    }

    public void start()
    {
        myActive = true;
        myState = FLOAT;
        myLifeTimerMs = lifeDelayMs;
        // The current world Y becomes the centre that the bobbing and flight are applied around.
        myBaseY = getWorldY();
        myFlyAltitude = 0;
        ySpeed = 0;
        updateLight();
    }

    private void finish()
    {
        // The bobbing offset is dropped so the ghost rests at its base height when it stops.
        setWorldY(myBaseY);
        myState = FINISH;
        onFinish.dispatch(new ActorEvent("ghost", this));
    }

    @Override
    public void tick(float delta)
    {
        super.tick(delta);
        // A finished ghost no longer changes alpha, timer or position, though super.tick still
        // runs.
        if (myState == FINISH) return;

        if (getAlpha() != myTargetAlpha)
        {
            float d = myAlphaSpeed * delta;
            if (myTargetAlpha < getAlpha()) d = -d;
            setAlpha(getAlpha() + d);
            // clamp once the alpha has passed the target
            if (d > 0 == getAlpha() > myTargetAlpha)
            {
                setAlpha(myTargetAlpha);
                if (myTargetAlpha == 0 && !myActive) finish();
            }
        }

        // Checked again because the fade above can call finish() on this same tick.
        if (myState == FINISH) return;

        myLifeTimerMs -= delta;
        if (myLifeTimerMs < 0)
        {
            myLifeTimerMs = -1;
            myActive = false;
            if (getAlpha() == 0)
            {
                finish();
                return;
            }

            updateFade();
        }

        float k = myLandscapeView.getVectorScale();
        if (ySpeed != 0)
        {
            // The speed starts negative and this term pushes it toward zero and past it. With
            // zScale and k at 1 it reverses after 7500 units of delta, and flight ends when the
            // altitude is clamped back to 0.
            ySpeed += .00002f * getZScale() * k * delta;
            myFlyAltitude = Math.min(0, myFlyAltitude + ySpeed * delta);
            if (myFlyAltitude == 0) ySpeed = 0;
        }

        myYPhase = (myYPhase + myYPhaseSpeed) % 1;
        setWorldY((float)(myBaseY - (k * (Math.sin(myYPhase * Math.PI * 2) * 10 * getZScale()) + myFlyAltitude)));
    }

    private void updateLight()
    {
        if (myLandscapeView == null) return;

        float d = this.distance;
        if (Float.isNaN(d)) d = getWorldZ() / myLandscapeView.getLandscapeView().getPixelsPerMeter();

        YoStageModel model = myLandscapeView.getStageModel();

        model.findColorTransform(colorTransform, d);
        model.findColorTransform(airColorTransform, d, "light");

        myBodyOb.setColorTransform(applyLightToBody ? colorTransform : airColorTransform);
        myBodyOb.setAlpha(myBodyAlpha);

        myFaceOb.setColorTransform(applyLightToFace ? colorTransform : airColorTransform);
        myFaceOb.setAlpha(1);

        updateFade();
    }

    private void updateFade()
    {
        // Target is 1 in the dark and 0.7 otherwise, but 0 whenever the ghost is inactive, which
        // drives the fade-out.
        myTargetAlpha = myLandscapeView.getStageModel().light.isDarkForHuman() ? 1 : 0.7f;
        if (!myActive) myTargetAlpha = 0;
    }

    public void wingsFlap()
    {
        ySpeed = (float) (-.15 * getZScale() * myLandscapeView.getVectorScale());
        // This only lengthens the timer and does not set myActive, so a ghost already fading out
        // keeps fading.
        myLifeTimerMs += 5000;
    }

    private void makeTapSound()
    {
        DebugLabel soundPool = myLandscapeView.getYoStage().getSoundPool();
        if (soundPool == null) return;

        DebugLabel.Sound snd = soundPool.loadSound("yolib/" + RandomUtil.pick(tapSoundNames));
        // Screen x is mapped to pan in -1..1: x = 0 gives -1, and a quarter of the view width
        // gives -0.5.
        float pan = getScreenX() / myLandscapeView.getWidth() * 2 - 1;
        if (identityVolumeZ == -1f) throw new Error("identityVolumeZ is not defined");
        // volume falls off with the square of the distance
        float pz = identityVolumeZ;
        float z = myWorldZ;
        // Example: at twice the reference depth, volume = 0.4 / 4 = 0.1.
        float volume = .4f * ((pz * pz) / (z * z));
        snd.pan = Math.min(1, Math.max(-1, pan));
        snd.volume = Math.min(1, Math.max(0, volume));
        snd.play();
    }

    public void setBodyAlpha(float a)
    {
        // The value is stored so that updateLight, which resets the body alpha, reapplies it.
        myBodyAlpha = a;
        myBodyOb.setAlpha(a);
    }

}
