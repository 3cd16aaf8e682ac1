/*
 * Gate location tied to a house door. It takes its x from the door's entry screen point and
 * converts that point's screen y into a world z. Spawning a man is delegated to a SpawnHandler,
 * and adding a man lets the door spawn him and marks both location and door busy.
 */
package yo.lib.gl.town.street;

import rs.lib.AppLog;

import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.man.Man;

public class DoorLocation extends GateLocation {
	
	public Door door;
	public CarStreet carStreet;
	public SpawnHandler spawnHandler;
	
	/**
	 * With a null door the error is logged and x and z keep their inherited values.
	 */
	public DoorLocation(StreetLife host, Door door, String id) {
		this.door = door;
		if(door == null) AppLog.logSevere("door is null");
		this.id = id;
		if(door != null) {
			this.x = door.enterScreenPoint.getX();
			this.z = host.projector.screenYToWorldZ(door.enterScreenPoint.getY());
		}
	}

	/**
	 * The spawnHandler field must be assigned before a spawn reaches this location.
	 */
	@Override
	public void spawn(Man man) {
		spawnHandler.handleSpawn(this, man);
	}
	
	@Override
	public void add(Man man) {
		door.spawnMan(man);
		setBusy(true);
	}
	
	/**
	 * The busy state is mirrored onto the door so both stay in step.
	 */
	@Override
	public void setBusy(boolean value) {
		super.setBusy(value);
		door.setBusy(value);
	}
	
	public static interface SpawnHandler {
		public void handleSpawn(DoorLocation location, Man man);
	}

}
