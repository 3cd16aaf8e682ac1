/*
 * Holds a street cafe's tables and chairs in the order they were added, plus its street life and
 * room, and hands out chairs by reading each chair's busy flag. The getters return the live lists,
 * so anything a caller adds to them is seen by the seating helpers.
 */
package yo.lib.gl.town.cafe;

import java.util.ArrayList;

import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.street.StreetLife;

/**
 * The street cafe: its tables and chairs on the walkway and the room (inside the house) it
 * belongs to.
 */
public class Cafe {
	public String name = "cafe";
	private final StreetLife myStreetLife;
	private final ArrayList<CafeTable> myTables = new ArrayList<CafeTable>();
	private final ArrayList<CafeChairLocation> myChairs = new ArrayList<CafeChairLocation>();
	private Room myRoom;

	public Cafe(StreetLife streetLife) {
		myStreetLife = streetLife;
	}

	public StreetLife getStreetLife() {
		return myStreetLife;
	}

	public void setRoom(Room room) {
		myRoom = room;
	}

	public Room getRoom() {
		return myRoom;
	}

	public void addTable(CafeTable table) {
		myTables.add(table);
	}

	public void addChair(CafeChairLocation chair) {
		myChairs.add(chair);
	}

	public ArrayList<CafeTable> getTables() {
		return myTables;
	}

	public ArrayList<CafeChairLocation> getChairs() {
		return myChairs;
	}

	/**
	 * Two chairs to seat a pair at: the chairs of a table that has two, else the first two free
	 * chairs (or the first two).
	 */
	public CafeChairLocation[] getChairPair() {
		// Tables are tried first, in insertion order, and only a table's first two chairs count,
		// so a table whose first two chairs are free wins even if a third chair is busy.
		for (CafeTable table : myTables) {
			if (table.chairs.size() >= 2 && !table.chairs.get(0).isBusy() && !table.chairs.get(1).isBusy()) {
				return new CafeChairLocation[] {table.chairs.get(0), table.chairs.get(1)};
			}
		}
		ArrayList<CafeChairLocation> free = new ArrayList<CafeChairLocation>();
		for (CafeChairLocation chair : myChairs) {
			if (!chair.isBusy()) free.add(chair);
		}
		// With fewer than two free chairs it falls back to all chairs, busy ones included; e.g.
		// chairs A (busy), B and C (busy) give one free chair, so the pair becomes [A, B].
		if (free.size() < 2) free = new ArrayList<CafeChairLocation>(myChairs);
		// With fewer than two chairs in all, the array has length 0 or 1, so callers must check
		// its length.
		if (free.size() < 2) return free.toArray(new CafeChairLocation[0]);
		return new CafeChairLocation[] {free.get(0), free.get(1)};
	}

	/**
	 * Returns the first chair in insertion order whose busy flag is clear, or null when every
	 * chair is busy or there are none.
	 */
	public CafeChairLocation findFreeChair() {
		for (CafeChairLocation chair : myChairs) {
			if (!chair.isBusy()) return chair;
		}
		return null;
	}
}
