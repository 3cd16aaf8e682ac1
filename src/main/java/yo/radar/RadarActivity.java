package yo.radar;

import android.os.Bundle;
import android.view.InflateException;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import rs.lib.locale.LocaleManager;
import app.R;
import yo.host.Host;
import yo.lib.android.BaseActivity;

public class RadarActivity extends BaseActivity {

    public RadarActivity() {
        // Passes the UI runner and the container id into which createFragment's fragment is
        // placed.
        super(Host.getInstance().uiRunner, R.id.fragment_container);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.b();
        }
        // Inflating the map layout can throw; the activity then shows an error toast and closes
        // instead of crashing.
        try {
            setContentView(R.layout.activity_map);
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
