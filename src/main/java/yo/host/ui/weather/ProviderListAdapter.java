/*
 * Adapter that draws ProviderEntry rows with a title, an optional summary and a selection mark.
 * The mark is a radio button in radio mode, or an activated selector view otherwise. Selection is
 * kept as a position, and changing it makes every row rebind. When showWeather is on, each row
 * also shows a temperature, a weather icon or a progress view, looked up by entry id in the
 * weatherByProvider map that the caller owns and fills.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import rs.lib.event.EventDispatcher;

import app.R;
import yo.host.ui.weather.providers.ProviderEntry;

public class ProviderListAdapter extends BaseAdapter {

    /**
     * Dispatched only when a radio button becomes checked, so selector mode never fires it.
     */
    public EventDispatcher selectionSignal = new EventDispatcher();

    private List<ProviderEntry> items;
    private View selectedView;
    private boolean showWeather;
    private View.OnClickListener selectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (selectedView != null) {
                selectedView.setSelected(false);
            }
            selectedView = view;
            view.setSelected(true);
        }
    };
    /**
     * -1 means no row is selected; the constructor always replaces it with the caller's value.
     */
    private int selectedPosition = -1;
    /**
     * Default row layout; callers that want another layout must call setItemLayout before the list
     * first asks for views.
     */
    private int itemLayout = R.layout.current_provider_item_layout;
    private boolean showRadioButtons = false;
    private Activity activity;
    private Map<String, ProviderWeather> weatherByProvider;

    public ProviderListAdapter(Activity activity, List<ProviderEntry> items, int selectedPosition, Map<String, ProviderWeather> weatherByProvider) {
        this.activity = activity;
        this.selectedPosition = selectedPosition;
        this.weatherByProvider = weatherByProvider;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) {
            // Recycled views are reused as they are, so every field below is set again for each
            // row to clear the previous row's state.
            view = vi.inflate(itemLayout, viewGroup, false);
        }
        ProviderEntry entry = (ProviderEntry)getItem(position);
        String title = entry.title;
        TextView titleView = (TextView)view.findViewById(R.id.title);
        titleView.setText(title);
        TextView summaryView = (TextView)view.findViewById(R.id.summary);
        boolean isSummary = !TextUtils.isEmpty(entry.summary);
        // A null or empty summary uses GONE, which also hides text left over on a recycled row.
        summaryView.setVisibility(isSummary ? View.VISIBLE : View.GONE);
        if (isSummary) {
            summaryView.setText(entry.summary);
        }
        if (showRadioButtons) {
            RadioButton button = (RadioButton)view.findViewById(R.id.radio_button);
            // The old listener is removed before setChecked, so rebinding a recycled row does not
            // report a selection for the row it used to show.
            button.setOnCheckedChangeListener(null);
            button.setChecked(position == selectedPosition);
            button.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    // setSelectedPosition triggers notifyDataSetChanged, which rebinds all rows
                    // and unchecks the radio that was checked before.
                    setSelectedPosition(position);
                    selectionSignal.dispatch(null);
                }
            });
        } else {
            View selectorView = (View)view.findViewById(R.id.selector);
            // In selector mode only activation shows the selection, and selectedView keeps the
            // selected row's view.
            selectorView.setActivated(position == selectedPosition);
            if (position == selectedPosition) {
                selectedView = view;
            }
        }

        // The lookup runs even when showWeather is off; both callers pass a non-null map, which
        // may be empty.
        ProviderWeather providerWeather = weatherByProvider.get(entry.id);
        TextView temperatureTextView = (TextView)view.findViewById(R.id.temperature);
        ImageView iconView = (ImageView)view.findViewById(R.id.weather_icon);
        if (showWeather && weatherByProvider != null) {
            // No entry yet means this provider's weather has not arrived, so the progress view
            // shows in place of temperature and icon.
            if (providerWeather == null) {
                temperatureTextView.setVisibility(View.GONE);
                iconView.setVisibility(View.GONE);
                view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            }
            else {
                if (providerWeather.temperature == null) {
                    // A missing temperature hides only the text; the icon is still shown, for
                    // example for an unsupported result.
                    temperatureTextView.setVisibility(View.GONE);
                }
                else {
                    temperatureTextView.setVisibility(View.VISIBLE);
                    temperatureTextView.setText(providerWeather.temperature);
                }
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(providerWeather.iconRes);
                view.findViewById(R.id.progress).setVisibility(View.GONE);
            }
        }

        return view;
    }

    public void setShowWeather(boolean showWeather) {
        this.showWeather = showWeather;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Rebinding all rows is how radio and selector states follow the new position.
        this.notifyDataSetChanged();
    }

    public void setItemLayout(int itemLayout) {
        this.itemLayout = itemLayout;
    }

    public void setShowRadioButtons(boolean showRadioButtons) {
        this.showRadioButtons = showRadioButtons;
    }

    /**
     * Per-provider row data: temperature is preformatted text or null, and iconRes is a drawable
     * resource id.
     */
    public static class ProviderWeather {
        public String temperature;
        public int iconRes;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }
}
