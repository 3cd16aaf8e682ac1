/*
 * Holds one egg's state. model is package-private and may be null, in which case collect only sets
 * found. A second collect returns early, so the model hears of each egg at most once.
 */
package yo.lib.gl.effects.eggHunt;

/**
 * One egg of the hunt: where it hides (landscape id) and whether it was found.
 */
public class Egg {
	public final int index;
	public final String landscapeId;
	public boolean found = false;
	EggHuntModel model;

	public Egg(int index, String landscapeId) {
		this.index = index;
		this.landscapeId = landscapeId;
	}

	/**
	 * Marks the egg found and lets the model tell its listeners.
	 */
	public void collect() {
		if (found) return;
		found = true;
		if (model != null) model.onEggFound(this);
	}
}
