/*
 * A Door bound to a clip of the house, named "door" unless the caller gives another clip name.
 */
package yo.lib.gl.town.house;

/**
 * The door of a house (the "door" clip of the house): people go in and out of it.
 */
public class SimpleDoor extends Door {
	public static final String CLIP_NAME = "door";

	public SimpleDoor(Room room) {
		super(room, CLIP_NAME);
	}

	/**
	 * A door drawn by another clip of the house (for houses with several doors).
	 */
	public SimpleDoor(Room room, String clipName) {
		super(room, clipName);
	}
}
