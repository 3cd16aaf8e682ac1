/*
 * Base script for a man; it forwards play and pause to his body.
 */
package yo.lib.gl.town.man;

import rs.lib.gl.actor.ActorScript;

import yo.lib.gl.town.creature.Creature;

/**
 * A script that moves one man; it plays his body while it plays.
 */
public class ManScript extends ActorScript {
	protected Man myMan;
	protected Creature myCreature;

	public ManScript(Man man) {
		super(man);
		myMan = man;
		myCreature = man;
	}

	public Man getMan() {
		return myMan;
	}

	@Override
	protected void doPlay(boolean value) {
		// Skips the body once the man is disposed or has no body, so a late pause never touches
		// it.
		if (myMan != null && !myMan.isDisposed() && myMan.getBody() != null) myMan.getBody().setPlay(value);
	}
}
