/*
 * Runs an endless random cycle of small scenes in a house window: a delay, then one action, then
 * another delay, for as long as content plays. startDelay runs a DelayScript whose finish calls
 * startNextAction, which starts a pass-through, come-out or cat-sill script. Each action's finish
 * calls startDelay again. myScript holds whichever script is current, so play toggling, detach and
 * tap sounds all act on it. The delay script and the three action scripts are created on first use
 * and reused afterwards.
 */
package yo.lib.gl.town.house.window;

import rs.lib.FloatRange;
import rs.lib.display.DisplayObject;
import rs.lib.display.Point2;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.script.DelayScript;
import rs.lib.script.Script;
import rs.lib.sound.DebugLabel;
import rs.lib.time.FrameClock;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.town.house.House;

public class ClassicWindowBox extends WindowBox {
    /**
     * Figures are scaled by IDENTITY_DISTANCE / house.distance. A house at distance 225 gets scale
     * 1; one at 450 gets 0.5.
     */
    private static final float IDENTITY_DISTANCE = 225f;

    /**
     * Window height below this (times scale and vectorScale) adds the shortfall to the figure's y
     * offset.
     */
    private static final float MIN_VECTOR_HEIGHT = 24;
    private static boolean DEBUG = false;
    private static final FloatRange DELAY_RANGE = new FloatRange(500, 120000);
    /**
     * Used instead of DELAY_RANGE when isNotableDate(1) holds for the stage day.
     */
    private static final FloatRange HALLOWEEN_RANGE = new FloatRange(500, 0);
    /**
     * Keys passed to buildDobForKey; FRONT_NAMES entries starting with "Woman" select
     * ComeOutScript.WOMAN.
     */
    private static final String[] PROFILE_NAMES = new String[]{"ManThinProfile", "ManThickProfile", "WomanOnionProfile", "WomanShortHairProfile"};
    private static final String [] FRONT_NAMES = new String[]{"ManThinFront", "ManThickFront", "WomanOnionFront", "WomanShortHairFront"};
    private static final String [] HALLOWEEN_NAMES = new String[]{"Skeleton"};

    /**
     * The current delay or action script; null before the first play and after detach.
     */
    private Script myScript;
    private DelayScript myDelayScript;
    private PassThroughScript myPassThroughScript;
    private ComeOutScript myComeOutScript;
    private CatSillScript myCatSillScript;
    /**
     * Reused by makeTapSound on every tap.
     */
    private Point2 myTempPoint = new Point2();

    public ClassicWindowBox(Window window) {
        super(window);

        window.setBox(this);
        myInvalidateOnContentVisible = false;
    }

    protected void doContentPlay(boolean value) {
        // The first play with no script starts the cycle; after that, play and pause are forwarded
        // to the current script.
        if (value && myScript == null) startDelay();

        if (myScript != null)
            myScript.setPlay(value);
    }

    public void attach() {
    }

    public void detach() {
        // Only the delay script's listener is removed; the action scripts keep onActionFinish,
        // which ignores cancelled scripts.
        if (myDelayScript != null) {
            myDelayScript.onFinishSignal.remove(onDelayFinish);
            myDelayScript = null;
        }

        if (myScript != null) {
            // Cancelling instead of finishing matters because both listeners return early for
            // cancelled scripts, so detaching does not restart the cycle.
            if (myScript.isRunning())
                myScript.cancel();

            myScript = null;
        }
    }

    private Listener<Event> onDelayFinish = new Listener<Event>() {
        public void onEvent(Event e) {
            Script script = ((Script.ScriptEvent) e).script;
            // A cancelled delay must not launch an action after detach.
            if (script.isCancelled()) return;

            startNextAction();
        }
    };

    private Listener<Event> onActionFinish = new Listener<Event>() {
        public void onEvent(Event e) {
            Script script = ((Script.ScriptEvent) e).script;
            if (script.isCancelled()) return;

            // A finished action loops back to a new delay; cancelled actions stop the cycle.
            startDelay();
        }
    };

