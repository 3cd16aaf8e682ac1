package yo.tv.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.locale.LocaleManager;
import app.R;
import yo.host.ui.weather.ForecastProviderList;
import yo.host.ui.weather.WeatherSettingsController;
import yo.host.ui.weather.providers.ProviderEntry;
import yo.lib.model.weather.WeatherManager;

public class ForecastProviderFragment extends BaseSettingsFragment {
	private List<ProviderEntry> providers;
	private String selectedProviderId;
	private String savedProviderId;
	private WeatherSettingsController providerSettings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		providerSettings = new WeatherSettingsController();
		providerSettings.reloadSelected();
		super.onCreate(savedInstanceState);
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = LocaleManager.translate("Weather forecast");
		String breadcrumb = getString(R.string.app_name);
		Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp);
		return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
	}
	
	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		List<ProviderEntry> providerList = ForecastProviderList.buildProviderEntries(WeatherManager.geti().resolveDefaultProviderId("forecast"), providerSettings.getLocationInfo().isUsa());
		String currentProviderId = WeatherManager.geti().getProviderId("forecast");
		if (currentProviderId == null) currentProviderId = "";
		
		for (int i = 0; i < providerList.size(); i++) {
			ProviderEntry entry = providerList.get(i);
			String modeLabel = entry.summary == null ? "" : entry.summary.toString();
			GuidedAction action = (new GuidedAction.Builder(getActivity()))
					.id(i).title(entry.title)
					.checkSetId('\u0001')
					.description(modeLabel)
					.build();
			if (entry.id.equals(currentProviderId)) {
					savedProviderId = currentProviderId;
					selectedProviderId = savedProviderId;
					action.setChecked(true);
			}
			actions.add(action);
		}
		
		providers = providerList;
		super.onCreateActions(actions, savedInstanceState);
	}
	
	@Override
	public void onStop() {
		if (savedProviderId != selectedProviderId) {
			providerSettings.onGlobalProviderSelected(selectedProviderId, "forecast");
			providerSettings.saveChanges();
		}
		super.onStop();
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int index = (int)action.getId();
		String pid = providers.get(index).id;
		selectedProviderId = "".equals(pid) ? null : pid;
		super.onGuidedActionClicked(action);
	}
	
	@Override
	public boolean isAvailable() {
		return false;
	}


}
