// Stand-in for androidx.appcompat (an AAR, not served as a jar): AppCompatActivity, a FragmentActivity
// with a support action bar (the framework one, or a Toolbar from the layout).
package androidx.appcompat.app;

import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

/**
 * Its onSupportNavigateUp only calls onBackPressed and returns true, unlike appcompat, which
 * starts the manifest's parent activity and returns false when there is none.
 */
public class AppCompatActivity extends FragmentActivity {
    private ActionBar supportActionBar;
    private boolean toolbarSet;

    public ActionBar getSupportActionBar() {
        if (supportActionBar == null && !toolbarSet && getActionBar() != null) {
            supportActionBar = new ActionBar.Framework(getActionBar());
        }
        return supportActionBar;
    }

    public void setSupportActionBar(Toolbar toolbar) {
        if (toolbar == null) {
            toolbarSet = false;
            supportActionBar = null;
            return;
        }
        toolbarSet = true;
        supportActionBar = new ActionBar.OfToolbar(toolbar, this);
        toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
        invalidateOptionsMenu();
    }

    public ActionMode startSupportActionMode(ActionMode.Callback callback) {
        return ActionMode.start(this, callback);
    }

    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public boolean supportRequestWindowFeature(int featureId) {
        return requestWindowFeature(featureId);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (super.onMenuItemSelected(featureId, item)) return true;
        if (item.getItemId() == android.R.id.home && toolbarSet) {
            return onSupportNavigateUp();
        }
        return false;
    }
}
