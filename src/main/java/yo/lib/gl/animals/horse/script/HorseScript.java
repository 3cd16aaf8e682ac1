/*
 * Base for horse scripts: keeps the horse typed as Horse, so subclasses need no cast from the
 * actor.
 */
package yo.lib.gl.animals.horse.script;

import rs.lib.gl.actor.ActorScript;

import yo.lib.gl.animals.horse.Horse;

/**
 * A script that moves one horse (walk, turn, graze...).
 */
public class HorseScript extends ActorScript {
	private Horse myHorse;

	public HorseScript(Horse horse) {
		super(horse);
		myHorse = horse;
	}

	public Horse getHorse() {
		return myHorse;
	}
}
