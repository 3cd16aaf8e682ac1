/*
 * Street location that only tracks a busy flag; adding or spawning a man does nothing here, and
 * both script factories return null.
 */
package yo.lib.gl.town.street;

import rs.lib.display.Point2;
import rs.lib.script.Script;

import yo.lib.gl.town.man.Man;

public class GateLocation extends StreetLocation {
	private boolean myIsBusy = false;
	
	protected Point2 myTempPoint = new Point2();
	
	public void add(Man man) {
	}
	
	public void spawn(Man man) {
		
	}
	
	public Script createEnterScript(Man man) {
		return null;
	}

	public Script createExitScript(Man man, float distance) {
		return null;
	}
	
	/**
	 * Writes the flag only when it differs from the current value.
	 */
	public void setBusy(boolean value) {
		if (myIsBusy != value) {
			myIsBusy = value;
		}
	}
	
	public boolean isBusy() {
		return myIsBusy;
	}
}
