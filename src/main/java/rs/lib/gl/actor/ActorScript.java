/*
 * Script base bound to a single actor, which subclasses reach through myActor.
 */
package rs.lib.gl.actor;

import rs.lib.script.Script;

public class ActorScript extends Script {

	protected Actor myActor;
	
	public ActorScript(Actor actor) {
		myActor = actor;
	}
	
	public Actor getActor() {
		return myActor;
	}
	
}
