/*
 * Shows a name field and a sky checkbox that are filled only when photo data arrives, and Save
 * stays disabled until then. save writes the fields into the manifest, calls updateManifest and
 * starts saveLandscape. The saving flag blocks further saves until hideProgress clears it.
 */
package yo.skyeraser.ui.actions;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import rs.lib.locale.LocaleManager;

import app.R;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.PhotoLandscapeHelper;

/**
 * Landscape properties: its name and whether the weather sky replaces the erased sky. Saving
 * writes the landscape file and then closes the editor.
 */
public class OptionsFragment extends BaseEditFragment {
    private EditText nameView;
    private CheckBox wantSkyView;
    private Button saveButton;
    private boolean saving;

    public OptionsFragment() {
        this("OptionsFragment");
    }

    protected OptionsFragment(String tag) {
        super(tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.landscape_properties_fragment, container, false);
        ((TextView) view.findViewById(R.id.name_label)).setText(LocaleManager.translate("Name"));
        nameView = (EditText) view.findViewById(R.id.name);
        wantSkyView = (CheckBox) view.findViewById(R.id.want_sky);
        wantSkyView.setText(LocaleManager.translate("Erase the sky"));
        saveButton = (Button) view.findViewById(R.id.button);
        saveButton.setText(LocaleManager.translate("Save"));
        // Enabling Save waits for onPhotoDataLoaded, so save never runs on fields that are still
        // empty.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(v -> save());
        return view;
    }

    @Override
    public void onPhotoDataLoaded(PhotoData data) {
        super.onPhotoDataLoaded(data);
        if (data == null || nameView == null) return;
        LandscapeManifest manifest = data.landscapeInfo.getManifest();
        String name = manifest.getName();
        // An empty stored name is replaced by getUniqueName("landscape", 1); save does the same
        // when the field is left blank.
        if (TextUtils.isEmpty(name)) {
            name = new PhotoLandscapeHelper(getActivity()).getUniqueName("landscape", 1);
        }
        nameView.setText(name);
        // The box is ticked only when the manifest wants the sky and the photo has one; without a
        // sky it is also disabled, so it cannot be ticked.
        wantSkyView.setChecked(manifest.getDefaultView().wantSky() && data.hasSky());
        wantSkyView.setEnabled(data.hasSky());
        saveButton.setEnabled(true);
    }

    /**
     * Names the landscape and saves it; a new landscape goes through the overwrite check.
     */
    public void save() {
        PhotoData data = getPhotoData();
        if (data == null || saving) return;
        // Surrounding spaces are dropped, so a name of only spaces counts as empty.
        String name = nameView.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            name = new PhotoLandscapeHelper(getActivity()).getUniqueName("landscape", 1);
        }
        LandscapeManifest manifest = data.landscapeInfo.getManifest();
        manifest.setName(name);
        manifest.getDefaultView().setWantSky(wantSkyView.isChecked());
        // The manifest is updated before saveLandscape starts, so the save sees the new name and
        // sky choice.
        data.updateManifest();
        saving = true;
        // The argument is true for a landscape that already exists and false for a new one.
        saveLandscape(!data.isNewLandscape());
    }

    @Override
    protected void hideProgress() {
        // Clearing the flag here is what allows Save to be pressed again once the progress display
        // ends.
        saving = false;
        super.hideProgress();
        EditorCallbacks host = getEditActionHost();
        if (host != null && isHintShown()) {
            host.initFragment();
        }
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    protected String getTitle() {
        return LocaleManager.translate("Properties");
    }
}
