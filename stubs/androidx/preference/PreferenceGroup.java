// Stand-in for androidx.preference (an AAR, not served as a jar): PreferenceGroup, a preference
// holding others in order.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public abstract class PreferenceGroup extends Preference {
    private final List<Preference> children = new ArrayList<>();

    public PreferenceGroup(Context context) {
        super(context);
    }

    public PreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean addPreference(Preference preference) {
        if (children.contains(preference)) return true;
        if (preference.parent != null) preference.parent.removePreference(preference);
        // Children keep the order they were added in here, where the library sorts them by their
        // order value.
        children.add(preference);
        preference.parent = this;
        preference.fragment = fragment;
        setFragmentTree(preference, fragment);
        notifyHierarchyChanged();
        return true;
    }

    public boolean removePreference(Preference preference) {
        boolean removed = children.remove(preference);
        if (removed) {
            preference.parent = null;
            preference.onDetached();
            notifyHierarchyChanged();
        }
        return removed;
    }

    public void removeAll() {
        for (Preference p : new ArrayList<>(children)) removePreference(p);
    }

    public int getPreferenceCount() {
        return children.size();
    }

    public Preference getPreference(int index) {
        return children.get(index);
    }

    /** Looks for the key in this group and, depth first, in its sub groups. */
    public <T extends Preference> T findPreference(CharSequence key) {
        if (key == null) throw new IllegalArgumentException("Key cannot be null");
        String k = key.toString();
        if (k.equals(getKey())) return cast(this);
        for (Preference p : children) {
            if (k.equals(p.getKey())) return cast(p);
            if (p instanceof PreferenceGroup) {
                Preference found = ((PreferenceGroup) p).findPreference(k);
                if (found != null) return cast(found);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Preference> T cast(Preference p) {
        return (T) p;
    }

    static void setFragmentTree(Preference p, PreferenceFragmentCompat fragment) {
        p.fragment = fragment;
        if (p instanceof PreferenceGroup) {
            for (Preference c : ((PreferenceGroup) p).children) setFragmentTree(c, fragment);
        }
    }

    List<Preference> children() {
        return children;
    }

    @Override
    public void onDetached() {
        for (Preference p : children) p.onDetached();
    }
}
