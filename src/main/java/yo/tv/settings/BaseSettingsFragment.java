/*
 * Abstract base for guided-step settings screens that report whether they are available and can
 * pop themselves off the settings back stack.
 */
package yo.tv.settings;

import android.app.Activity;

import androidx.leanback.app.GuidedStepFragment;

public abstract class BaseSettingsFragment extends GuidedStepFragment {

    abstract public boolean isAvailable();

    protected void returnToParent() {
        Activity a = getActivity();
        // Only a TvSettingsActivity host gets its back stack popped; any other host leaves the
        // call with no effect.
        if (a instanceof TvSettingsActivity) {
            TvSettingsActivity tva = (TvSettingsActivity) a;
            tva.getFragmentManager().popBackStack();
        }
    }
}
