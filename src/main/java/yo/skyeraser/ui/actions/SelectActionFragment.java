/*
 * The edit-landscape menu screen: it hosts a preference list with four actions, erase the sky,
 * horizon level, pan and crop, and properties. Each action opens its step through
 * FragmentNavigator. Before opening erase, horizon or crop, the list asks the photo data whether
 * that edit is possible and shows a "Not enough memory" dialog when it is not. The list gets its
 * PhotoRequestHandler from this fragment in onViewCreated, before the list is committed.
 */
package yo.skyeraser.ui.actions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import rs.lib.locale.LocaleManager;
import app.R;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.data.PhotoRequestHandler;
import yo.skyeraser.ui.transition.FragmentNavigator;

public class SelectActionFragment extends BaseEditFragment {

    public SelectActionFragment() {
        super("SelectActionFragment");
    }

    /**
     * Back presses arrive here through onBackPressed. They always call the host's initFragment and
     * report true, so the activity treats the press as handled.
     */
    @Override
    public boolean isProgressShowing() {
        getEditActionHost().initFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params come from the layout file alone.
        return inflater.inflate(R.layout.select_landscape_actions_fragment, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The base onViewCreated has already run, so the photo data request or the posted delivery
        // is already under way.
        ActionPreferences preference = new ActionPreferences();
        preference.dataHolder = getDataHolder();
        // The child manager is used, so the list's lifetime is bound to this fragment; a restored
        // list is replaced by this one, which has the data holder set.
        getChildFragmentManager().beginTransaction().replace(R.id.preference_container, preference).commit();
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    protected String getTitle() {
        return LocaleManager.translate("Edit Landscape");
    }

    /**
     * Needs dataHolder set before the erase, horizon or crop entries are tapped, because those
     * taps read the photo data from it.
     */
    public static class ActionPreferences extends PreferenceFragmentCompat {
        public PhotoRequestHandler dataHolder;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The entries are loaded here, not in onCreatePreferences, and each title is then
            // replaced with a translated string looked up by key.
            addPreferencesFromResource(R.xml.landscape_actions);

            findPreference("key_erase").setTitle((CharSequence) LocaleManager.translate("Erase the sky"));
            findPreference("key_horizon").setTitle((CharSequence) LocaleManager.translate("Horizon Level"));
            findPreference("key_crop").setTitle((CharSequence) LocaleManager.translate("Pan and Crop"));
            findPreference("key_props").setTitle((CharSequence) LocaleManager.translate("Properties"));
        }

        /**
         * Keys that are not listed fall through with no navigation; the superclass result is
         * returned for every key.
         */
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            switch (preference.getKey()) {
                case "key_erase":
                    openErase();
                    break;
                case "key_horizon":
                    openHorizon();
                    break;
                case "key_crop":
                    openCrop();
                    break;
                case "key_props":
                    FragmentNavigator.showSettings(fragmentManager, true, false);
                    break;
            }
            return super.onPreferenceTreeClick(preference);
        }

        private void openCrop() {
            PhotoData data = dataHolder.getPhotoData();
            // Opens the preview with the flags false, true, true when the data can be cropped, and
            // otherwise shows the memory dialog.
            if (data.canCrop())
                FragmentNavigator.showPreviewDefault(getActivity().getSupportFragmentManager(), false, true, true);
            else showNotEnoughMemory();
        }

        private void openHorizon() {
            PhotoData data = dataHolder.getPhotoData();
            if (data.canEditHorizon())
                FragmentNavigator.showPreviewNoSave(getActivity().getSupportFragmentManager(), true);
            else showNotEnoughMemory();
        }

        private void openErase() {
            PhotoData data = dataHolder.getPhotoData();
            if (data.canErase())
                FragmentNavigator.showLevelFragment(getActivity().getSupportFragmentManager(), true, false, false);
            else showNotEnoughMemory();
        }

        /**
         * Shared by all three capability checks; it can be closed only with OK, and OK does
         * nothing else.
         */
        private void showNotEnoughMemory() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(LocaleManager.translate("Not enough memory.") + "\n" + LocaleManager.translate("Editing is not available."));
            builder.setCancelable(false);
            builder.setPositiveButton("OK", (dialog, which) -> {
            });
            builder.show();
        }
    }
}
