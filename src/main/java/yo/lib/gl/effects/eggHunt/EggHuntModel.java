/*
 * Tracks the Easter egg hunt as one Egg per entry of LANDSCAPE_IDS, built once in the constructor,
 * each holding a reference back to this model. Besides the eggs it keeps an enabled flag and a
 * welcomeSeen flag. Listeners learn of progress through onChange, which fires from onEggFound and
 * from restart, and of switching through onEnabledChange.
 */
package yo.lib.gl.effects.eggHunt;

import java.util.ArrayList;

import rs.lib.core.event.Event;
import rs.lib.event.EventDispatcher;

/**
 * The Easter egg hunt: ten eggs hidden over the native landscapes. onChange fires when an egg is
 * found or the hunt restarts; onEnabledChange when the hunt is switched on or off.
 */
public class EggHuntModel {
	/**
	 * Entry i is the landscape of egg i. Ids repeat, so one landscape can hide several eggs.
	 */
	public static final String[] LANDSCAPE_IDS = new String[] {
			"com.yowindow.village", "com.yowindow.town", "com.yowindow.mediterranean",
			"com.yowindow.americana", "com.yowindow.airport", "com.yowindow.village",
			"com.yowindow.town", "com.yowindow.americana", "com.yowindow.holiday", "com.yowindow.holiday"
	};

	public EventDispatcher<Event> onChange = new EventDispatcher<Event>();
	public EventDispatcher<Event> onEnabledChange = new EventDispatcher<Event>();
	public boolean welcomeSeen = false;

	private final ArrayList<Egg> myEggs = new ArrayList<Egg>();
	private boolean myIsEnabled = false;

	public EggHuntModel() {
		// Egg indexes follow array positions, so getEgg(i) returns the egg for LANDSCAPE_IDS[i]
		// and the count is always the array length.
		for (int i = 0; i < LANDSCAPE_IDS.length; i++) {
			Egg egg = new Egg(i, LANDSCAPE_IDS[i]);
			egg.model = this;
			myEggs.add(egg);
		}
	}

	public boolean isEnabled() {
		return myIsEnabled;
	}

	public void setEnabled(boolean value) {
		// Setting the same value again dispatches nothing, so listeners see only real switches.
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		onEnabledChange.dispatch(null);
	}

	public Egg getEgg(int index) {
		return myEggs.get(index);
	}

	public int getEggCount() {
		return myEggs.size();
	}

	public int findMissingEggsCount() {
		int n = 0;
		for (Egg egg : myEggs) {
			if (!egg.found) n++;
		}
		return n;
	}

	/**
	 * The first missing egg hidden outside the current landscape, or, when only this landscape
	 * still hides eggs, one of them; null when all are found.
	 */
	public Egg findNextMissingEgg(String currentLandscapeId) {
		// Holds the first missing egg of the current landscape as a fallback while the loop looks
		// for one hidden elsewhere.
		Egg here = null;
		for (Egg egg : myEggs) {
			if (egg.found) continue;
			// With a null current landscape no egg counts as local, so the first missing egg is
			// returned. Example: current is the village id, eggs 0, 2 and 5 are missing, and 0 and
			// 5 are village eggs: egg 2 is returned. With only 0 and 5 missing, egg 0 is returned.
			if (currentLandscapeId != null && currentLandscapeId.equals(egg.landscapeId)) {
				if (here == null) here = egg;
				continue;
			}
			return egg;
		}
		return here;
	}

	public void restart() {
		// Dispatches onChange even when no egg was found before.
		for (Egg egg : myEggs) egg.found = false;
		onChange.dispatch(null);
	}

	void onEggFound(Egg egg) {
		onChange.dispatch(null);
	}
}
