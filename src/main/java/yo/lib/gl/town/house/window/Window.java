/*
 * Binds a named child clip of the house clip to a room. attach finds the clip, puts the box in it,
 * hooks taps and applies the light. doUpdateLight swaps the "light" and "dark" children to follow
 * the room's light. detach undoes attach, and dispose releases the box. attach must run before any
 * light can show, because doUpdateLight needs the clip.
 */
package yo.lib.gl.town.house.window;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.display.TapListener;

import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomChild;

/**
 * A window of a room: its clip (named in the house clip) shows the lit glass while the room's
 * light is on and the dark glass otherwise; a window box may show people inside it.
 */
public class Window extends RoomChild {
	public final String name;
	protected DisplayObjectContainer myMc;
	private WindowBox myBox;
	private final TapListener myTapListener = new TapListener();
	/**
	 * Guards detach, because attach can return before it hooks the tap listener.
	 */
	private boolean myIsTapListening = false;

	public Window(Room room, String name) {
		super(room);
		this.name = name;
	}

	public void setBox(WindowBox box) {
		myBox = box;
	}

	public WindowBox getBox() {
		return myBox;
	}

	public DisplayObjectContainer getMc() {
		return myMc;
	}

	@Override
	public void attach() {
		DisplayObjectContainer houseMc = getHouse().getMc();
		DisplayObject mc = houseMc == null ? null : houseMc.getChildByName(name);
		myMc = mc instanceof DisplayObjectContainer ? (DisplayObjectContainer) mc : null;
		// A missing or non-container clip leaves the window inert: no box, no taps and no light.
		if (myMc == null) return;
		if (myBox != null) {
			myMc.addChild(myBox);
			myBox.attach();
		}
		myMc.setInteractive(true);
		myTapListener.attach(myMc, e -> {
			// Taps are passed on with isMute false, and the box's answer is ignored.
			if (myBox != null) myBox.handleWindowTap(false);
		});
		myIsTapListening = true;
		doUpdateLight();
	}

	@Override
	public void detach() {
		if (myIsTapListening) {
			myTapListener.detach();
			myIsTapListening = false;
		}
		if (myBox != null) {
			myBox.detach();
			if (myBox.parent != null) myBox.parent.removeChild(myBox);
		}
		myMc = null;
	}

	@Override
	public void dispose() {
		if (myBox != null) {
			myBox.dispose();
			myBox = null;
		}
		super.dispose();
	}

	@Override
	protected void doPlay(boolean value) {
		if (myBox != null) myBox.setPlay(value);
	}

	@Override
	protected void doUpdateLight() {
		// Both the clip and the room child's colour transform must exist before anything is shown.
		if (myMc == null || myCt == null) return;
		boolean on = myRoom.light.on;
		DisplayObject lit = myMc.getChildByName("light");
		DisplayObject dark = myMc.getChildByName("dark");
		if (lit != null) {
			lit.setVisible(on);
			if (on && myAirCt != null) lit.setColorTransform(myAirCt);
		}
		if (dark != null) {
			dark.setVisible(!on);
			if (!on) dark.setColorTransform(myCt);
		}
		// A clip with neither child is tinted whole, using the air transform when lit if one
		// exists.
		if (lit == null && dark == null) myMc.setColorTransform(on && myAirCt != null ? myAirCt : myCt);
	}
}
