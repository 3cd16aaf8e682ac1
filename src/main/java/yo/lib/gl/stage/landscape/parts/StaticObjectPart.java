/*
 * Colours a still landscape object for the stage light and season at its distance. On attach it
 * applies the interactive flag to a container and recolours the object; after that it recolours
 * whenever a stage model change has all or light set. If the content container has a "snow_mc" or
 * "snow" child, that child is visible only in winter, and the snow and body children are tinted
 * separately. Otherwise the whole object gets one distance colour transform keyed "snow" or
 * "ground".
 */
package yo.lib.gl.stage.landscape.parts;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.util.ObjectUtils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.climate.SeasonMap;

public class StaticObjectPart extends LandscapePart {
	
	public boolean interactive = false;
	public boolean snowAlways = false;
	public boolean snowInWinter = false;
	
	public StaticObjectPart (String name, float distance) {
		super(name); 
		setDistance(distance);
	}

	@Override
	protected void doAttach() {
		if (myDob == null) {
			return;
		}
		
		if (myDob instanceof DisplayObjectContainer) {
			((DisplayObjectContainer)myDob).setInteractive(interactive);			
		}
		
		doUpdate();
	}

	@Override
	protected void doDetach() {
		
	}
	
	@Override
	protected void doStageModelChange (YoStageModelDelta delta) {
		if (delta.all || delta.light) doUpdate();
	}
	
	protected void doUpdate () {
		String key = "ground";
		// && binds tighter than ||, so the key is "snow" when snowAlways is set, or when
		// snowInWinter is set and the day is in winter.
		if (snowAlways || snowInWinter && ObjectUtils.equal(stageModel.getDay().getSeasonId(), SeasonMap.SEASON_WINTER)) {
			key = "snow";
		}
		
		if (getContentContainer() != null) {
			DisplayObject snowDo = getContentContainer().getChildByName("snow_mc");
			if (snowDo == null) {
				snowDo = getContentContainer().getChildByName("snow");
			}
			
			if (snowDo != null) {
				DisplayObject bodyDo = getContentContainer().getChildByName("body_mc");
				if (bodyDo == null) {
					bodyDo = getContentContainer().getChildByName("body");
				}
				
				boolean isWinter = SeasonMap.SEASON_WINTER.equals(stageModel.getDay().getSeasonId());
				snowDo.setVisible(isWinter);
				
				// With snowAlways set outside winter, the snow child stays hidden but is still
				// tinted with the snow key.
				if (snowAlways || isWinter) {
					setDistanceColorTransform(snowDo, myDistance, "snow");						
					setDistanceColorTransform(bodyDo, myDistance);
				}
				else {
					setDistanceColorTransform(bodyDo, myDistance);					
				}
				
				// Returning here skips the whole-object transform below.
				return;
			}
		}
		float[] ctr = myDob.requestColorTransform();
		// Fills the requested transform for this distance and key before it is applied.
		stageModel.findColorTransform(ctr, myDistance, key);
		myDob.applyColorTransform();			
	}

}
