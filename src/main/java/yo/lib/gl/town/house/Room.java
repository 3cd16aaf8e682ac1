/*
 * Groups a room's children with its light. Attach, detach, dispose, light updates and play changes
 * each pass to every child in list order.
 */
package yo.lib.gl.town.house;

import java.util.ArrayList;

public class Room {
	
	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_LIVING = 1;
	public static final int TYPE_SHOP = 2;

	public String name;
	public int type = TYPE_DEFAULT;

	private House myHouse;
	public RoomLight light;
	private boolean myIsPlay = false;
	private boolean myIsDisposed;
	private ArrayList<RoomChild> myChildren;

	public float wakeTime = Float.NaN;
	public float sleepTime = Float.NaN;

	public Room(House house, int type) {
		myHouse = house;
		this.type = type;
		// The light and child list must exist before addRoom, because the house calls setPlay
		// during registration and setPlay can walk the children.
		light = new RoomLight(this);
		myChildren = new ArrayList<RoomChild>();
		myHouse.addRoom(this);
	}

	public void dispose() {
		myIsDisposed = true;
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			RoomChild child = myChildren.get(i);
			child.dispose();
		}
		// The list is nulled, so the room must not be used after dispose.
		myChildren = null;
	}

	public void attach() {
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			RoomChild child = myChildren.get(i);
			child.attach();
		}
	}

	public void detach() {
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			RoomChild child = myChildren.get(i);
			child.detach();
		}
	}

	public void updateLight(float[] ct, float[] airCt) {
		// The room light is updated before its children, so a door recoloured here already sees
		// the updated light.
		light.update();
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			RoomChild child = myChildren.get(i);
			child.updateLight(ct, airCt);
		}
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;

		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			RoomChild child = myChildren.get(i);
			child.roomPlayChange(value);
		}
	}

	public void addChild(RoomChild child) {
		// A new child is brought to the room's play state before it joins the list.
		child.roomPlayChange(myIsPlay);
		myChildren.add(child);
	}

	public House getHouse() {
		return myHouse;
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}
	
	@Override
	public String toString() {
		return name == null ? "[Room]": name;
	}

}
