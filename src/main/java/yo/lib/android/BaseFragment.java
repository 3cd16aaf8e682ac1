/*
 * Fragment base whose content view is built only if the hosting BaseActivity's load state was
 * ready when the fragment was created. That readiness is captured once in onCreate and then
 * decides both whether a view is built and whether onReleaseResources runs. Listeners are told
 * about each attach and are cleared on destroy. The protected helpers pass their work on to the
 * host activity.
 */
package yo.lib.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import rs.lib.AppLog;
import rs.lib.event.EventDispatcher;

public abstract class BaseFragment extends Fragment {

    public static boolean debug = false;

    /**
     * Set once in onCreate and never checked again, so a fragment created before the data was
     * ready stays without content.
     */
    private boolean ready;
    private boolean firstRun = true;
    private boolean hasOptionsMenu;
    /**
     * Defaults to the subclass's simple name; setLogTag can replace it.
     */
    private String tag = getClass().getSimpleName();

    /**
     * Listeners receive this fragment on every onAttach and are all removed in onDestroy.
     */
    public EventDispatcher<Fragment> listeners = new EventDispatcher<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (debug) {
            AppLog.logTagged(tag, "onCreate");
        }
        ready = checkActivityReady();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (debug) {
            AppLog.logTagged(tag, "onAttach");
        }
        listeners.dispatch(this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (debug) {
            AppLog.logTagged(tag, "onCreateView");
        }
        // A null view leaves the fragment empty; createContentView and the menu setup are skipped.
        if (!ready) {
            return null;
        }
        // The menu flag is applied only here, so setMenuEnabled takes effect only if it is called
        // before the view is created.
        setHasOptionsMenu(hasOptionsMenu);
        return createContentView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (debug) {
            AppLog.logTagged(tag, "onStart");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (debug) {
            AppLog.logTagged(tag, "onResume");
        }
    }

    @Override
    public void onPause() {
        if (debug) {
            AppLog.logTagged(tag, "onPause");
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (debug) {
            AppLog.logTagged(tag, "onStop");
        }
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        if (debug) {
            AppLog.logTagged(tag, "onDestroy");
        }
        // Resources are released only for fragments that were ready, matching the fragments that
        // built a content view.
        if (ready) {
            onReleaseResources();
        }
        listeners.removeAll();
        super.onDestroy();
    }

    public abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public void onReleaseResources() {}

    /**
     * Returning true stops BaseActivity from running its goBack.
     */
    public boolean consumeBackPressed() {
        return false;
    }

    /**
     * The host must be a BaseActivity, or the cast throws ClassCastException; a detached fragment
     * reports not ready.
     */
    private boolean checkActivityReady() {
        BaseActivity activity = ((BaseActivity)getActivity());
        return activity != null && activity.getLoadState().isReady();
    }

    /**
     * These helpers go through getActivity, so they are valid only while the fragment is attached.
     */
    protected Intent getActivityIntent() {
        return getActivity().getIntent();
    }

    protected <T extends View> T findView(int id) {
        return getActivity().findViewById(id);
    }

    protected void invalidateMenu() {
        getActivity().invalidateOptionsMenu();
    }

    protected void setActivityTitle(String title) {
        getActivity().setTitle(title);
    }

    protected void setLogTag(String tag) {
        this.tag = tag;
    }

    protected void finishWithResult(int resultCode, Intent data) {
        Activity activity = getActivity();
        activity.setResult(resultCode, data);
        activity.finish();
    }

    /**
     * Only stored here and applied in the next onCreateView.
     */
    public void setMenuEnabled(boolean hasOptionsMenu) {
        this.hasOptionsMenu = hasOptionsMenu;
    }
}
