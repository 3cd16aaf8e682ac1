/*
 * Owns a UniversalSoundContext with its own TimerQueue, plus the wind, bird and cricket
 * controllers built on it, which register their loops during construction. start() subscribes once
 * to the stage's onChange and updates immediately. Every update reads the stage snapshot before
 * the controllers use it.
 */
package yo.lib.sound.americana;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.time.TimerQueue;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.sound.BirdMultiSoundController1;
import yo.lib.sound.CricketSoundController;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;

/**
 * Sounds of the Americana (holiday) landscape: wind, birds by day and crickets by night,
 * refreshed on every change of the stage.
 */
public class AmericanaSoundController {
	private final YoStageModel myStageModel;
	private UniversalSoundContext myContext;
	private WindSoundController myWind;
	private BirdMultiSoundController1 myBirds;
	private CricketSoundController myCrickets;
	private boolean myIsStarted = false;

	private final Listener<Event> onStageChange = event -> update();

	public AmericanaSoundController(YoStageModel stageModel, DynamicWindModel windModel) {
		myStageModel = stageModel;
		myContext = new UniversalSoundContext(stageModel.soundManager, stageModel);
		myContext.timerQueue = new TimerQueue();
		myWind = new WindSoundController(myContext, windModel);
		myBirds = new BirdMultiSoundController1(myContext);
		myCrickets = new CricketSoundController(myContext);
	}

	public void start() {
		if (myIsStarted) return;
		myIsStarted = true;
		myStageModel.onChange.add(onStageChange);
		// Sets the sounds to match the current stage without waiting for the first change.
		update();
	}

	public void setPlay(boolean value) {
		myContext.setPlay(value);
	}

	private void update() {
		// After dispose the context is null, so a late change event does nothing.
		if (myContext == null) return;
		myContext.readStageModel();
		myWind.update();
		myBirds.update();
		myCrickets.update();
	}

	public void dispose() {
		if (myIsStarted) myStageModel.onChange.remove(onStageChange);
		myIsStarted = false;
		// The wind controller removes and disposes its own loops; the context then disposes the
		// bird and cricket loops and releases its timer queue.
		myWind.dispose();
		myContext.dispose();
		myContext = null;
	}
}
