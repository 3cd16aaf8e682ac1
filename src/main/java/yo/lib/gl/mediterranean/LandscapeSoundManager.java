/*
 * Drives the landscape's ambient sound from the stage model. The constructor wraps the model's
 * sound manager in a sound context with a cricket controller. start subscribes to model changes
 * and does an initial refresh, and dispose unsubscribes and releases the context. Each refresh
 * re-reads the stage model into the context before the cricket controller updates from it.
 */
package yo.lib.gl.mediterranean;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.DataEvent;
import rs.lib.sound.DebugFactory;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.sound.CricketSoundController;
import yo.lib.sound.UniversalSoundContext;

public class LandscapeSoundManager {
	private UniversalSoundContext soundContext;
	private CricketSoundController cricketController;
	private YoStageModel stageModel;

	public LandscapeSoundManager(YoStageModel stageModel) {
		this.stageModel = stageModel;
		DebugFactory soundManager = stageModel.soundManager;
		soundContext = new UniversalSoundContext(soundManager, stageModel);
		cricketController = new CricketSoundController(soundContext);
	}
	
	public void dispose() {
		stageModel.onChange.remove(listener);
		soundContext.dispose();
		soundContext = null;
	}

	public void start() {
		stageModel.onChange.add(listener );
		updateSounds();
	}
	
	private void updateSounds() {
		soundContext.readStageModel();
		cricketController.update();
	}
	
	public void setPlay(boolean isPlay) {
		soundContext.setPlay(isPlay);
	}
	
	private Listener listener = new Listener() {
		@Override
		public void onEvent(Object event) {
			update((Event)event);
		}

		public void update(Event event) {
			// After dispose the context is null, so late change events are ignored.
			if (soundContext == null) return;
			YoStageModelDelta delta = (YoStageModelDelta)((DataEvent)event).data;
			// Only whole-model, weather or astronomical moment changes refresh the sounds; other
			// deltas leave them as they are.
			if (delta.all || delta.weather) {
				updateSounds();
				return;
			}
			if (delta.momentModelDelta != null) {
				if (delta.momentModelDelta.astro) {
					updateSounds();
				}
			}
		}
	};

}
