// Stand-in for androidx.leanback (an AAR, not served as a jar): a guided step, the guidance on
// the left and its actions on the right, built from framework views; steps stack on the
// fragment manager's back stack.
package androidx.leanback.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.List;

public class GuidedStepFragment extends Fragment {
    static final String TAG_LEAN_BACK_ACTIONS_FRAGMENT = "leanBackGuidedStepFragment";

    private List<GuidedAction> actions = new ArrayList<>();
    private GuidanceStylist guidanceStylist;
    private LinearLayout actionsView;

    public static int addAsRoot(Activity activity, GuidedStepFragment fragment, int id) {
        FragmentManager fm = activity.getFragmentManager();
        if (fm.findFragmentByTag(TAG_LEAN_BACK_ACTIONS_FRAGMENT) != null) {
            return -1;
        }
        return fm.beginTransaction().replace(id, fragment, TAG_LEAN_BACK_ACTIONS_FRAGMENT).commit();
    }

    /**
     * The new step takes the place of the current one; back returns to it.
     */
    public static int add(FragmentManager fm, GuidedStepFragment fragment) {
        GuidedStepFragment current = getCurrentGuidedStepFragment(fm);
        // When a step is showing, the new one replaces it in that step's own container, and
        // android.R.id.content is used only otherwise; leanback's two-argument add always targets
        // android.R.id.content.
        int id = current != null && current.getId() != 0 ? current.getId() : android.R.id.content;
        return fm.beginTransaction()
                .replace(id, fragment, TAG_LEAN_BACK_ACTIONS_FRAGMENT)
                .addToBackStack(null)
                .commit();
    }

    public static GuidedStepFragment getCurrentGuidedStepFragment(FragmentManager fm) {
        Fragment f = fm.findFragmentByTag(TAG_LEAN_BACK_ACTIONS_FRAGMENT);
        return f instanceof GuidedStepFragment ? (GuidedStepFragment) f : null;
    }

    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance("", "", "", null);
    }

    public GuidanceStylist onCreateGuidanceStylist() {
        return new GuidanceStylist();
    }

    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
    }

    public void onGuidedActionClicked(GuidedAction action) {
    }

    public List<GuidedAction> getActions() {
        return actions;
    }

    public void setActions(List<GuidedAction> actions) {
        this.actions = actions;
        bindActions();
    }

    public GuidanceStylist getGuidanceStylist() {
        return guidanceStylist;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        guidanceStylist = onCreateGuidanceStylist();
        ArrayList<GuidedAction> list = new ArrayList<>();
        onCreateActions(list, savedInstanceState);
        setActions(list);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Leanback inflates its own guided-step layout and lists the actions in a vertical grid
        // drawn by a GuidedActionsStylist; here two equal-width halves hold the guidance and a
        // ScrollView of plain rows.
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.HORIZONTAL);
        GuidanceStylist.Guidance guidance = onCreateGuidance(savedInstanceState);
        View guidanceView = guidanceStylist.onCreateView(inflater, root, guidance);
        root.addView(guidanceView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        ScrollView scroll = new ScrollView(inflater.getContext());
        actionsView = new LinearLayout(inflater.getContext());
        actionsView.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(actionsView);
        root.addView(scroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        bindActions();
        return root;
    }

    @Override
    public void onDestroyView() {
        for (GuidedAction a : actions) unbind(a);
        actionsView = null;
        super.onDestroyView();
    }

    private void bindActions() {
        if (actionsView == null) return;
        actionsView.removeAllViews();
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (final GuidedAction action : actions) {
            LinearLayout row = new LinearLayout(actionsView.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(pad, pad, pad, pad);
            row.setFocusable(true);
            row.setClickable(true);
            ImageView icon = new ImageView(row.getContext());
            LinearLayout texts = new LinearLayout(row.getContext());
            texts.setOrientation(LinearLayout.VERTICAL);
            CheckedTextView title = new CheckedTextView(row.getContext());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            TextView description = new TextView(row.getContext());
            texts.addView(title);
            texts.addView(description);
            row.addView(icon);
            row.addView(texts);
            bind(action, title, description, icon);
            row.setOnClickListener(v -> onActionClicked(action));
            actionsView.addView(row);
        }
    }

    private static void bind(GuidedAction action, CheckedTextView title, TextView description, ImageView icon) {
        unbind(action);
        androidx.leanback.widget.ActionViews.bind(action, title, description, icon);
    }

    private static void unbind(GuidedAction action) {
        androidx.leanback.widget.ActionViews.bind(action, null, null, null);
    }

    /**
     * A checkable action becomes the only checked one of its check set.
     */
    private void onActionClicked(GuidedAction action) {
        // Every nonzero set acts as a radio group here; leanback instead toggles an action whose
        // set is CHECKBOX_CHECK_SET_ID (-1) and leaves the others alone.
        int set = action.getCheckSetId();
        if (set != GuidedAction.NO_CHECK_SET) {
            for (GuidedAction other : actions) {
                if (other != action && other.getCheckSetId() == set && other.isChecked()) {
                    other.setChecked(false);
                }
            }
            action.setChecked(true);
        }
        onGuidedActionClicked(action);
    }
}
