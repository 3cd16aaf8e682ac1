/*
 * Builds the Units screen: a first row for the whole unit system, then one row per unit aspect,
 * each described by its current unit. Clicking the system row pushes UnitSystemFragment, and
 * clicking an aspect row pushes a SettingChoiceFragment with that aspect's id as its argument.
 * onStart re-reads UnitFormatter and rewrites every description, so changes made in child steps
 * are shown. onStop applies the "custom" unit system and invalidates the writable Options.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist.Guidance;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.locale.LocaleManager;
import rs.lib.unit.StringUtils;
import rs.lib.unit.UnitFormatter;
import rs.lib.unit.UnitSystem;
import rs.lib.unit.UnitAspects;
import rs.lib.util.ObjectUtils;

import app.R;
import app.WeatherParamsText;
import yo.lib.model.repository.Options;

@SuppressLint("NewApi")
public class UnitsSettingsFragment extends GuidedStepFragment {
    /**
     * Set to true whenever an aspect detail step is pushed; nothing here resets it.
     */
    private boolean subStepOpen = false;
    /**
     * Kept in a field so that onStart can update its description without searching the actions.
     */
    private GuidedAction systemAction;
    /**
     * Action ids for the unit rows, matched by position to UnitAspects.ids and to the switch in
     * onGuidedActionClicked. This array must be at least as long as UnitAspects.ids, or building the
     * rows throws.
     */
    private static final int[] unitIds = new int[]{2, 3, 4, 5, 6, 7};

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public Guidance onCreateGuidance(Bundle bundle) {
        String title = LocaleManager.translate("Units");
        String sub = getString(R.string.app_name);
        return new Guidance(title, null, sub, ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstance) {
        String text = LocaleManager.translate("Unit system:");
        // Drop the trailing colon from the label
        int i = text.lastIndexOf(":");
        if (i != -1) {
            text  = text.substring(0, i);
        }

        text = text.trim();
        // The description under the system row comes from WeatherParamsText rather than from the
        // unit system's own name.
        String systemName = getUnitSystemName();

        systemAction = new GuidedAction.Builder(getActivity())
                .id(1)
                .title(LocaleManager.translate(text))
                .description(systemName)
                .build();
        actions.add(systemAction);

        UnitSystem system = UnitFormatter.getInstance().getUnitSystem();
        // Row i+1 pairs UnitAspects.ids[i] with action id unitIds[i]. For a click to open the
        // row's own aspect, the switch in onGuidedActionClicked must name the aspects 2 to 7 in
        // the same order as UnitAspects.ids.
        for (int i1 = 0; i1 < UnitAspects.ids.length; i1++) {
            int aid = unitIds[i1];
            String title2 = UnitAspects.names[i1];
            String unit = UnitAspects.ids[i1];
            // pressureLevel is a choice rather than a unit: its label is "Sea level" when the
            // system's pressure level is "sea" and "Location level" for any other value. Every
            // other aspect shows the translated name of the system's unit id.
            String label = ObjectUtils.equal(unit, "pressureLevel") ? (ObjectUtils.equal(system.getPressureLevel(), "sea") ? LocaleManager.translate("Sea level") : LocaleManager.translate("Location level")) : LocaleManager.translate(StringUtils.getUnitName(system.getUnitId(unit)));
            actions.add(new GuidedAction.Builder(getActivity())
                    .id(aid)
                    .title(LocaleManager.translate(title2))
                    .description(label)
                    .build());
        }
        super.onCreateActions(actions, savedInstance);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        final FragmentManager fm = getFragmentManager();
        int id = (int)action.getId();
        switch (id) {
            // Id 1 is the unit system row, and it opens the whole-system chooser instead of a
            // single aspect.
            case 1:
                GuidedStepFragment.add(fm, new UnitSystemFragment());
                break;
            case 2:
                openUnitDetail("temperature");
                break;
            case 3:
                openUnitDetail("wind_speed");
                break;
            case 4:
                openUnitDetail("pressure");
                break;
            case 5:
                openUnitDetail("pressureLevel");
                break;
            case 6:
                openUnitDetail("distance");
                break;
            case 7:
                openUnitDetail("rain_rate");
                break;
        }
        // Runs after every click, including ids that matched no case.
        super.onGuidedActionClicked(action);
    }

    private void openUnitDetail(String type) {
        subStepOpen = true;
        final FragmentManager fm = getFragmentManager();
        Bundle b = new Bundle();
        // The child step reads the aspect id from its arguments under this key.
        b.putString(SettingChoiceFragment.argumentKey, type);
        SettingChoiceFragment f = new SettingChoiceFragment();
        f.setArguments(b);
        GuidedStepFragment.add(fm, f);
    }

    @Override
    public void onStart() {
        super.onStart();
        String systemName = getUnitSystemName();
        // Both the system description and the aspect rows are recomputed from the formatter,
        // because a child step may have changed either.
        systemAction.setDescription(systemName);
        refreshValues(UnitFormatter.getInstance().getUnitSystem());
    }

    @Override
    public void onStop() {
        super.onStop();
        saveUnits();
    }

    private String getUnitSystemName() {
        return WeatherParamsText.describeParameters();
    }

    private void saveUnits() {
        // Applies the "custom" unit system and then invalidates the writable Options, in that
        // order, on every stop.
        UnitFormatter.getInstance().getUnitSystem("custom").apply();
        Options.getWrite().invalidate();
    }

    /**
     * Uses the same label rule as onCreateActions, so the two must be kept in step or a row will
     * change its text after the first start.
     */
    private void refreshValues(UnitSystem system) {
        List<GuidedAction> actions = getActions();
        for (int i = 0; i < UnitAspects.ids.length; i++) {
            String unit = UnitAspects.ids[i];
            // The first action is the unit system entry
            GuidedAction action = actions.get(i + 1);
            String label = ObjectUtils.equal(unit, "pressureLevel") ? (ObjectUtils.equal(system.getPressureLevel(), "sea") ? LocaleManager.translate("Sea level") : LocaleManager.translate("Location level")) : LocaleManager.translate(StringUtils.getUnitName(system.getUnitId(unit)));
            action.setDescription(label);
        }
    }
}
