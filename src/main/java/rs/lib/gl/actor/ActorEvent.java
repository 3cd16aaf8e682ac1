/*
 * Event that carries the actor it concerns, such as a disposed actor.
 */
package rs.lib.gl.actor;

import rs.lib.core.event.Event;

public class ActorEvent extends Event {

	public Actor actor;
	
	public ActorEvent(String type, Actor actor) {
		super(type);
		this.actor = actor;
	}

}
