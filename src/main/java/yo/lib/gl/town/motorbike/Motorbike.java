/*
 * A Vehicle that carries an optional driver. selectDriver seats a man in the "seat" child. tick
 * drives the bike and then ticks the driver. Disposing the bike disposes the driver too.
 */
package yo.lib.gl.town.motorbike;

import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.town.Vehicle;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.StreetLife;

/**
 * A motorbike on a car street, with its driver sitting on it.
 */
public class Motorbike extends Vehicle {
	public static final float SYMBOL_SCALE = 0.85f;
	private Man myDriver;

	public Motorbike(StreetLife streetLife, String symbolName) {
		super(streetLife, symbolName, SYMBOL_SCALE);
		setIdentityWidth(120);
		setWheelRadius(14);
		setSpeedRange(0.15f, 0.3f);
		addHeadlight(55, -30);
		honkSoundNames = new String[] {"honk-moto"};
	}

	/**
	 * Seats the man on the bike: he moves with it from now on.
	 */
	public void selectDriver(Man man) {
		// The previous driver is only removed from his parent, not disposed.
		if (myDriver != null && myDriver.parent != null) myDriver.parent.removeChild(myDriver);
		myDriver = man;
		if (man == null) return;
		// Falls back to the bike's own container when there is no "seat" container.
		DisplayObjectContainer seat = getContainer().getChildByName("seat") instanceof DisplayObjectContainer
				? (DisplayObjectContainer) getContainer().getChildByName("seat") : getContainer();
		// Zeroed so the man sits at the seat's origin.
		man.setWorldX(0);
		man.setWorldY(0);
		seat.addChild(man);
	}

	public Man getDriver() {
		return myDriver;
	}

	@Override
	public void tick(float deltaMs) {
		super.tick(deltaMs);
		// Speed and motion advance only while the bike is in the drive state.
		if (myState == STATE_DRIVE) {
			tickSpeed(deltaMs, myPreferredSpeed, myPreferredAcceleration);
			tickMotion(deltaMs);
		}
		if (myDriver != null && !myDriver.isDisposed()) myDriver.tick(deltaMs);
	}

	@Override
	protected void doDispose() {
		// Disposes the current driver before the bike's own disposal.
		if (myDriver != null && !myDriver.isDisposed()) myDriver.dispose();
		myDriver = null;
		super.doDispose();
	}
}
