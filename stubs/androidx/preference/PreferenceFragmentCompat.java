// Stand-in for androidx.preference (an AAR, not served as a jar): PreferenceFragmentCompat, a
// fragment that inflates the app's preference XML (R.xml.*) into a tree of preferences and shows
// them as a scrolling list of rows; a tap on a row clicks its preference. As in the library's
// list, a row is bound (onBindViewHolder) when the list lays it out, after the screen's start.
package androidx.preference;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Constructor;
import java.util.LinkedList;

public abstract class PreferenceFragmentCompat extends Fragment {
    private PreferenceScreen preferenceScreen;
    private LinearLayout listView;
    private final java.util.List<Preference> unbound = new java.util.ArrayList<>();

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String rootKey = args != null ? args.getString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT") : null;
        onCreatePreferences(savedInstanceState, rootKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        // Rows sit in a LinearLayout inside a ScrollView here, where the library uses a
        // RecyclerView, so every row exists at once and none is recycled.
        ScrollView scroll = new ScrollView(context);
        listView = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                for (Preference p : new java.util.ArrayList<>(unbound)) {
                    if (p.boundView != null) p.onBindViewHolder(new PreferenceViewHolder(p.boundView));
                }
                unbound.clear();
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        listView.setId(android.R.id.list);
        listView.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rebuildList();
        return scroll;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (preferenceScreen != null) preferenceScreen.onDetached();
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    public void setPreferenceScreen(PreferenceScreen screen) {
        if (preferenceScreen != null && preferenceScreen != screen) preferenceScreen.onDetached();
        preferenceScreen = screen;
        if (screen != null) PreferenceGroup.setFragmentTree(screen, this);
        rebuildList();
    }

    /** Inflates the XML and adds its preferences to the screen (the XML's root becomes the screen). */
    public void addPreferencesFromResource(int preferencesResId) {
        PreferenceScreen inflated = (PreferenceScreen) inflate(preferencesResId);
        if (preferenceScreen == null) {
            setPreferenceScreen(inflated);
        } else {
            for (Preference p : new java.util.ArrayList<>(inflated.children())) {
                inflated.removePreference(p);
                preferenceScreen.addPreference(p);
            }
            PreferenceGroup.setFragmentTree(preferenceScreen, this);
            rebuildList();
        }
    }

    public <T extends Preference> T findPreference(CharSequence key) {
        return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
    }

    /** Called for a click that the preference's own listener did not take. */
    public boolean onPreferenceTreeClick(Preference preference) {
        // This always gives false here, where the library opens the preference's fragment, when
        // the preference names one, and returns true.
        return false;
    }

    private Preference inflate(int resId) {
        Context context = requireContext();
        XmlResourceParser parser = context.getResources().getXml(resId);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            LinkedList<PreferenceGroup> stack = new LinkedList<>();
            Preference root = null;
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    // Every start tag is built as a preference class here, so an intent or extra
                    // child tag, which the library reads into its parent preference, makes
                    // inflation fail.
                    Preference p = create(context, parser.getName(), attrs);
                    if (root == null) {
                        if (!(p instanceof PreferenceScreen)) {
                            throw new IllegalStateException("Preference XML must start with a PreferenceScreen: " + parser.getName());
                        }
                        root = p;
                    } else {
                        stack.peek().addPreference(p);
                    }
                    if (p instanceof PreferenceGroup) {
                        stack.push((PreferenceGroup) p);
                    } else {
                        stack.push(null);
                    }
                } else if (type == XmlPullParser.END_TAG) {
                    stack.pop();
                }
            }
            return root;
        } catch (Exception e) {
            throw new RuntimeException("Cannot inflate preferences " + Integer.toHexString(resId), e);
        } finally {
            parser.close();
        }
    }

    private static Preference create(Context context, String name, AttributeSet attrs) throws Exception {
        String className = name.indexOf('.') >= 0 ? name : "androidx.preference." + name;
        Class<?> cls = Class.forName(className, true, PreferenceFragmentCompat.class.getClassLoader());
        Constructor<?> ctor = cls.getConstructor(Context.class, AttributeSet.class);
        return (Preference) ctor.newInstance(context, attrs);
    }

    /** Rebuilds the rows from the preference tree. */
    void rebuildList() {
        if (listView == null) return;
        listView.removeAllViews();
        unbound.clear();
        if (preferenceScreen != null) {
            addRows(preferenceScreen);
        }
    }

    private void addRows(PreferenceGroup group) {
        for (Preference p : group.children()) {
            if (!p.isVisible()) {
                p.boundView = null;
                continue;
            }
            // Every group, a nested PreferenceScreen included, is laid out inline here, where the
            // library shows a nested screen as a single row.
            if (p instanceof PreferenceGroup) {
                if (p.getTitle() != null) {
                    TextView header = new TextView(getContext());
                    header.setId(android.R.id.title);
                    header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    int pad = p.dp(16);
                    header.setPadding(pad, pad, pad, pad / 2);
                    p.styleAsCategory(header);
                    header.setText(p.getTitle());
                    listView.addView(header);
                    p.boundView = null;
                }
                addRows((PreferenceGroup) p);
                continue;
            }
            View row = p.createView(listView);
            p.boundView = row;
            row.setOnClickListener(v -> p.performClick());
            listView.addView(row);
            unbound.add(p);
        }
    }
}
