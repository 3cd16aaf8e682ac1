/*
 * Fragment that shows one location's weather settings as two rows, current weather and forecast.
 * Each row's value is the stored per-location provider id, or "" when there is none, and its
 * summary is the name of the provider the location resolves to. Tapping a row opens that kind's
 * settings activity for the location with request code 1 or 2. A RESULT_OK reply saves the
 * controller's changes and refreshes only that row. The arguments must hold "extra_location_id"
 * and may hold "arg_show_location_name".
 */
package yo.host.ui.weather;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import rs.lib.locale.LocaleManager;
import rs.lib.ui.PropertyItem;
import rs.lib.util.ObjectUtils;

import app.R;
import yo.host.Host;
import yo.host.ui.location.properties.LocationItemAdapter;
import yo.lib.android.BaseFragment;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;

public class WeatherPropertiesFragment extends BaseFragment {

    private List<PropertyItem> items;
    private ListView weatherList;
    private LocationManager locationManager;
    private WeatherSettingsController settings;
    private String locationId;
    private String cityId;
    private LocationInfo location;
    private LocationItemAdapter adapter;
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row's PropertyItem is read from the clicked view's tag; ids other than current
            // and forecast are ignored.
            PropertyItem item = (PropertyItem) view.getTag();
            String type = item.id;
            boolean useProvider = ObjectUtils.equal(type, "current");
            boolean forecast = ObjectUtils.equal(type, "forecast");
            if (useProvider) {
                Intent intent = new Intent(getActivity(), CurrentWeatherLocationSettingsActivity.class);
                intent.putExtra("extra_location_id", locationId);
                // Request code 1 is sent to onCurrentResult and code 2 to onForecastResult by
                // dispatchActivityResult.
                startActivityForResult(intent, 1);
            } else if (forecast) {
                Intent intent = new Intent(getActivity(), ForecastWeatherLocationSettingsActivity.class);
                intent.putExtra("extra_location_id", locationId);
                startActivityForResult(intent, 2);
            }
        }
    };

    public WeatherPropertiesFragment() {
        this.setLogTag("WeatherPropertiesFragment");
    }

    @Override
    public View createContentView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup fragmentView = (ViewGroup)layoutInflater.inflate(R.layout.weather_properties_layout, container, false);
        setupViews(fragmentView);
        return fragmentView;
    }

    private void setupViews(ViewGroup fragmentView) {
        FragmentActivity activity = getActivity();
        Bundle arguments = getArguments();
        locationManager = Host.getInstance().getModel().getLocationManager();
        // getArguments must not be null here, and the id is also given to the settings controller
        // next.
        locationId = arguments.getString("extra_location_id");
        settings = new WeatherSettingsController();
        settings.setLocationId(locationId);
        cityId = locationManager.resolveCityId(locationId);
        // The location is looked up by the resolved city id, and its name is used at once, so the
        // lookup must find it.
        location = LocationInfoCollection.geti().get(cityId);
        boolean showLocationName = arguments.getBoolean("arg_show_location_name");
        TextView locationNameView = (TextView)fragmentView.findViewById(R.id.location_name);
        locationNameView.setText(location.getName());
        locationNameView.setVisibility(showLocationName ? View.VISIBLE : View.GONE);

        weatherList = (ListView)fragmentView.findViewById(R.id.weatherList);
        items = new ArrayList<>();
        items.add(new PropertyItem("current", LocaleManager.translate("Current weather")));
        // checkActivityReady fills index 0 and updateForecastSummary fills index 1, so each must
        // run after its own add; the adapter is still null, so neither one notifies yet.
        checkActivityReady();
        items.add(new PropertyItem("forecast", LocaleManager.translate("Weather forecast")));
        updateForecastSummary();
        adapter = new LocationItemAdapter(activity, R.layout.property_view_item, items);
        weatherList.setAdapter(adapter);
        weatherList.setOnItemClickListener(onItemClickListener);
    }

    private void checkActivityReady() {
        PropertyItem item = items.get(0);
        String providerId = settings.getCurrentProviderId("current");
        // Value and summary can differ: with no stored current provider the value is "" while the
        // summary names whichever provider resolveProviderId picks for the location.
        item.value = providerId == null ? "" : providerId;
        item.summary = WeatherManager.getProviderName(locationManager.resolveProviderId(locationId, "current"));
        // The adapter is null during the first setup; later refreshes after a result rebind the
        // list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void updateForecastSummary() {
        PropertyItem item = items.get(1);
        String providerId = settings.getCurrentProviderId("forecast");
        item.value = providerId == null ? "" : providerId;
        item.summary = WeatherManager.getProviderName(locationManager.resolveProviderId(locationId, "forecast"));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        dispatchActivityResult(requestCode, resultCode, data);
    }

    public void addLocationIdToIntent(Intent intent) {
        // This puts the city id, not the raw location id, under the same extra key that the click
        // handler uses.
        intent.putExtra("extra_location_id", cityId);
    }

    private void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes other than 1 and 2 are ignored.
        switch (requestCode) {
            case 1:
                onCurrentResult(resultCode, data);
                break;
            case 2:
                onForecastResult(resultCode, data);
                break;
        }
    }

    private void onForecastResult(int resultCode, Intent intent) {
        // Any other result code, such as a cancel, leaves the settings unsaved and the row
        // unchanged.
        if (resultCode == FragmentActivity.RESULT_OK) {
            settings.saveChanges();
            updateForecastSummary();
        }
    }

    private void onCurrentResult(int resultCode, Intent intent) {
        if (resultCode == FragmentActivity.RESULT_OK) {
            // saveChanges runs before the row is refreshed, so the summary reads the saved
            // provider.
            settings.saveChanges();
            checkActivityReady();
        }
    }
}
