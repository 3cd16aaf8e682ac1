/*
 * Builds a long, slow bus as a Car whose upper-deck parts are hidden unless doubleDecker is true.
 * The bus uses its own ground-light point and honk sound.
 */
package yo.lib.gl.town.car;

import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.town.street.StreetLife;

public class Bus extends Car {
/**
 * Read in doInitVehicle, so it must be set before the vehicle is initialised to take effect.
 */
public boolean doubleDecker = false;

public Bus(StreetLife streetLife) {
	super(streetLife, "BusSymbol");
	setIdentityWidth(380);
	setWheelRadius(23.2f);
	// Equal bounds give every bus the same preferred speed.
	setSpeedRange(0.1f, 0.1f);
	
	addHeadlight(189, -32);
	setGroundLightPoint(35, 25);
	honkSoundNames = new String[]{"honk-bus"};
}

protected void doInitVehicle() {
	super.doInitVehicle();
	// Hides the named upper-deck body, overlay, roof and cabin children, so a single-decker shows
	// only the lower deck.
	if (!doubleDecker) {
		DisplayObjectContainer bodyMC = (DisplayObjectContainer)getContainer().getChildByName("body");
		bodyMC.getChildByName("body2").setVisible(false);
		bodyMC.getChildByName("backOverlay2").setVisible(false);
		bodyMC.getChildByName("roof2").setVisible(false);
		
		DisplayObjectContainer cabinMC = (DisplayObjectContainer)getContainer().getChildByName("cabin");
		cabinMC.getChildByName("cabin2").setVisible(false);
	}
}

protected void doTapSound() {
	if (myState == 2) {
		honk("bus_applause", 10);
	}
	else {
		honk("bus_ouch", 10);
	}
}

}
