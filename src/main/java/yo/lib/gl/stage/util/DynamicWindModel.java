/*
 * Drives a DynamicWindSpeedGenerator from the weather of one YoStageModel. Whenever the model
 * changes with the all or weather flag set, update() recomputes the generator's base value,
 * asymmetric low and high radii and interpolation functor from wind speed and gusts. Generator
 * changes are re-dispatched through onChange, while getSpeed and setPlay go straight to the
 * generator. The stage model can be set once and cleared with null, and dispose detaches both
 * listeners.
 */
package yo.lib.gl.stage.util;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.DataEvent;
import rs.lib.event.EventDispatcher;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class DynamicWindModel {
	private DynamicWindSpeedGenerator myGenerator;
	private YoStageModel myStageModel;
	
	private Listener onStageModelChange = new Listener<Event>() {
		@Override
		public void onEvent (Event e) {
			DataEvent ce = (DataEvent)e;
			if (myStageModel != null) {
				YoStageModelDelta delta = (YoStageModelDelta)ce.data;
				if (delta.all || delta.weather) {
					update();
				}
			}
		}
	};
	
	private Listener onWindGeneratorChange = new Listener<Event>() {
		@Override
		public void onEvent (Event e) {
			onChange.dispatch(null);
		}
	};
	public EventDispatcher onChange = new EventDispatcher();
	
	public DynamicWindModel () {
		myGenerator = new DynamicWindSpeedGenerator();
		myGenerator.setFps(5);
		myGenerator.onChange.add(onWindGeneratorChange);
	}
	
	public  void dispose () {
		// A second dispose is logged and ignored.
		if(myGenerator == null) {
			AppLog.logSevere("DynamicWindModel.dispose(), myGenerator instanceof null, skipped");
			return;
		}
		myGenerator.onChange.remove(onWindGeneratorChange);
		myGenerator.dispose();
		myGenerator = null;
        if (myStageModel != null) {
			myStageModel.onChange.remove(onStageModelChange);
			myStageModel = null;
		}
	}
	
	public void setStageModel (YoStageModel value) {
		// Switching directly from one model to another is refused; pass null first to detach the
		// current one.
		if(myStageModel != null && value != null) {
			AppLog.logSevere("DynamicWindModel, stageModel is already set");
			return;
		}
		if (myStageModel == value) return;
		
		if (myStageModel != null) {
			myStageModel.onChange.remove(onStageModelChange);
		}
		
		myStageModel = value;
		
		if (value != null) {
			value.onChange.add(onStageModelChange);
		}

		// Seeds the generator at once, so the speed reflects the model before its first change
		// event.
		if (value != null) update();
	}
	
	private void update () {
		if (myStageModel == null) {
			return;
		}
		float value = myStageModel.getWindSpeed2d();
		// A NaN speed or gust is treated as 0, because the generator rejects a NaN base value.
		if (Float.isNaN(value)) value = 0;
		float gustsValue = myStageModel.momentModel.weather.wind.gustsSpeed.getValue();
		if (Float.isNaN(gustsValue)) gustsValue = 0;
		
		float loRadius = Math.abs(value * 0.2f);
		// Example: speed 10 and gusts 14 give loRadius 2 and hiRadius 4, so targets fall between 8
		// and 14. With gusts 9, hiRadius falls back to loRadius and the range is 8 to 12.
		float hiRadius = Math.abs(gustsValue) > Math.abs(value)
				? Math.abs(gustsValue) - Math.abs(value)
				: loRadius;
		
		float k = Math.abs(value / 1f);

		// The initial speed term is zero and the acceleration equals |speed|, so displacement
		// grows as |speed|·t²/2; for speed 10, one second moves the value by 5.
		DynamicWindSpeedGenerator.InterpolationFunctor functor = new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(k * 0f, k);
		// The range runs from value - loRadius to value + hiRadius.
		myGenerator.setLoRadius(loRadius);
		myGenerator.setHiRadius(hiRadius);
		myGenerator.setInterpolationFunctor(functor);
		myGenerator.setBaseValue(value);
	}
	
	public float getSpeed () {
		return myGenerator.getValue();
	}
	
	public void setPlay (boolean value) {
		myGenerator.setPlay(value);
	}
	
	public boolean getPlay () {
		return myGenerator.isPlay();
	}
}
