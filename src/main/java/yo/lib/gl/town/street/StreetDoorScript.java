/*
 * Wraps a DoorScript as a sub-script of a man's script and mirrors its outcome. When started, it
 * listens for the door script's finish and then runs it. A cancelled door script cancels this one;
 * any other finish finishes it.
 */
package yo.lib.gl.town.street;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.script.Script;

import yo.lib.gl.town.man.DoorScript;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManScript;

/**
 * A man going through the door of a street door location: in (facing away) or out (facing the
 * viewer, then stepping down to doorScript.z2 on the walkway). The door work is done by doorScript.
 */
public class StreetDoorScript extends ManScript {
	public final DoorScript doorScript;
	private final StreetDoorLocation myLocation;

	/**
	 * Removes itself first, so it reacts to exactly one finish.
	 */
	private Listener<Event> onDoorFinish = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			Script script = ((Script.ScriptEvent) e).script;
			script.onFinishSignal.remove(this);
			if (script.isCancelled()) {
				cancel();
				return;
			}
			finish();
		}
	};

	public StreetDoorScript(StreetDoorLocation location, Man man) {
		super(man);
		myLocation = location;
		doorScript = new DoorScript(man, location);
	}

	public StreetDoorLocation getLocation() {
		return myLocation;
	}

	@Override
	protected void doStart() {
		// The listener is attached before the sub-script runs, so a door script that finishes at
		// once is still seen.
		doorScript.onFinishSignal.add(onDoorFinish);
		runSubScript(doorScript);
	}
}
