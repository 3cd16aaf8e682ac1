/*
 * Lets the user pick one of five unit systems from a single-choice list of guided actions. Each
 * action id is the index of its system in unitSystems, so a click maps straight back to a system
 * id. onCreateActions and onStart check the row that matches UnitFormatter's current system.
 * Clicks only record the choice in selectedSystem, and onStop passes it to UnitFormatter, so the
 * pick takes effect when this step stops.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist.Guidance;
import androidx.leanback.widget.GuidedAction;

import java.util.Arrays;
import java.util.List;

import rs.lib.locale.LocaleManager;
import rs.lib.unit.UnitFormatter;
import rs.lib.util.ObjectUtils;

import app.R;

@SuppressLint("NewApi")
public class UnitSystemFragment extends GuidedStepFragment {
    /**
     * The array order fixes the action ids: the system at index i gets action id i.
     */
    private static final String[] unitSystems = new String[]{"us", "metric", "uk", "finland", "russia"};
    private String selectedSystem;

    @Override
    public Guidance onCreateGuidance(Bundle bundle) {
        String text = LocaleManager.translate("Unit system:");
        // Drop the trailing colon from the label
        int i = text.lastIndexOf(":");
        if (i != -1) {
            text = text.substring(0, i);
        }

        text = text.trim();

        return new Guidance(LocaleManager.translate(text), null, null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp));
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstance) {
        selectedSystem = UnitFormatter.getInstance().getUnitSystem().getId();
        int n = unitSystems.length;
        for (int i = 0; i < n; i++) {
            String systemName = unitSystems[i];
            String title = UnitFormatter.getInstance().getUnitSystem(systemName).getName();
            // All rows share the default check set, so checking one row clears the others, as
            // radio buttons do.
            GuidedAction action = new GuidedAction.Builder(getActivity()).id(i).title(LocaleManager.translate(title)).checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID).build();
            if (ObjectUtils.equal(systemName, selectedSystem)) {
                action.setChecked(true);
            }
            actions.add(action);
        }
        super.onCreateActions(actions, savedInstance);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        int actionId = (int)action.getId();
        // The id was set from the array index in onCreateActions, so id 2, for example, yields
        // "uk".
        selectedSystem = unitSystems[actionId];
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        super.onStart();
        String selectedSystem = UnitFormatter.getInstance().getUnitSystem().getId();
        List<String> systems = Arrays.asList(unitSystems);
        int systemIndex = systems.indexOf(selectedSystem);
        // An id missing from the list checks the first row ("us") on screen, but selectedSystem
        // still keeps the real current id, so stopping without a click saves it unchanged.
        if (systemIndex == -1) {
            systemIndex = 0;
        }
        GuidedAction action = getActions().get(systemIndex);
        action.setChecked(true);
        this.selectedSystem = selectedSystem;
    }

    @Override
    public void onStop() {
        super.onStop();
        saveSelection();
    }

    private void saveSelection() {
        UnitFormatter.getInstance().selectUnitSystem(selectedSystem);
    }
}
