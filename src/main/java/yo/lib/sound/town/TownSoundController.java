/*
 * Runs the town ambience and wind sounds over one shared UniversalSoundContext that has its own
 * TimerQueue, with wind leaf sounds turned off. start() subscribes to stage model changes and
 * reflects the model once. Each reflect re-reads the stage model into the context and then updates
 * the wind controller. A full or weather change always reflects. A change to astro alone reflects
 * only when the sun elevation differs from the last one seen. dispose unhooks the listener, then
 * disposes both controllers before the context they share.
 */
package yo.lib.sound.town;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.DataEvent;
import rs.lib.time.TimerQueue;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;

public class TownSoundController {
    private TownAmbientSoundController myAmbientController;
    private WindSoundController myWindController;
    private YoStageModel myStageModel;
    private UniversalSoundContext mySoundContext;
    /**
     * NaN never equals any value, so the first astro change always passes the comparison and
     * triggers a reflect.
     */
    private double myCurrentSunElevation = Double.NaN;

    public TownSoundController(YoStageModel model, DynamicWindModel windModel) {
        this.myStageModel = model;
        this.mySoundContext = new UniversalSoundContext(this.myStageModel.soundManager, this.myStageModel);
        this.mySoundContext.timerQueue = new TimerQueue();
        this.myAmbientController = new TownAmbientSoundController(this.mySoundContext);
        this.myWindController = new WindSoundController(this.mySoundContext, windModel);
        this.myWindController.leavesSupport = false;
    }

    public void dispose() {
        this.myStageModel.onChange.remove(this.onStageModelChange);
        this.myAmbientController.dispose();
        this.myAmbientController = null;
        this.myWindController.dispose();
        this.myWindController = null;
        this.mySoundContext.dispose();
        this.mySoundContext = null;
    }

    private Listener<Event> onStageModelChange = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            YoStageModelDelta delta = (YoStageModelDelta) ((DataEvent) event).data;
            if(delta.all || delta.weather) {
                // The elevation is recorded here too, so a later astro change with the same sun
                // position does not reflect again.
                myCurrentSunElevation = TownSoundController.this.myStageModel.momentModel.astro.sunMoonState.sunPosition.elevation;
                reflectModel();
                return;
            }

            if(delta.momentModelDelta != null && delta.momentModelDelta.astro) {
                // The elevation is narrowed to float before comparing, so changes smaller than
                // float precision count as no change.
                float sunElev = (float)TownSoundController.this.myStageModel.momentModel.astro.sunMoonState.sunPosition.elevation;
                if(myCurrentSunElevation != sunElev) {
                    myCurrentSunElevation = sunElev;
                    reflectModel();
                }
            }
        }
    };

    public void start() {
        this.myStageModel.onChange.add(this.onStageModelChange);
        reflectModel();
    }

    private void reflectModel() {
        mySoundContext.readStageModel();
        myWindController.update();
    }

    public void setPlay(boolean play) {
        this.mySoundContext.setPlay(play);
    }
}
