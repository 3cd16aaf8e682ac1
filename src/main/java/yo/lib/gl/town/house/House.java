/*
 * Holds a house's rooms and relays calls to them. attach stores the house clip and its snow child,
 * then attaches every room; play state, light transforms and the real hour likewise fan out to
 * each room. Rooms register through addRoom, which first gives them the current play state. The
 * clip exists only after attach, so updateLight needs attach to have run.
 */
package yo.lib.gl.town.house;

import java.util.ArrayList;

import rs.lib.AppLog;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.time.FrameClock;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeView;

public class House {

	public float distance;
	public float actorScale = 1;
	public String name;
	
	private boolean myIsAttached = false;
	private DisplayObjectContainer myMc;
	private DisplayObject mySnowMc;
	private ArrayList<Room> myRooms;
	private boolean myIsPlay = false;
	protected RoomFactory myRoomFactory;
	private LandscapePart myLandscapePart;
	private float myLuminance = 1;
	
	public House(LandscapePart landscapePart) {
		myLandscapePart = landscapePart;
		myRoomFactory = new RoomFactory(this);
		myRooms = new ArrayList<Room>();
	}
	
	public void dispose() {
		disposeRooms();
	}
	
	public void attach(DisplayObjectContainer mc) {
		myIsAttached = true;
		myMc = mc;
		mySnowMc = mc.getChildByName("snow");
		int n = myRooms.size();
		for (int i = 0; i < n; i++) {
			Room room = myRooms.get(i);
			room.attach();
		}		
	}
	
	public void detach() {
		myIsAttached = false;
		int n = myRooms.size();
		for (int i = 0; i < n; i++) {
			Room room = myRooms.get(i);
			room.detach();
		}		
	}
	
	public void addRoom(Room room) {
		room.setPlay(myIsPlay);
		myRooms.add(room);
	}
	
	private void disposeRooms() {
		int n = myRooms.size();
		for (int i = 0; i < n; i++) {
			Room room = myRooms.get(i);
			room.dispose();
		}		
		// After dispose the room list is null, so any later call that walks the rooms fails;
		// dispose is final.
		myRooms = null;
	}
	
	public void updateLight(float[] ct, float[] airCt, float luminance) {
		if (myMc == null) {
			AppLog.logSevere("myMc is nulls");
		}
		// Only the child named body is tinted here; the luminance is just stored for getLuminance.
		myMc.getChildByName("body").setColorTransform(ct);
		myLuminance = luminance;
		int n = myRooms.size();
		for (int i = 0; i < n; i++) {
			Room room = myRooms.get(i);
			room.updateLight(ct, airCt);
		}
	}
	
	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		int n = myRooms.size();
		for (int i = 0; i < n; i++) {
			Room room = myRooms.get(i);
			room.setPlay(myIsPlay);
		}
	}
	
	/**
	 * Gives every room light the hour and updates it right away, rather than waiting for the next
	 * updateLight.
	 */
	public void setRealHour(float hours) {
		int n = myRooms.size();
		for (int i = 0; i < n; i++) {
			Room room = myRooms.get(i);
			RoomLight light = room.light;
			light.time = hours;
			light.update();
		}		
	}
	
	public ArrayList<Room> getRooms() {
		return myRooms;
	}
	
	public RoomFactory getRoomFactory() {
		return myRoomFactory;
	}
	
	public DisplayObjectContainer getMc() {
		return myMc;
	}
	
	public DisplayObject getSnowMc() {
		return mySnowMc;
	}
	
	public LandscapeView getLandscapeView() {
		return myLandscapePart.getLandscapeView();
	}
	
	public LandscapePart getLandscapePart() {
		return myLandscapePart;
	}
	
	public FrameClock getTicker() {
		return myLandscapePart.getStageModel().ticker;
	}
	
	public float getLuminance() {
		return myLuminance;
	}
	
	public boolean isAttached() {
		return myIsAttached;
	}
}
