/*
 * Base for things inside a room. updateLight stores the ambient and air colour transforms before
 * calling the doUpdateLight hook, and roomPlayChange calls doPlay only when the play flag actually
 * changes. attach and detach do nothing here.
 */
package yo.lib.gl.town.house;

public class RoomChild {
	
	protected Room myRoom;
	protected float[] myCt;
	protected float[] myAirCt;
	protected boolean myIsDisposed = false;
	protected boolean myIsPlay = false;
	
	public RoomChild(Room room) {
		myRoom = room;
	}
	
	public void dispose() {
		myIsDisposed = true;
	}
	
	public void attach() {
	
	}
	
	public void detach() {
	
	}
	
	public void updateLight(float[] ct, float[] airCt) {
		myCt = ct;
		myAirCt = airCt;
		doUpdateLight();
	}
	
	protected void doUpdateLight() {
	}
	
	public void roomPlayChange(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		doPlay(value);
	}
	
	protected void doPlay(boolean value) {
		
	}
	
	public Room getRoom() {
		return myRoom;
	}
	
	public House getHouse() {
		return myRoom.getHouse();
	}
	
	public boolean isDisposed() {
		return myIsDisposed;
	}
}
