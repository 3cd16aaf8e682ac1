/*
 * Hosts the TV UI, whose root fragment is found by id; new intents and back presses go to that
 * fragment first.
 */
package yo.tv;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import rs.lib.DisplayConfig;
import app.R;

public class TvActivity extends FragmentActivity {
    public TvActivity() {
        // The flag is set in the constructor, before onCreate, so it is already on while the
        // layout and its fragments are built.
        DisplayConfig.isSpecialDevice = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_activity);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        TvRootFragment fragment = (TvRootFragment) getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        fragment.handleNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        TvRootFragment id = (TvRootFragment) getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        // Default back handling runs only when the root fragment reports that it did not consume
        // the press.
        if (!id.handleBackPress()) {
            super.onBackPressed();
        }
    }
}
