/*
 * Hosts a LocationPickerFragment built by createFragment and gives that fragment the first chance
 * at each back press.
 */
package yo.host.ui.location;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.R;
import yo.host.Host;
import yo.lib.android.BaseActivity;

/**
 * Show a location search bar and let the user pick a location.
 */
public class LocationPickerActivity extends BaseActivity {
    public LocationPickerActivity() {
        super(Host.getInstance().uiRunner, R.id.fragment_placeholder);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        setContentView(R.layout.location_picker_activity);
    }

    @Override
    protected Fragment createFragment(Bundle data) {
        return newPickerFragment(data);
    }

    protected LocationPickerFragment newPickerFragment(Bundle data) {
        LocationPickerFragment fragment = new LocationPickerFragment();
        return fragment;
    }

    @Override
    protected void goBack() {
        LocationPickerFragment fragment = (LocationPickerFragment)getFragment();
        // The activity only goes back when there is no fragment or its consumeBackPressed returns
        // false.
        if (fragment == null || !fragment.consumeBackPressed()) {
            super.onBackPressed();
        }
        // Runs whether or not back was consumed, replacing any pending transition with no
        // animation.
        overridePendingTransition(0, 0);
    }
}
