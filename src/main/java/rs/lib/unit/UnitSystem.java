/*
 * Maps aspect ids to unit ids and keeps a pressure level that is either "sea" or "location".
 * setUnitId and readJson accept only ids known to Units, and setPressureLevel rejects any other
 * level; the constructor stores its pairs without checking. The owning UnitFormatter sets the
 * package-private myFormatter when the system is added, and apply() uses it to notify listeners.
 * readJson and writeJson round-trip the units and the pressure level as flat string fields named
 * after the aspect ids.
 */
package rs.lib.unit;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A named set of units, one for each aspect (see {@link UnitAspects}), and the level that
 * pressure is shown at. The "custom" system is edited by the user; apply() tells the formatter's
 * listeners when the edited system is the selected one.
 */
public class UnitSystem {
	private final String myId;
	private final String myName;
	private final Map<String, String> myUnits = new HashMap<>();
	private String myPressureLevel = "sea";
	private final boolean myIsMetric;
	/**
	 * Set by UnitFormatter.add. It stays null for a system that was never added, and apply() then
	 * does nothing.
	 */
	UnitFormatter myFormatter;

	public UnitSystem(String id, String name, boolean isMetric, String... aspectUnitPairs) {
		myId = id;
		myName = name;
		myIsMetric = isMetric;
		// Reads the varargs as aspect, unit pairs; an odd trailing element is ignored.
		for (int i = 0; i + 1 < aspectUnitPairs.length; i += 2) {
			myUnits.put(aspectUnitPairs[i], aspectUnitPairs[i + 1]);
		}
	}

	public String getId() {
		return myId;
	}

	public String getName() {
		return myName;
	}

	/**
	 * True for systems whose temperatures are shown in Celsius without a degree sign by default.
	 */
	public boolean isMetric() {
		return myIsMetric;
	}

	/**
	 * Whether a temperature formatted without its unit already ends with the degree sign. It never
	 * does: callers add it themselves.
	 */
	public boolean hasDegreeSign() {
		return false;
	}

	public String getUnitId(String aspectId) {
		return myUnits.get(aspectId);
	}

	public void setUnitId(String aspectId, String unitId) {
		// An unknown unit id throws and leaves the map unchanged.
		if (Units.get(unitId) == null) throw new IllegalArgumentException("unknown unit, unitId=" + unitId);
		myUnits.put(aspectId, unitId);
	}

	public String getPressureLevel() {
		return myPressureLevel;
	}

	public void setPressureLevel(String level) {
		if (!"sea".equals(level) && !"location".equals(level)) throw new IllegalArgumentException("unexpected pressure level, level=" + level);
		myPressureLevel = level;
	}

	public void copyFrom(UnitSystem system) {
		// Replaces the whole map, so aspects the source lacks are removed rather than kept.
		myUnits.clear();
		myUnits.putAll(system.myUnits);
		myPressureLevel = system.myPressureLevel;
	}

	/**
	 * Tells the formatter's listeners about the change when this is the selected system.
	 */
	public void apply() {
		// Edits to a system that is not selected send no event. They show in formatting once the
		// system is selected, and selecting it dispatches onChange by itself.
		if (myFormatter != null && myFormatter.getUnitSystem() == this) myFormatter.onChange.dispatch(null);
	}

	public void save() {
		// Only notifies; nothing is written to storage here.
		apply();
	}

	public void readJson(JSONObject json) {
		for (String aspectId : UnitAspects.ids) {
			// pressureLevel is listed among the aspects but stored separately, so it is skipped
			// here and read below.
			if ("pressureLevel".equals(aspectId)) continue;
			String unitId = json.optString(aspectId, null);
			// Missing or unknown unit ids leave the current unit in place, so a partial JSON
			// overrides only the aspects it names.
			if (unitId != null && Units.get(unitId) != null) myUnits.put(aspectId, unitId);
		}
		String level = json.optString("pressureLevel", null);
		// Any other level value is ignored and the current level is kept.
		if ("sea".equals(level) || "location".equals(level)) myPressureLevel = level;
	}

	public void writeJson(JSONObject json) throws JSONException {
		for (String aspectId : UnitAspects.ids) {
			if ("pressureLevel".equals(aspectId)) continue;
			String unitId = myUnits.get(aspectId);
			// Aspects without a unit are left out of the JSON rather than written as null.
			if (unitId != null) json.put(aspectId, unitId);
		}
		json.put("pressureLevel", myPressureLevel);
	}

	@Override
	public String toString() {
		return "UnitSystem " + myId + " " + myUnits + ", pressureLevel=" + myPressureLevel;
	}
}
