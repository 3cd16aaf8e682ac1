/*
 * Shows one location's properties through LocationPropertiesFragment inside the BaseActivity
 * frame.
 */
package yo.host.ui.location.properties;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.R;
import yo.host.Host;
import yo.lib.android.BaseActivity;

/**
 * Hosts the properties of one location ("extra_location_id", "extra_is_home"); the fragment reads
 * the launch intent and sets the result when the user goes back.
 */
public class LocationPropertiesActivity extends BaseActivity {

    public LocationPropertiesActivity() {
        // BaseActivity receives the host's UI runner and the id of the view that is to hold the
        // fragment.
        super(Host.getInstance().uiRunner, R.id.fragment_placeholder);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        setContentView(R.layout.location_properties_activity);
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        LocationPropertiesFragment fragment = new LocationPropertiesFragment();
        // The fragment gets the whole extras bundle of the launch intent as its arguments; with no
        // extras, the arguments are null.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
