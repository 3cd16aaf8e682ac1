/*
 * Builds an ambulance as a Car with a beacon that is switched on from construction. The beacon
 * sprite exists only while the car is added: doAdded builds it and doRemoved disposes it. The tap
 * sound depends on whether the car is in state 2.
 */
package yo.lib.gl.town.car;

import rs.lib.gl.sprite.SpriteTree;
import rs.lib.texture.TextureSprite2;

import yo.lib.gl.effects.beaconLight.BeaconLight;
import yo.lib.gl.town.street.StreetLife;

public class Ambulance extends Car {

public Ambulance(StreetLife streetLife) {
	super(streetLife, "AmbulanceSymbol");
	setIdentityWidth(162);
	addHeadlight(67.5f, -27);
	// The beacon object does not exist yet, so this only records the flag; doAdded applies it once
	// the beacon is built.
	setBeaconOn(true);
}

protected void doAdded() {
	super.doAdded();
	SpriteTree tree = myStreetLife.getActorsSpriteTree();
	float vectorScale = getVectorScale() * 0.85f;
	TextureSprite2 lampSprite = (TextureSprite2) tree.buildDisplayObject("BeaconLight_Lamp");
	TextureSprite2 flareSprite = (TextureSprite2) tree.buildDisplayObject("BeaconLight_Ray");
	myBeaconLight = new BeaconLight(lampSprite, flareSprite);
	getContainer().addChild(myBeaconLight);
	myBeaconLight.name = "beaconLight_mc";
	// The doubled sprite scale is applied on top of the reduced vector scale, which positions and
	// ray length use.
	myBeaconLight.setScaleX(2);
	myBeaconLight.setScaleY(2);
	myBeaconLight.setVectorScale(vectorScale);
	myBeaconLight.setRayLength(150 * vectorScale);
	myBeaconLight.setAngleDelta(20);
	myBeaconLight.setX(15 * vectorScale);
	myBeaconLight.setY(-86 * vectorScale);
	myBeaconLight.setColorLight(BLUE_FLASHER_COLOR);
	// Makes the beacon visible and copies the current air light into it, because the flag was set
	// before the beacon existed.
	updateBeaconVisibility();
}

protected void doRemoved() {
	if (myBeaconLight != null) {
		myBeaconLight.dispose();
		// Nulling the field makes Car.tick and updateLight skip the beacon after removal.
		myBeaconLight = null;
	}
	super.doRemoved();
}

protected void doTapSound() {
	if (myState == 2) {
		honk("ambulance_siren");
	}
	else {
		honk("ambulance_honk");
	}
}


}
