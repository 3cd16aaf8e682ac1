package yo.lib.gl.town.man;

import rs.lib.gl.actor.ActorScript;

/**
 * A script that moves one man; it plays his body while it plays.
 */
public class ManScript extends ActorScript {
	protected Man myMan;

	public ManScript(Man man) {
		super(man);
		myMan = man;
	}

	public Man getMan() {
		return myMan;
	}

	@Override
	protected void doPlay(boolean value) {
		if (myMan != null && !myMan.isDisposed() && myMan.getBody() != null) myMan.getBody().setPlay(value);
	}
}
