package yo.lib.gl.animals.horse.script;

import rs.lib.script.Script;

import yo.lib.gl.animals.horse.Horse;

/**
 * A script that moves one horse (walk, turn, graze...).
 */
public class HorseScript extends Script {
	private Horse myHorse;

	public HorseScript(Horse horse) {
		myHorse = horse;
	}

	public Horse getHorse() {
		return myHorse;
	}
}
