/*
 * Builds the root TV settings menu: an optional Daydream entry, then Units, Weather and Sound.
 * Each entry shows a one-line summary of its current value. A click is dispatched by action id,
 * either to push a sub-screen onto the fragment stack or to launch the system daydream settings.
 * onStart rebuilds the summaries, so values changed in a sub-screen show once the user comes back.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.AppLog;
import rs.lib.android.util.DeviceInfo;
import rs.lib.core.BuildFlags;
import rs.lib.locale.LocaleManager;
import rs.lib.util.ObjectUtils;

import app.R;
import app.WeatherParamsText;
import yo.host.startup.AppConfig;
import yo.host.startup.BuildInfo;
import yo.host.settings.sound.SoundSettings;
import yo.lib.model.weather.WeatherManager;

@SuppressLint("NewApi")
public class TvSettingsFragment extends GuidedStepFragment {

	/**
	 * The actions are kept as fields so that onStart can update their descriptions in place.
	 */
	private GuidedAction daydreamAction;
	private GuidedAction unitsAction;
	private GuidedAction weatherAction;
	private GuidedAction soundAction;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = LocaleManager.translate("Options");
		if (title.equals("Options")) {
			// "Options" left as is is shown as "Settings"
			title = "Settings";
		}
		String breadcrumb = getString(R.string.app_name);
		Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp);
		return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
	}
	
	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		// The Daydream entry is left out for Amazon store builds, and for debug builds running on
		// devices whose manufacturer is "Amazon".
		if (BuildInfo.store != AppConfig.Store.AMAZON && !(BuildFlags.debugMode && ObjectUtils.equal((Object)Build.MANUFACTURER, (Object)"Amazon"))) {
			daydreamAction = new GuidedAction.Builder(getActivity())
				.id(1)
				.title(LocaleManager.translate("Daydream"))
				.description(LocaleManager.translate("Set As Daydream"))
				.build();
			actions.add(daydreamAction);
		}
		String summary = getUnitsSummary();
		// Ids do not follow screen order. Units is 2, Weather is 5 and Sound is 3, and
		// onGuidedActionClicked dispatches on these ids, so an id must change in both places
		// together.
		unitsAction = new GuidedAction.Builder(getActivity())
				.id(2)
				.title(LocaleManager.translate("Units"))
				.description(summary)
				.build();
		actions.add(unitsAction);
		
		summary = getWeatherSummary();
		weatherAction = new GuidedAction.Builder(getActivity())
			.id(5)
			.title(LocaleManager.translate("Weather"))
			.description(summary)
			.build();
		actions.add(weatherAction);

		summary = getSoundSummary();
		soundAction = new GuidedAction.Builder(getActivity())
			.id(3)
			.title(LocaleManager.translate("Sound"))
			.description(summary)
			.build();
		actions.add(soundAction);
		super.onCreateActions(actions, savedInstanceState);
	}
	
	private String getUnitsSummary() {
		return WeatherParamsText.describeParameters();
	}
	
	private String getWeatherSummary() {
		String currentProviderId = WeatherManager.geti().resolveProviderId("current");
		String forecastProviderId = WeatherManager.geti().resolveProviderId("forecast");
		// The summary joins the labels of the resolved current and forecast providers with " / ",
		// for example "A / B".
		return WeatherSettingsFragment.getProviderLabel(currentProviderId) + " / " + WeatherSettingsFragment.getProviderLabel(forecastProviderId);
	}
	
	private String getSoundSummary() {
		float value = SoundSettings.getVolume();
		// The int cast drops the fraction, so a volume of 0.255 shows as "25%".
		return (int)(value * 100) +"%";
	}
	
	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int aId = (int) action.getId();
		// Action ids pick the handler. An id with no matching case does nothing beyond the super
		// call.
		switch (aId) {
		case 1:
			openDaydreamSettings();
			break;
		case 2:
			openUnitsSettings();
			break;
		case 3:
			openSoundSettings();
			break;
		case 4:
			openLocations();
			break;
		case 5:
			openWeatherSettings();
			break;
		}
		super.onGuidedActionClicked(action);
	}
	
	private void openWeatherSettings() {
		GuidedStepFragment.add(getFragmentManager(), new WeatherSettingsFragment());
	}
	
	@Override
	public void onStart() {
		super.onStart();	
		// onStart also runs when a pushed sub-screen is popped, so refreshing the descriptions
		// here picks up edits made in Units, Weather or Sound.
		unitsAction.setDescription(getUnitsSummary());
		if (weatherAction != null) weatherAction.setDescription(getWeatherSummary());
		if (soundAction != null) soundAction.setDescription(getSoundSummary());
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	private void openDaydreamSettings() {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			// Opens the daydream screen of the system TV settings app by its explicit package and
			// class name.
			intent.setClassName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity");
			getActivity().startActivity(intent);
			DeviceInfo.reportActivityStart(getActivity(), intent);
		}
		catch (ActivityNotFoundException notFound) {
			AppLog.analyticsAssertAction("TV Daydream activity not found");
			Toast.makeText(getActivity(), LocaleManager.translate("Error"), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e) {
			AppLog.logAnalyticsAssert("TV Daydream activity crashed", e + ", trace...\n" + ObjectUtils.stackTraceToString(e));
			GuidedStepFragment.add(getFragmentManager(), new DaydreamGuidanceFragment());
		}

	}
	
	private void openUnitsSettings() {
		GuidedStepFragment.add(getFragmentManager(), new UnitsSettingsFragment());
	}
	
	private void openSoundSettings() {
		GuidedStepFragment.add(getFragmentManager(), new SoundFragment());
	}

	private void openLocations() {
		// Opening locations only writes a log line. No screen is shown.
		AppLog.log("onLocations()");
	}

}
