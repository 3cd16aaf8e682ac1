package yo.tv.settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import rs.lib.locale.LocaleManager;
import rs.lib.unit.UnitAspects;
import rs.lib.unit.StringUtils;
import rs.lib.unit.UnitRegistry;
import rs.lib.unit.UnitFormatter;
import rs.lib.unit.UnitSystem;
import rs.lib.util.ObjectUtils;

import app.R;

public class SettingChoiceFragment extends GuidedStepFragment {

    public static String argumentKey = "aspectId";
    private String settingKey;
    private String[] options;
    private String selectedOption;
    private boolean changed = false;
    private static final String[] PRESETS = new String[] {
            "us",
            "metric",
            "uk",
            "finland",
            "russia"
    };
	
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String aspectId = UnitAspects.getTitle(settingKey);
		return new GuidanceStylist.Guidance(LocaleManager.translate(aspectId), null, getString(R.string.app_name), ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
	}
	
	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		Bundle args = getArguments();
		settingKey = args.getString(argumentKey);
        UnitSystem units = UnitFormatter.getInstance().getUnitSystem();
        if (ObjectUtils.equal((Object) settingKey, (Object) "pressureLevel")) {
			selectedOption = units.getPressureLevel();
			options = new String [] { "sea", "location" };
		}
		else {
			selectedOption = units.getUnitId(settingKey);
			Map<String, Object> labels = UnitRegistry.getInstance().getUnits(settingKey);
			options = new String[labels.size()];
			labels.keySet().toArray(options);
		}
		for (int i = 0; i < options.length; i++) {
			String option = options[i];
            String label = ObjectUtils.equal((Object) settingKey, (Object) "pressureLevel") ? "sea".equals(option) ? LocaleManager.translate("Sea level") : LocaleManager.translate("Location level") : StringUtils.getUnitName(option);
			GuidedAction action = (new GuidedAction.Builder(getActivity()))
					.id(i).title(label)
                    .checkSetId('\u0001')
					.build();
			if (ObjectUtils.equal((Object)option, (Object)selectedOption)) {
				action.setChecked(true);
			}
			actions.add(action);
		}
		super.onCreateActions(actions, savedInstanceState);
	}	
	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int index = (int) action.getId();
		selectedOption = options[index];
		changed = true;
		super.onGuidedActionClicked(action);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		changed = false;
        UnitSystem units = UnitFormatter.getInstance().getUnitSystem();
        if (ObjectUtils.equal((Object)settingKey, (Object)"pressureLevel")) {
			selectedOption = units.getPressureLevel();
		}
		else {
			selectedOption = units.getUnitId(settingKey);
		}
		int checkedIndex = Arrays.asList(options).indexOf(selectedOption);
		checkedIndex = checkedIndex != -1 ? checkedIndex : 0;
		GuidedAction action = getActions().get(checkedIndex);
		action.setChecked(true);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		saveCustomSettings();
	}

	private void saveCustomSettings() {
		if (!changed) return;
        UnitSystem units = UnitFormatter.getInstance().getUnitSystem("custom");
        if (ObjectUtils.equal((Object)settingKey, (Object)"pressureLevel")) {
			units.setPressureLevel(selectedOption);
		}
		else {
			units.setUnitId(settingKey, selectedOption);
		}
		units.apply();
        UnitFormatter.getInstance().selectUnitSystem("custom");
	}

}
