/*
 * Builds a small car that can be a police variant. doInitVehicle picks a colour only when none was
 * set: a fixed blue for police, or a random CarColor.BUG entry otherwise. It also sets cute honks,
 * aligns the police logo and, for police only, builds a beacon. updateLight shows the flasher,
 * stripe and logo only for police, and setDirection mirrors the logo.
 */
package yo.lib.gl.town.car;

import rs.lib.gl.sprite.SpriteTree;
import rs.lib.display.DisplayObject;
import rs.lib.texture.TextureSprite2;
import rs.lib.util.RandomUtil;

import yo.lib.gl.effects.beaconLight.BeaconLight;
import yo.lib.gl.town.street.StreetLife;

public class Fiat500 extends Car {
/**
 * Must be set before doInitVehicle; it decides the colour, whether a beacon is built, and whether
 * the police parts are shown.
 */
public boolean police = false;

public Fiat500(StreetLife streetLife) {
	super(streetLife, "Fiat500Symbol");
	setIdentityWidth(130);
	addHeadlight(63, -25);
}

protected void doInitVehicle() {
	super.doInitVehicle();
	if (myColor == -1) {
		if (police) {
			setColor(0x294A82);
		}
		else {
			setColor(RandomUtil.pick(CarColor.BUG));
		}
	}
	honkSoundNames = CarSound.CUTE;
	updatePoliceLogoDirection();
	SpriteTree tree = myStreetLife.getActorsSpriteTree();
	float vectorScale = getVectorScale() * 0.85f;
	if (police) {
		TextureSprite2 lampSprite = (TextureSprite2) tree.buildDisplayObject("BeaconLight_Lamp");
		TextureSprite2 flareSprite = (TextureSprite2) tree.buildDisplayObject("BeaconLight_Ray");
		myBeaconLight = new BeaconLight(lampSprite, flareSprite);
		getContainer().addChild(myBeaconLight);
		myBeaconLight.name = "beaconLight_mc";
		myBeaconLight.setVectorScale(vectorScale);
		myBeaconLight.setRayLength(150 * vectorScale);
		myBeaconLight.setAngleDelta(20);
		// Beacon placement is scaled by 0.85 times the vector scale, so it follows the car's size.
		myBeaconLight.setX(-5 * vectorScale);
		myBeaconLight.setY(-65 * vectorScale);
	}
}

protected void doRemoved() {
	if (myBeaconLight != null) {
		myBeaconLight.dispose();
		myBeaconLight = null;
	}
	// Disposing and nulling the beacon first makes the base-class code skip it from here on.
	super.doRemoved();
}

public void setDirection(int direction) {
	// The early return avoids flipping the logo when the direction is unchanged.
	if (getDirection() == direction) return;
	super.setDirection(direction);
	if (police) updatePoliceLogoDirection();
}

protected void updateLight() {
	super.updateLight();
	// Each police part is shown only for police and gets the same light transform as the body.
	boolean visible = police;
	DisplayObject flasherMC = getContainer().getChildByName("flasher");
	if (flasherMC != null) {
		flasherMC.setVisible(visible);
		flasherMC.setColorTransform(myLight);
	}
	DisplayObject policeStripeMC = getContainer().getChildByName("policeStripe");
	if (policeStripeMC != null) {
		policeStripeMC.setVisible(visible);
		policeStripeMC.setColorTransform(myLight);
	}
	DisplayObject policeLogoMC = getContainer().getChildByName("policeLogo");
	if (policeLogoMC != null) {
		policeLogoMC.setVisible(visible);
		policeLogoMC.setColorTransform(myLight);
	}
}

protected void doTapSound() {
	if (!police) {
		super.doTapSound();
		return;
	}
	// Police cars play radio chatter in state 2 and a siren otherwise; other cars keep the
	// inherited tap sound.
	if (myState == 2) {
		honk("police_radio");
	}
	else {
		honk("police_siren");
	}
}

private void updatePoliceLogoDirection() {
	DisplayObject policeLogoMC = getContainer().getChildByName("policeLogo");
	policeLogoMC.setVisible(police);
	if (!police) return;
	// The logo keeps scale 1 for direction 2 and is mirrored otherwise, so its text stays readable
	// after the car turns.
	policeLogoMC.setScaleX(getDirection() == 2 ? 1 : -1);
}

}
