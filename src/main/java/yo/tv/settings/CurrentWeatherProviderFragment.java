package yo.tv.settings;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.List;

import rs.lib.astro.SunMoonStateComputer;
import rs.lib.collect.CollectionUtils;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.locale.LocaleManager;
import rs.lib.time.TimeUtils;

import app.R;
import yo.host.Host;
import yo.host.ui.weather.ProviderListAdapter;
import yo.host.ui.weather.ProviderListController;
import yo.host.ui.weather.WeatherSettingsController;
import yo.host.ui.weather.providers.ProviderEntry;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;
import yo.lib.model.weather.model.CurrentWeatherRecord;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WidgetIcons;

public class CurrentWeatherProviderFragment extends BaseSettingsFragment {
	private List<ProviderEntry> providers;
	private String selectedProviderId;
	private String savedProviderId;
	private WeatherSettingsController providerSettings;
	private CompositeTask loadTasks;
	private SunMoonStateComputer sunCalculator;
	private boolean isNight;
	private WeatherIconPicker iconPicker;
	private boolean forecastChosen;
	private boolean promptEnabled = true;
	private int selectedIndex;
	private boolean stopped;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		providerSettings = new WeatherSettingsController();
		providerSettings.reloadSelected();
		iconPicker = new WeatherIconPicker();
		isNight = isNightAt(TimeUtils.getNow(), providerSettings.getLocationInfo());
		super.onCreate(savedInstanceState);
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = LocaleManager.translate("Current weather");
		String breadcrumb = getString(R.string.app_name);
		Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp);
		return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		List<ProviderEntry> providerList = ProviderListController.createProviderItems(WeatherManager.geti().resolveDefaultProviderId("current"));
		String currentProviderId = WeatherManager.geti().getProviderId("current");
		if (currentProviderId == null) currentProviderId = "";

		for (int i = 0; i < providerList.size(); i++) {
			ProviderEntry entry = providerList.get(i);
			String modeLabel = entry.summary == null ? "" : " ( " + entry.summary.toString() + " )";
			String label = entry.title + modeLabel;
			GuidedAction action = (new GuidedAction.Builder(getActivity()))
					.id(i).title(label)
					.checkSetId('\u0001')
					.description("")
					.build();
			if (entry.id.equals(currentProviderId)) {
				savedProviderId = currentProviderId;
				selectedProviderId = savedProviderId;
				selectedIndex = i;
				action.setChecked(true);
			}
			action.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.progress_drawable));
			actions.add(action);
		}

		providers = providerList;
		super.onCreateActions(actions, savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		stopped = false;
		startLoadingWeather();
	}

	@Override
	public void onStop() {
		if (savedProviderId != selectedProviderId) {
			providerSettings.onGlobalProviderSelected(selectedProviderId, "current");
			providerSettings.saveChanges();
		}
		if (loadTasks != null) {
			loadTasks.cancel();
			loadTasks = null;
		}
		stopped = true;
		super.onStop();
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int index = (int)action.getId();
		String pid = providers.get(index).id;
		selectedProviderId = "".equals(pid) ? null : pid;
		selectedIndex = index;
		super.onGuidedActionClicked(action);
	}

	@Override
	public boolean isAvailable() {
		boolean goBack = true;
		if (savedProviderId != selectedProviderId) {
			if (shouldAskForecast()) {
				showForecastDialog();
				return goBack;
			}
			if (!confirmCurrentProvider()) {
				return goBack;
			}
		}
		return false;
	}

	private boolean confirmCurrentProvider() {
		boolean finished = false;
		if (providerSettings.getCurrentProviderId("current") != null) {
			showUseProviderDialog();
		}
		else {
			saveSelection(false);
			finished = true;
		}
		return finished;
	}

	private void saveSelection(boolean applyForAll) {
		String newProviderId = selectedProviderId;
		if (applyForAll) {
			providerSettings.clearProvider("current");
			if (forecastChosen) providerSettings.clearProvider("forecast");
		}
		providerSettings.onGlobalProviderSelected(newProviderId, "current");
	}

	private boolean shouldAskForecast() {
		return promptEnabled && ( "foreca".equals(selectedProviderId) || "foreca-nowcasting".equals(selectedProviderId) ) && !"foreca".equals(WeatherManager.geti().getProviderId("forecast"));
	}

	private void showUseProviderDialog() {
    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
    b.setMessage(LocaleManager.format("Do you want to use \"{0}\" for \"{1}\"?", providers.get(selectedIndex).title, providerSettings.getLocationInfo().getName()));
    b.setPositiveButton(LocaleManager.translate("Yes"), (dialog, which) -> {
		  saveSelection(true);
		  returnToParent();
	  });

    b.setNegativeButton(LocaleManager.translate("No"), (dialog, which) -> {
		  saveSelection(false);
		  returnToParent();
	  });
    b.create().show();
	}

	private void showForecastDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setMessage(LocaleManager.format("Receive Weather Forecast from \"{0}\" as well?",  WeatherManager.getProviderName("foreca")));
		b.setPositiveButton(LocaleManager.translate("Yes"), (dialog, which) -> {
			forecastChosen = true;
			providerSettings.onGlobalProviderSelected("foreca", "forecast");
			if (confirmCurrentProvider()) {
				returnToParent();
			}
		});
		b.setNegativeButton(LocaleManager.translate("No"), (dialog, which) -> {
				if (confirmCurrentProvider()) {
					returnToParent();
			}
		});
		b.setOnCancelListener((dialog) -> promptEnabled = true);
		b.create().show();
	}

	private void startLoadingWeather() {
		if (loadTasks != null) return;

		loadTasks = new CompositeTask();
		Host.getInstance().getModel().getWeatherManager();
		for (int i = 0; i < providers.size(); i++) {
			ProviderEntry entry = providers.get(i);
			String locationId = providerSettings.getLocationInfo().getId();
			WeatherRequest r = new WeatherRequest(locationId, "current");
      String providerId = entry.id;
			r.setProviderId("".equals(providerId) ? null : providerId);
			r.clientItem = "tvCurrentProviders";
			WeatherCacheRecord cached = WeatherManager.geti().getCache().getRecord(r, false);
			if (cached != null && cached.isUpdated()) {
				updateProviderAction(i);
			}
			WeatherLoadTask task = new WeatherLoadTask(r);
			task.getOnFinishSignal().add(taskFinishListener);

			String providerTaskId = Task2.Companion.parallel();
			loadTasks.add(task, true, providerTaskId);
		}

		loadTasks.getOnFinishSignal().add(loadFinishListener);
		loadTasks.start();
	}

	private Listener loadFinishListener = new Listener() {
		@Override
		public void onEvent(Object e) {
			onFinished((Event)e);
		}

		public void onFinished(Event e) {
			if (loadFinishListener == null || loadTasks == null) return;
			loadTasks.getOnFinishSignal().remove(loadFinishListener);
			loadTasks = null;
		}
	};

	private Listener taskFinishListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			onFinished((Event)event);
		}

		public void onFinished(Event e) {
			if (stopped) return;
			WeatherLoadTask task = (WeatherLoadTask)((TaskEvent)e).getTypedTarget();
			task.getOnFinishSignal().remove(this);
			final WeatherRequest request = task.getRequest();
			int index = CollectionUtils.indexOf(providers, new CollectionUtils.Predicate<ProviderEntry>() {
				@Override
				protected boolean condition() {
					return request.getProviderId() == null ?  "".equals(item.id) : item.id.equals(request.getProviderId());
				}
			});
			updateProviderAction(index);
		}
	};

	public boolean isNightAt(long moment, LocationInfo info) {
		SunMoonStateComputer calculator = getSunCalculator();
		calculator.setTime(moment);
		return calculator.getSunPosition(info.getEarthPosition()).elevation < 0;
	}

	public SunMoonStateComputer getSunCalculator() {
		if (sunCalculator == null) sunCalculator =  new SunMoonStateComputer();
		return sunCalculator;
	}

	private void updateProviderAction(int index) {
		ProviderEntry entry = providers.get(index);
		GuidedAction action = getActions().get(index);
		String summary = "";
		int iconDrawableId = R.drawable.transparent_rect;
		ProviderListAdapter.ProviderWeather weather = new ProviderListAdapter.ProviderWeather();
		int iconResource = WidgetIcons.getDefaultIconId(null);
		WeatherCache cache = WeatherManager.geti().getCache();
		LocationInfo info = providerSettings.getLocationInfo();
		WeatherRequest r = new WeatherRequest(info.getId(), "current");

		r.setProviderId("".equals(entry.id) ? null : entry.id);
		WeatherCacheRecord cacheRecord = cache.getRecord(r, false);
		if (cacheRecord != null && cacheRecord.isWeatherLoaded()) {
			CurrentWeatherRecord record = (CurrentWeatherRecord)cacheRecord;
			MomentWeather info1 = record.weather;
			weather.temperature =  WeatherUtil.formatTemperature(info1, false);
			iconDrawableId = iconResource + iconPicker.pickForDayTime(info1, isNight);
			summary = WeatherUtil.formatTemperature(info1, true);
		}

		ArrayList<GuidedAction> actions = new ArrayList(getActions());
		action = new GuidedAction.Builder(getActivity())
				.id(index)
				.title(action.getTitle())
				.checkSetId('\u0001')
				.description(summary)
				.build();
		if (iconDrawableId > 0) {
			Drawable source = ContextCompat.getDrawable(getActivity(), iconDrawableId).mutate();
			source.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			source.setAlpha((int) (256 * 0.8));
			action.setIcon(source);
		}

		if (entry.id.equals(selectedProviderId)) {
			action.setChecked(true);
		}

		actions.set(index, (GuidedAction) action);
		setActions(actions);
	}
}
