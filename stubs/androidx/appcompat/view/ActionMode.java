// Stand-in for androidx.appcompat (an AAR, not served as a jar): ActionMode, over the framework mode.
package androidx.appcompat.view;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * A concrete wrapper of a framework action mode, unlike appcompat's abstract ActionMode, and it is
 * started with the framework action mode rather than appcompat's own.
 */
public class ActionMode {
    public interface Callback {
        boolean onCreateActionMode(ActionMode mode, Menu menu);

        boolean onPrepareActionMode(ActionMode mode, Menu menu);

        boolean onActionItemClicked(ActionMode mode, MenuItem item);

        void onDestroyActionMode(ActionMode mode);
    }

    android.view.ActionMode mode;
    private Object tag;

    /** As appcompat's modes: a mode ends once; a finish from its own destroy callback does nothing. */
    public void finish() {
        android.view.ActionMode m = mode;
        mode = null;
        if (m != null) m.finish();
    }

    public void invalidate() {
        if (mode != null) mode.invalidate();
    }

    public void setTitle(CharSequence title) {
        if (mode != null) mode.setTitle(title);
    }

    public void setSubtitle(CharSequence subtitle) {
        if (mode != null) mode.setSubtitle(subtitle);
    }

    public Menu getMenu() {
        return mode == null ? null : mode.getMenu();
    }

    public MenuInflater getMenuInflater() {
        return mode == null ? null : mode.getMenuInflater();
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /** Starts a framework action mode on the activity and wraps it. */
    public static ActionMode start(android.app.Activity activity, Callback callback) {
        ActionMode wrapper = new ActionMode();
        wrapper.mode = activity.startActionMode(new android.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                wrapper.mode = mode;
                return callback.onCreateActionMode(wrapper, menu);
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                return callback.onPrepareActionMode(wrapper, menu);
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                return callback.onActionItemClicked(wrapper, item);
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
                callback.onDestroyActionMode(wrapper);
            }
        });
        return wrapper.mode == null ? null : wrapper;
    }
}
