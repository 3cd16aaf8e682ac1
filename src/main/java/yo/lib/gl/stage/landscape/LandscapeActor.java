/*
 * An actor that belongs to a landscape view and follows the stage model. While added to the
 * display tree, it mirrors the model's play state, listens for play changes and runs on the
 * model's ticker. It reads weather and vector scale through the view, and doAdded and doRemoved
 * subscribe and unsubscribe in pairs.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.actor.Actor;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.weather.model.MomentWeather;

public class LandscapeActor extends Actor {
	protected LandscapeView myLandscapeView;

	private Listener onStagePlayChange = new Listener<Event>() {
		public void onEvent(Event event) {
			// Disposed actors ignore late play events; a missing stage or model throws a detailed
			// error only in profiling builds.
			if (isDisposed()) return;
			if (myLandscapeView.getYoStage() == null) {
				if (BuildFlags.profilingEnabled) {
					String error = "myLandscape.getYoStage() is null, myLandscape.isInitialised()=" + myLandscapeView.getLandscape().isInitialised() + ", landscape=" + myLandscapeView.getLandscape() + ", this=" + this + ", name=" + name;
					throw new RuntimeException(error);
				}
			} else {
				if (myLandscapeView.getStageModel() == null) {
					if (BuildFlags.profilingEnabled) {
						String error = "myLandscape.getStageModel() is null, myLandscape.isInitialised()=" + myLandscapeView.getLandscape().isInitialised();
						if (myLandscapeView.getYoStage() != null) error += ", yostage.isDisposed()=" + myLandscapeView.getYoStage().isDisposed();
						throw new RuntimeException(error);
					}
				}
				setPlay(myLandscapeView.getStageModel().isPlay());
			}
		}
	};

	public LandscapeActor(LandscapeView view, DisplayObject dob) {
		super(dob);
		setLandscapeView(view);
	}

	public void setLandscapeView(LandscapeView v) {
		if (myLandscapeView != v) myLandscapeView = v;
	}

	public LandscapeView getLandscapeView() {
		return myLandscapeView;
	}

	public YoStageModel getStageModel() {
		return myLandscapeView.getStageModel();
	}

	/**
	 * Places the actor at vector coordinates (landscape design units) of the given container, the
	 * container it is added to; the view's vector scale turns them into pixels.
	 */
	public void setLandscapeVectorCoordinates(DisplayObjectContainer container, float vectorX, float vectorY) {
		// Example: vector scale 1.5 turns vector point (100, 40) into (150, 60).
		float vs = getVectorScale();
		setX(vectorX * vs);
		setY(vectorY * vs);
	}

	public float getVectorScale() {
		return myLandscapeView.getVectorScale();
	}

	protected void doAdded() {
		super.doAdded();
		if (myLandscapeView != null) {
			YoStageModel m = myLandscapeView.getStageModel();
			// Play is synced once on add, since the listener only reports later changes.
			setPlay(m.isPlay());
			m.onPlayChange.add(this.onStagePlayChange);
			setTicker(m.ticker);
		}
	}

	protected void doRemoved() {
		if (myLandscapeView != null) {
			// Playback stops, and the listener and ticker are released, before the superclass
			// removal runs.
			setPlay(false);
			myLandscapeView.getStageModel().onPlayChange.remove(this.onStagePlayChange);
			setTicker(null);
		}
		super.doRemoved();
	}

	public MomentWeather getWeather() {
		// Null is returned when there is no view or when the view has no stage model; profiling
		// builds throw in the latter case instead.
		MomentWeather weather = null;
		if (myLandscapeView != null) {
			if (myLandscapeView.getStageModel() == null) {
				if (BuildFlags.profilingEnabled) throw new RuntimeException("myLandscape.getStageModel() == null, Actor.isDisposed()=" + this.isDisposed() + ", myLandscape.isDisposed()=" + myLandscapeView.getLandscape().isDisposed() + ", myLandscape.isInitialised()=" + myLandscapeView.getLandscape().isInitialised());
			} else {
				weather = myLandscapeView.getStageModel().getWeather();
			}
		}

		return weather;
	}
}
