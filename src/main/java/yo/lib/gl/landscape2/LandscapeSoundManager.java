/*
 * Builds one shared sound context for the stage, attaches wind, bird, dog, ambient and cricket
 * controllers plus a quiet background loop, and refreshes them whenever the stage model reports a
 * full, weather or astronomy change. Callers create it, may call setPlay, then call start, which
 * subscribes to stage changes and runs a first update. Dispose unsubscribes and releases the wind
 * controller and the context.
 */
package yo.lib.gl.landscape2;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.DataEvent;
import rs.lib.sound.DebugFactory;
import rs.lib.sound.SoundLoop;
import rs.lib.time.TimerQueue;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.sound.BirdMultiSoundController1;
import yo.lib.sound.CricketSoundController;
import yo.lib.sound.DogMultiSoundController;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;

public class LandscapeSoundManager {
    private UniversalSoundContext soundContext;
    private YoStageModel stageModel;
    private WindSoundController windSound;
    private BirdMultiSoundController1 birdSound;
    private DogMultiSoundController dogSound;
    private AmbientSoundController ambientSound;
    private CricketSoundController cricketSound;
    private SoundLoop loopSound;

    public LandscapeSoundManager (YoStageModel stageModel, DynamicWindModel dynamicWindModel) {
        this.stageModel = stageModel;
        DebugFactory sm = this.stageModel.soundManager;

        this.soundContext = new UniversalSoundContext(sm, this.stageModel);
        // Each manager's context gets a fresh timer queue.
        this.soundContext.timerQueue = new TimerQueue();
        this.windSound = new WindSoundController(this.soundContext, dynamicWindModel);
        this.birdSound = new BirdMultiSoundController1(this.soundContext);
        this.dogSound = new DogMultiSoundController(this.soundContext);
        this.ambientSound = new AmbientSoundController(this.soundContext);
        this.cricketSound = new CricketSoundController(this.soundContext);
        SoundLoop loopSound = new SoundLoop(sm, "yolib/naked_loop_2.ogg");
        // Loop priority 5 is passed as given to SoundLoop.
        loopSound.priority = 5;
        this.loopSound = loopSound;
        this.soundContext.add(this.loopSound);
    }

    public void dispose() {
        // Removing the listener first keeps stage changes from reaching update after the context
        // is set to null below.
        this.stageModel.onChange.remove(this.onStageChange);
        this.windSound.dispose();
        this.windSound = null;
        this.soundContext.dispose();
        this.soundContext = null;
    }

    public void start() {
        this.stageModel.onChange.add(this.onStageChange);
        this.update();
    }

    private void update() {
        // The context reads the stage model first so every controller below sees the same fresh
        // state.
        this.soundContext.readStageModel();
        this.windSound.update();

        SoundLoop s = loopSound;
        s.setPlay(true);
        s.setPan(0);
        // The loop is kept playing, centered, at volume 0.04, and these settings are re-applied on
        // every update.
        s.setVolume(0.04f);

        this.birdSound.update();
        this.dogSound.update();
        this.ambientSound.update();
        this.cricketSound.update();
    }

    public void setPlay(boolean b) {
        this.soundContext.setPlay(b);
    }

    // sounds follow weather and astronomical changes of the stage
    private Listener<Event> onStageChange = event -> {
        YoStageModelDelta d = (YoStageModelDelta)((DataEvent)event).data;
        // The event is cast to a DataEvent carrying a YoStageModelDelta; a full or weather change
        // updates, otherwise only an astro flag in a non-null moment delta does.
        if(d.all || d.weather) {
            update();
        }
        else if (d.momentModelDelta != null && d.momentModelDelta.astro){
            update();
        }
    };
}
