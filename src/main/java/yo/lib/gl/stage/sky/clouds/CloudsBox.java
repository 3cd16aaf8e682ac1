/*
 * Groups the horizon and cumulus cloud boxes and gives both the same size on layout.
 */
package yo.lib.gl.stage.sky.clouds;

import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;

/**
 * Holds the horizon and cumulus cloud boxes, created when the content first becomes visible
 */
public class CloudsBox extends SkyPartBox {
	public HorizonCloudsBox horizonClouds;
	public CumulusCloudsBox cumulusClouds;
	
	public CloudsBox(Sky sky) {
		super(sky);
	}

	@Override
	protected void doContentVisible(boolean value) {
		if (value) {
			if (horizonClouds == null) {
				horizonClouds = new HorizonCloudsBox(mySky);
				addChild(horizonClouds);
				cumulusClouds = new CumulusCloudsBox(mySky);
				addChild(cumulusClouds);
			}
			invalidate();
		}
		
	}

	@Override
	protected void doLayout() {
		cumulusClouds.setSize(myWidth, myHeight);
		horizonClouds.setSize(myWidth, myHeight);
	}

}