    private void startDelay() {
        YoStageModel sm = myWindow.getHouse().getLandscapePart().getStageModel();

        // The delay script is built once with the house ticker and then only re-timed on each
        // call.
        if (myDelayScript == null) {
            FrameClock ticker = myWindow.getRoom().getHouse().getTicker();
            myDelayScript = new DelayScript(1000);
            myDelayScript.setTicker(ticker);
            (myDelayScript.onFinishSignal).add(onDelayFinish);
        }
        myDelayScript.setPlay(myIsPlay);

        long delay = (long) RandomUtil.random(DELAY_RANGE);
        // On the notable date the delay comes from HALLOWEEN_RANGE instead.
        if (sm.getDay().isNotableDate(1))
            delay = (long) RandomUtil.random(HALLOWEEN_RANGE);

        // DEBUG skips the wait entirely.
        if (DEBUG) delay = 0;

        myDelayScript.setDelay(delay);

        myScript = myDelayScript;
        myScript.start();
    }

    private void startNextAction() {
        // The thresholds give 70% pass-through, 20% come-out and 10% cat sill. For example, p 0.65
        // passes through, 0.8 comes out and 0.95 shows the cat.
        float p = (float) Math.random();
        Runnable runnable;
        if (p < 0.7) {
            runnable = startPassThrough;
        } else if (p < 0.9) {
            runnable = startComeOut;
        } else {
            runnable = startCatSill;
        }

        runnable.run();
    }

    private Runnable startPassThrough = new Runnable() {
        public void run() {
            House house = myWindow.getHouse();
            float vectorScale = house.getLandscapeView().getVectorScale();
            float scale = IDENTITY_DISTANCE / house.distance;

            final FrameClock ticker;

            if (myPassThroughScript == null) {
                ticker = house.getTicker();
                myPassThroughScript = new PassThroughScript(ClassicWindowBox.this);
                myPassThroughScript.setTicker(ticker);
                myPassThroughScript.onFinishSignal.add(onActionFinish);
            }
            PassThroughScript script = myPassThroughScript;
            script.setPlay(myIsPlay);

            // The base offset is 2 * scale * vectorScale. With scale 1 and vectorScale 2 it is 4;
            // a window 30 high is below 48, so 18 is added, giving 22, and the figure is placed at
            // y 52.
            float minY = 2 * scale * vectorScale;
            if (getHeight() < MIN_VECTOR_HEIGHT * scale * vectorScale) minY += MIN_VECTOR_HEIGHT * scale * vectorScale - getHeight();

            String type = PROFILE_NAMES[(int) (PROFILE_NAMES.length * Math.random())];
            boolean flip = false;

            YoStageModel sm = house.getLandscapePart().getStageModel();
            if (sm.getDay().isNotableDate(1)) {
                type = HALLOWEEN_NAMES[(int) (HALLOWEEN_NAMES.length * Math.random())];
                // On the notable date the figure is a HALLOWEEN_NAMES key, its offset shrinks by
                // up to 10 * scale * vectorScale, and half the time it is mirrored.
                minY -= 10 * scale * Math.random() * vectorScale;
                if (Math.random() < 0.5) flip = true;
            }

            DisplayObject mc = house.getLandscapePart().buildDobForKey(type);
            mc.name = type;
            mc.setScaleX(scale);
            mc.setScaleY(scale);
            if (flip) mc.setScaleX(-mc.getScaleX());

            mc.setY(getHeight() + minY);
            script.setMc(mc);
            // The base speed is times vectorScale; a 5% branch uses RandomUtil.random(50, 50)
            // instead. The final value is also multiplied by scale below.
            script.speed = RandomUtil.random(25, 25) * vectorScale;
            if (Math.random() < 0.05) {
                script.speed = RandomUtil.random(50, 50) * vectorScale;
            }
            script.left = 0;
            script.right = getWidth();

            if (Math.random() > 0.5) {
                // The random direction mirrors the clip and negates speed together. If flip was
                // already applied, the two mirrors cancel, so the figure faces opposite its
                // movement.
                mc.setScaleX(-mc.getScaleX());
                script.speed = -script.speed;
            }

            script.speed *= scale;

            myScript = script;
            myScript.start();
        }
    };

