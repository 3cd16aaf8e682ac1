/*
 * Lets the user pick a predefined unit system, or set each measurement aspect separately, which
 * switches to the "custom" system. The fragment fills one list per UnitAspects id from
 * UnitRegistry; pressureLevel becomes a sea/location choice re-keyed as "pressure_level". Picking
 * a system only changes the fragment's unitSystem field and the shown values. The choice takes
 * effect in onPause, which selects that id in UnitFormatter and saves the custom system.
 */
package yo.host.ui.options;

import android.app.AlertDialog;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

import rs.lib.locale.LocaleManager;
import rs.lib.unit.StringUtils;
import rs.lib.unit.UnitAspects;
import rs.lib.unit.UnitFormatter;
import rs.lib.unit.UnitRegistry;
import rs.lib.unit.UnitSystem;
import rs.lib.util.ObjectUtils;

import app.R;
import yo.host.Host;
import yo.lib.android.BaseActivity;

public class UnitsSettingsActivity extends BaseActivity {
	/**
	 * Order matters: the dialog lists names in this order, and the tapped index is mapped back
	 * through this array.
	 */
	private static final String[] unitSystems = new String[] {"us", "metric", "uk", "finland", "russia"};

	public UnitsSettingsActivity() {
		super(Host.getInstance().uiRunner, android.R.id.content);
	}

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		setTitle(LocaleManager.translate("Units"));
	}

	@Override
	protected androidx.fragment.app.Fragment createFragment(Bundle savedInstanceState) {
		return new UnitsSettingsFragment();
	}
	
	public static class UnitsSettingsFragment extends BaseSettingsFragment {
		private String unitSystem;

		@Override
		protected void setupSettings(Bundle savedInstanceState) {
			addPreferencesFromResource(R.xml.units_settings);
			
			Preference preference = findPreference((CharSequence)"unit_system");
			String title = LocaleManager.translate("Unit system:");
			// Cuts at the last colon of the translation and trims, for example "Unit system:"
			// becomes "Unit system".
			int i = title.lastIndexOf(":");
			if (i != -1) title = title.substring(0, i);
			title = title.trim();
			preference.setTitle(title);
			
			UnitSystem units = UnitFormatter.getInstance().getUnitSystem();
			unitSystem = units.getId();
			preference.setSummary(LocaleManager.translate(units.getName()));
			preference.setOnPreferenceClickListener(preference1 -> {
				showUnitSystemDialog();
				return false;
			});

			initAspectPreferences();
		}
		
		private void showUnitSystemDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			// showUnsupportedDialog returns names in unitSystems order, so which indexes the
			// matching id.
			builder.setItems(showUnsupportedDialog(), (dialog, which) -> setUnitSystem(unitSystems[which]));
			
			builder.create().show();
		}
		
		@Override
		public void onStart() {
			super.onStart();
			// Shows the system that UnitFormatter currently has selected, which onPause last
			// committed.
			updatePreferences(UnitFormatter.getInstance().getUnitSystem());
		}
		
		@Override
		public void onPause() {
			// Runs before super.onPause, so the selection is in place before the screen counts as
			// paused.
			restoreUnitSystem();
			super.onPause();
		}
		
		private void setUnitSystem(String unitSystem) {
			this.unitSystem = unitSystem;
			// Only the display and the field change here. Nothing is committed until
			// restoreUnitSystem.
			updatePreferences(UnitFormatter.getInstance().getUnitSystem(unitSystem));
		}
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String key = preference.getKey();
			UnitSystem units = UnitFormatter.getInstance().getUnitSystem("custom");
			
			// On the first change away from a predefined system, every shown value is copied into
			// "custom". For example, on "metric", changing temperature copies all metric values,
			// and then only the temperature is replaced.
			if (!ObjectUtils.equal(unitSystem, "custom")) {
				saveCustomUnits();
				Preference unitSystemPreference = findPreference((CharSequence)"unit_system");
				unitSystemPreference.setSummary(LocaleManager.translate(units.getName()));
			}
			
			unitSystem = "custom";
			ListPreference p = (ListPreference)preference;
			// The summary is the entry whose value matches newValue, found by its index in the
			// entry values.
			int childIndex = ArrayUtils.indexOf(p.getEntryValues(), newValue);
			preference.setSummary(p.getEntries()[childIndex]);
			
			if ("pressure_level".equals(key)) {
				units.setPressureLevel((String)newValue);
			} else {
				units.setUnitId(key, (String)newValue);
			}
			
			
			return true;
		}
		
		private void saveCustomUnits() {
			UnitSystem units = UnitFormatter.getInstance().getUnitSystem("custom");
			
			int count = UnitAspects.ids.length;
			for (int i = 0; i < count; i++) {
				String aspectId = UnitAspects.ids[i];
				// The pressure preference was re-keyed to "pressure_level" in
				// initPressurePreference, so it is skipped here and read under its new key below.
				if (ObjectUtils.equal("pressureLevel", aspectId)) continue;
				
				ListPreference p = (ListPreference)findPreference((CharSequence)aspectId);
				String unitId = p.getValue();
				
				units.setUnitId(aspectId, unitId);
			}
			
			ListPreference pressureLevelPreference = (ListPreference)findPreference((CharSequence)"pressure_level");
			String pressureLevel = pressureLevelPreference.getValue();
			units.setPressureLevel(pressureLevel);
		} 
		
		private void initAspectPreferences() {
			PreferenceCategory category = (PreferenceCategory)findPreference((CharSequence)"aspects");
			category.setTitle(LocaleManager.translate("Units"));
			
			for (int i = 0; i < UnitAspects.ids.length; i++) {
				String aspectId = UnitAspects.ids[i];
				ListPreference preference = (ListPreference)category.findPreference(aspectId);
				
				// Found here under its original id, before initPressurePreference renames its key.
				if (ObjectUtils.equal(aspectId, "pressureLevel")) {
					initPressurePreference(preference);
					continue;
				}
				
				Map<String, Object> map = UnitRegistry.getInstance().getUnits(aspectId);
				String[] unitIdList = new String[map.size()];
				// Entries and values are filled in the map's key order; names are built index by
				// index so each name matches its id.
				unitIdList = map.keySet().toArray(unitIdList);
				String[] unitNameList = new String[map.size()];
				for (int k = 0; k < unitIdList.length; k++) {
					unitNameList[k] = StringUtils.getUnitName(unitIdList[k]);
				}
				
				preference.setEntries(unitNameList);
				preference.setEntryValues(unitIdList);
				preference.setOnPreferenceChangeListener(this);
				
				preference.setTitle(LocaleManager.translate(UnitAspects.names[i]));
			}
		}
		
		private void restoreUnitSystem() {
			UnitFormatter.getInstance().selectUnitSystem(unitSystem);
			UnitSystem units = UnitFormatter.getInstance().getUnitSystem("custom");
			units.save();
		}
		
		private void updatePreferences(UnitSystem units) {
			for (int i = 0; i < UnitAspects.ids.length; i++) {
				String aspectId = UnitAspects.ids[i];
				ListPreference preference = (ListPreference)findPreference((CharSequence)aspectId);
				if (ObjectUtils.equal(aspectId, "pressureLevel")) {
					continue;
				}
				String unitId = units.getUnitId(aspectId);
				preference.setValue(unitId);
				int unitIndex = preference.findIndexOfValue(unitId);
				// Every unit id of a system must appear among the list's values. Otherwise this
				// throws with the ids involved.
				if (unitIndex == -1) {
					throw new RuntimeException("unitIndex = -1, unitId=" + unitId + ", aspectId=" + aspectId);
				}
				preference.setSummary(LocaleManager.translate(preference.getEntries()[unitIndex].toString()));
			}
			
			updatePressureLevel(units.getPressureLevel());
			
			findPreference((CharSequence)"unit_system").setSummary(LocaleManager.translate(units.getName()));
		}
		
		private void initPressurePreference(ListPreference preference) {
			String[] values = new String[] {"sea", "location"};
			preference.setEntries(new String[] {LocaleManager.translate("Sea level"), LocaleManager.translate("Location level")});
			preference.setEntryValues(values);
			preference.setOnPreferenceChangeListener(this);
			
			// After this, the preference can be found only as "pressure_level", the key that
			// onPreferenceChange, saveCustomUnits and updatePressureLevel use.
			preference.setKey("pressure_level");
			preference.setTitle(LocaleManager.translate(LocaleManager.translate("Display pressure for")));
		}
		
		private void updatePressureLevel(String level) {
			ListPreference preference = (ListPreference)findPreference((CharSequence)"pressure_level");
			preference.setValue(level);
			// Any level other than "sea" is shown as "Location level".
			preference.setSummary("sea".equals(level) ? LocaleManager.translate("Sea level") : LocaleManager.translate("Location level"));
		}
	}
	
	/**
	 * Returns translated system names in unitSystems order, for the dialog items.
	 */
	private static String[] showUnsupportedDialog() {
		String[] items = new String[unitSystems.length];
		
		int n = unitSystems.length;
		for (int i = 0; i < n; i++) {
			String id = unitSystems[i];
			UnitSystem units = UnitFormatter.getInstance().getUnitSystem(id);
			items[i] = LocaleManager.translate(units.getName());
		}
		
		return items;
	}
}
