/*
 * Top of the part tree: builds its own container object on the landscape, and its attach, detach
 * and dispose only set flags and cascade to the children.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import rs.lib.display.DisplayObjectContainer;

public class LandscapeRootPart extends LandscapePart {
	
	public LandscapeRootPart(Landscape landscape) {
		
		setLandscape(landscape); 
		
		myDob = new DisplayObjectContainer();
		landscape.addChild(myDob);
	}
	
	@Override
	public void attach() {
		// Marks itself as started so children see an attached parent.
		myIsStarted = true;
		myIsAttached = true;
		
		attachChildren();
	}
	
	@Override
	public void detach() {
		myIsStarted = false;
		myIsAttached = false;
		
		detachChildren();
	}
	
	@Override
	public void dispose() {
		
		
		while (myChildren.size() != 0) {
			LandscapePart part = myChildren.get(0);
			part.dispose();
		}

		myChildren = new ArrayList<LandscapePart>();
		
		setLandscape(null);
	}	
}
