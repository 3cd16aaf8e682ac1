/*
 * Hosts the radar screen: the constructor hands the UI runner and fragment container id to
 * BaseActivity, onInitialize hides the action bar, inflates the map layout and puts a
 * SupportMapFragment in the map container, and createFragment supplies the RadarFragment. An
 * inflate failure ends the activity with a translated error toast.
 */
package yo.radar;

import android.os.Bundle;
import android.view.InflateException;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;

import rs.lib.locale.LocaleManager;
import app.R;
import yo.host.Host;
import yo.lib.android.BaseActivity;

public class RadarActivity extends BaseActivity {

    public RadarActivity() {
        super(Host.getInstance().uiRunner, R.id.fragment_container);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        try {
            setContentView(R.layout.activity_map);
            // The map fragment goes into its container before RadarFragment looks it up.
            if (getSupportFragmentManager().findFragmentById(R.id.map) == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.map, new SupportMapFragment()).commitNow();
            }
        } catch (InflateException e) {
            Toast.makeText(this, LocaleManager.translate("Error"), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new RadarFragment();
    }
}
