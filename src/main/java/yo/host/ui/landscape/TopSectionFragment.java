/*
 * Renders the top section of the landscape organizer: an edit button and a property view asking
 * where the landscape should be shown. It takes the LandscapeOrganizerViewModel shared with its
 * parent fragment and observes two streams from it. Settings events drive section visibility and
 * the binding summary. Category changes open, update or close a single-choice dialog. Every user
 * action goes back to the view model (settings click, sort menu, category pick, OK, cancel), so
 * the view model owns the state and this fragment only mirrors it.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import java.util.ArrayList;
import java.util.List;

import rs.lib.AppLog;
import rs.lib.locale.LocaleManager;
import rs.lib.ui.PropertyItem;
import rs.lib.util.ObjectUtils;

import app.R;
import yo.host.ui.landscape.event.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.event.model.DialogState;
import yo.host.ui.landscape.event.model.state.TopSectionVisibility;
import yo.lib.android.BaseFragment;
import yo.lib.android.view.PropertyView;

public class TopSectionFragment extends BaseFragment {
    private Button editButton;
    private View buttonsSection;
    /**
     * dialog and adapter are set and cleared together. updateBindingDialog uses a non-null dialog
     * to tell that the binding dialog is currently open.
     */
    private AlertDialog dialog;
    private ChoiceAdapter adapter;
    private LandscapeOrganizerViewModel viewModel;
    private PropertyView bindingView;

    public TopSectionFragment() {
        setLogTag("TopSectionFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.landscape_organizer_top_section_fragment, container, false);
        // The view model is scoped to the parent fragment, so this fragment must be hosted as a
        // child fragment and shares its state with the parent and siblings.
        viewModel = ViewModelProviders.of(getParentFragment()).get(LandscapeOrganizerViewModel.class);
        editButton = (Button) view.findViewById(R.id.edit);
        editButton.setOnClickListener((v) -> {
            AppLog.logFormattedIfDebug("TopSectionFragment", "onEditCurrentLandscapeClick");
            viewModel.onSettingsClick();
        });
        editButton.setText(LocaleManager.translate("Edit Landscape"));
        buttonsSection = view.findViewById(R.id.buttons_section);
        bindingView = (PropertyView) view.findViewById(R.id.landscape_binding);
        int spacing = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        bindingView.setTopBottomPadding(spacing);
        bindingView.setTitle(LocaleManager.translate("Where to show the landscape?"));
        bindingView.setOnClickListener((v) -> {
            AppLog.logFormattedIfDebug("TopSectionFragment", "onBindingPropClick");
            viewModel.showSortMenu();
        });

        viewModel.getSettingsEvent().observe(this, (sectionState) -> {
            updateButtons(sectionState);
        });

        viewModel.getCategoryChanges().observe(this, (state) -> {
            updateBindingDialog(state);
        });

        // Called after both observers are attached, so the settings state it publishes reaches
        // updateButtons.
        viewModel.updateSettings();
        return view;
    }

    private void updateButtons(TopSectionVisibility sectionState) {
        buttonsSection.setVisibility(sectionState.visible ? View.VISIBLE : View.GONE);
        // The binding view's visibility and summary change only while the section is visible;
        // hiding the section leaves them as they were.
        if (sectionState.visible) {
            bindingView.setVisibility(sectionState.bindingVisible ? View.VISIBLE : View.GONE);
            bindingView.setSummary(sectionState.summary);
        }
    }

    /**
     * Handles three cases. When a dialog is open and the state is hidden, the dialog is dismissed
     * and both references are dropped. When a dialog is open and the state is still visible, only
     * the radio selection moves, e.g. selectedIndex 2 checks the third row. When no dialog is open
     * and the state is visible, a new dialog is built. A hidden state with no dialog does nothing.
     */
    private void updateBindingDialog(DialogState state) {
        if (dialog != null && !state.visible)  {
            dialog.dismiss();
            dialog = null;
            adapter = null;
        }
        else if (dialog != null && state.visible) {
            adapter.setSelectedPosition(state.selectedIndex);
        }
        else if (state.visible) {
            Activity activity = getActivity();
            // Building the dialog needs an attached activity; this check makes a detached fragment
            // fail here rather than in the builder.
            ObjectUtils.assertNotNull(activity, "activity null");
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(LocaleManager.translate("Where to show the landscape?"));
            List<PropertyItem> items = buildItems(state);
            // The adapter holds the same list that buildItems returned, so setSelectedPosition
            // changes what the open dialog shows.
            adapter = new ChoiceAdapter(getActivity(), R.layout.checked_property_view_layout, items);
            // The OK row appears only when binding is enabled. Its tap asks the view model to
            // refresh the category and does not dismiss the dialog itself; closing happens when a
            // later state arrives with visible false.
            if (state.bindingEnabled) {
                View bottomView = activity.getLayoutInflater().inflate(R.layout.bind_landscape_dialog_layout, null);
                builder.setView(bottomView);
                Button okButton = (Button)bottomView.findViewById(R.id.ok);
                okButton.setText(LocaleManager.translate("OK"));
                okButton.setOnClickListener(v -> {
                    viewModel.refreshCategory();
                });
            }
            // The dialog only forwards the picked index. The checked row moves when the view model
            // publishes a new state, which the second branch above applies.
            builder.setSingleChoiceItems(adapter, state.selectedIndex, (d, which) -> {
                viewModel.onCategorySelected(which);
            });
            dialog = builder.create();
            // Cancelling (back key or outside touch) clears both references so the next visible
            // state builds a fresh dialog. Dismissal through the first branch does not reach this
            // listener, so onOptionsDismissed is not called in that case.
            dialog.setOnCancelListener(d -> {
                dialog = null;
                adapter = null;
                viewModel.onOptionsDismissed();
            });

            dialog.show();
        }
    }

    /**
     * Each title becomes an item whose id is its index as text ("0", "1", …). Only index 1 gets
     * the summary line. Example: three titles with selectedIndex 1 give one selected second item
     * that carries the summary.
     */
    private List<PropertyItem> buildItems(DialogState state) {
        List<PropertyItem> items = new ArrayList<>();
        CharSequence[] titles = state.items;
        int selectedIndex = state.selectedIndex;
        for (int i = 0; i < titles.length; i++) {
            PropertyItem item = new PropertyItem(Integer.toString(i), titles[i].toString());
            items.add(item);
            if  (i == 1) {
                item.summary = LocaleManager.translate("Keep the landscape while moving between cities");
            }
            item.selected = i == selectedIndex;
        }
        return items;
    }


    /**
     * Single-choice list adapter that draws each PropertyItem as a title, an optional summary and
     * a radio reflecting the item's selected flag.
     */
    private static class ChoiceAdapter extends ArrayAdapter<PropertyItem> {
        private final List<PropertyItem> items;

        public ChoiceAdapter(Context context, int resource, List<PropertyItem> items) {
            super(context, resource, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; only a fresh row is inflated.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.checked_property_view_layout, parent, false);
            }
            // Padding is applied on every bind, so recycled rows always get it. Top and bottom use
            // the same half margin.
            int leftMargin = getContext().getResources().getDimensionPixelSize(R.dimen.dialog_item_radio_left_margin);
            int rightMargin = getContext().getResources().getDimensionPixelSize(R.dimen.triple_content_margin);
            int topMargin = getContext().getResources().getDimensionPixelSize(R.dimen.half_content_margin);
            int bottomMargin = topMargin;
            convertView.setPadding(leftMargin, topMargin, rightMargin, bottomMargin);

            PropertyItem i = getItem(position);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setText(i.title);
            // A null summary becomes empty text and hides the summary view, so rows without a
            // summary collapse to the title.
            String summary = i.summary != null ? i.summary : "";
            TextView summaryView = (TextView) convertView.findViewById(R.id.summary);
            summaryView.setText(Html.fromHtml(summary));
            summaryView.setVisibility(TextUtils.isEmpty(i.summary) ? View.GONE: View.VISIBLE);
            RadioButton radio = (RadioButton) convertView.findViewById(R.id.radio);
            radio.setChecked(i.selected);
            // The radio is display only. Making it non-clickable and non-focusable lets the tap
            // reach the list row, so the dialog's choice listener fires.
            radio.setClickable(false);
            radio.setFocusable(false);
            convertView.setTag(i);
            return convertView;
        }

        /**
         * Leaves exactly one item selected, or none when the index is outside the list (e.g. -1).
         * notifyDataSetChanged makes the visible rows rebind with the new flags.
         */
        public void setSelectedPosition(int selectedIndex) {
            for (int i = 0; i < items.size(); i++) {
                items.get(i).selected = (i == selectedIndex);
            }
            notifyDataSetChanged();
        }
    }
}
