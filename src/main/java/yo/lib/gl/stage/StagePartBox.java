/*
 * Base box for stage parts. It subscribes to the stage model's onChange only while its content is
 * visible and forwards each DataEvent to doStageChange, which subclasses override; the default
 * does nothing. The model and sound manager are looked up through the YoStage on every call.
 */
package yo.lib.gl.stage;

import rs.lib.core.event.Listener;
import rs.lib.event.DataEvent;
import rs.lib.gl.display.Box;
import rs.lib.sound.DebugFactory;

import yo.lib.gl.stage.model.YoStageModel;

public class StagePartBox extends Box {

    protected YoStage myYoStage;

    public StagePartBox(YoStage stage) {
        myYoStage = stage;
    }

    @Override
    protected void setContentVisible(boolean value) {
        // Returns early when the value is unchanged, so the listener is never added twice or
        // removed when it was not added.
        if (myIsContentVisible == value) return;
        super.setContentVisible(value);

        if (value) {
            getModel().onChange.add(onStageModelChange);
        } else {
            getModel().onChange.remove(onStageModelChange);
        }
    }

    public DebugFactory getSoundManager () {
        return getModel().soundManager;
    }

    private Listener onStageModelChange = e -> {
        doStageChange((DataEvent)e);
    };

    protected void doStageChange(DataEvent e) {

    }

    public YoStageModel getModel() {
        return myYoStage.getModel();
    }
}