    private Runnable startComeOut = new Runnable() {
        public void run() {
            House house = myWindow.getHouse();
            // Here vectorScale comes from the landscape part, whereas the pass-through reads it
            // from the landscape view.
            float vectorScale = house.getLandscapePart().getVectorScale();
            float scale = IDENTITY_DISTANCE / house.distance;
            final FrameClock ticker = myWindow.getRoom().getHouse().getTicker();

            if (myComeOutScript == null) {
                myComeOutScript = new ComeOutScript(ClassicWindowBox.this);
                myComeOutScript.setTicker(ticker);
                (myComeOutScript.onFinishSignal).add(onActionFinish);
            }
            ComeOutScript script = myComeOutScript;
            script.setPlay(myIsPlay);

            String type = FRONT_NAMES[(int) (FRONT_NAMES.length * Math.random())];
            // subjectType is decided from the front key before any notable-date replacement, so a
            // replaced figure still uses man or woman tap sounds.
            int t = type.indexOf("Woman") == 0 ? ComeOutScript.WOMAN : ComeOutScript.MAN;
            myComeOutScript.subjectType = t;

            float y = scale * vectorScale;
            // The same short-window compensation as the pass-through, starting from a base offset
            // of scale * vectorScale.
            if (getHeight() < MIN_VECTOR_HEIGHT * scale * vectorScale) y += vectorScale * (MIN_VECTOR_HEIGHT * scale) - getHeight();

            YoStageModel sm = myWindow.getRoom().getHouse().getLandscapePart().getStageModel();
            script.flip = false;
            if (sm.getDay().isNotableDate(1)) {
                type = HALLOWEEN_NAMES[(int) (HALLOWEEN_NAMES.length * Math.random())];

                if (Math.random() < 0.5) script.flip = true;
            }

            DisplayObject mc = house.getLandscapePart().buildDobForKey(type);
            script.symbolScale = scale;
            script.setMc(mc);
            script.left = 0;
            script.right = getWidth();
            // y1 and y2 are equal; ComeOutScript only uses y1 when placing the clip in doStart.
            script.y1 = script.y2 = y + getHeight();

            myScript = script;
            myScript.start();
        }
    };

    private Runnable startCatSill = new Runnable() {
        public void run() {
            final FrameClock ticker;
            House house = myWindow.getHouse();

            ticker = myWindow.getRoom().getHouse().getTicker();
            float scale = IDENTITY_DISTANCE / house.distance;

            CatSillScript script = myCatSillScript;
            if (script == null) {
                script = new CatSillScript(ClassicWindowBox.this);
                script.setTicker(ticker);
                script.onFinishSignal.add(onActionFinish);

                myCatSillScript = script;
            }
            script.setPlay(myIsPlay);

            DisplayObject mc = myWindow.getHouse().getLandscapePart().buildDobForKey("CatShadow");
            mc.setScaleX(scale);
            mc.setScaleY(scale);
            // The cat clip is mirrored at random.
            if (Math.random() > 0.5) mc.setScaleX(-mc.getScaleX());

            script.setMc(mc);
            script.left = 0;
            script.right = getWidth();

            float h = getHeight();
            // The clip moves between h + getHeight2(mc) and the window height h.
            script.y1 = h + DisplayUtil.INSTANCE.getHeight2(mc);

            script.y2 = getHeight();

            myScript = script;
            myScript.start();
        }
    };

    /**
     * Always returns false after trying to play a tap sound.
     */
    public boolean handleWindowTap(boolean isMute) {
        makeTapSound(isMute);
        return false;
    }

    private void makeTapSound(boolean isMute) {
        // No sound before the cycle starts or after detach; the delay and pass-through scripts
        // never match the checks below, so they stay silent.
        if (myScript == null) return;
        LandscapeView view = myWindow.getRoom().getHouse().getLandscapeView();
        DebugLabel soundPool = view.getYoStage().getSoundPool();
        if (soundPool == null) return;

        String soundName = null;
        if (!isMute) {
            if (myScript == myComeOutScript) {
                soundName = myComeOutScript.tapSoundName;
            } else if (myScript == myCatSillScript) {
                soundName = myCatSillScript.tapSoundName;
            }
        }
        if (soundName == null) return;

        DebugLabel.Sound soundHandle = soundPool.loadSound("yolib/" + soundName);

        // Only x is reset; y is never changed from its initial value, so this is the box origin
        // converted to global coordinates.
        myTempPoint.setX(0);
        Point2 gp = localToGlobal(myTempPoint);

        // pan the sound by the box position across the landscape view
        float volume = 0.2f;
        float viewWidth = view.getWidth();
        Point2 vp = view.getDob().globalToLocal(gp);
        // Maps view x 0..viewWidth onto a pan of -1..1. For example, width 800 and x 200 give
        // -0.5; positions outside the view are clamped.
        float pos = vp.getX() / viewWidth * 2 - 1;
        if (pos < -1) pos = -1;
        if (pos > 1) pos = 1;

        // The volume is a fixed 0.2; the clamps only keep it within 0..1.
        if (volume > 1) volume = 1;
        if (volume < 0) volume = 0;

        soundHandle.pan = pos;
        soundHandle.volume = volume;

        soundHandle.play();
    }
}
