/*
 * Hosts the TV settings screens, adding the root settings fragment once the host has finished
 * loading. Back presses are first offered to the current guided-step fragment.
 */
package yo.tv.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepFragment;

import yo.host.Host;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TvSettingsActivity extends Activity {
	private boolean destroyed;
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fragment creation waits for the host load callback. On a state restore the fragment
		// manager brings the stack back itself, so the root is added only on a fresh start.
		Host.getInstance().requestLoad(new Runnable() {
			@Override
			public void run() {
				// The callback can arrive after the activity has been destroyed, and adding a
				// fragment then would act on a dead activity.
				if (destroyed) return;
				if (savedInstanceState == null) {
					GuidedStepFragment.addAsRoot(TvSettingsActivity.this, new TvSettingsFragment(), android.R.id.content);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// A settings fragment whose isAvailable() returns true consumes the press, for example
		// while it is showing a confirmation dialog. Otherwise the normal back behaviour runs.
		GuidedStepFragment fragment = GuidedStepFragment.getCurrentGuidedStepFragment(getFragmentManager());
		if (fragment == null) {
			super.onBackPressed();
		} else if (fragment instanceof BaseSettingsFragment && ((BaseSettingsFragment)fragment).isAvailable()) {
			// fragment handles back button
		} else {
			super.onBackPressed();
		}
	}
}
