/*
 * Base for the activity's root fragments. MainActivity forwards new intents, window focus,
 * post-resume and back presses to these abstract handlers, and getMainActivity casts the host
 * activity.
 */
package yo.activity;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

abstract public class BaseFragment extends Fragment {
    public MainActivity getMainActivity() {
        return (MainActivity)this.getActivity();
    }
    protected View rootView;
    protected boolean attached = false;
    protected boolean active = true;

    public boolean isAttached() {
        return this.attached;
    }

    public abstract void handleNewIntent(Intent intent);
    public abstract void handleWindowFocus(boolean hasFocus);
    public abstract void handlePostResume();
    /**
     * True means the fragment consumed back; false lets MainActivity finish or fall back to the
     * default.
     */
    public abstract boolean handleBackPress();
}
