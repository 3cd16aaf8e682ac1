/*
 * Hosts the top-level options screen. The activity sets a translated title and ties the volume
 * keys to the music stream, and its fragment inflates R.xml.settings and translates the titles and
 * summaries once. On each resume the fragment decides which entries are visible and attaches
 * itself as their click listener. A click either finishes the activity with a result code for the
 * opener, or opens a sub-screen whose own result can finish this activity the same way. Switch and
 * volume values are loaded from GmtCorrectionStore and SoundSettings on resume, written back on
 * pause, and then committed through Options.getWrite().apply().
 */
package yo.host.ui.options;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import rs.lib.AppLog;
import rs.lib.android.util.DeviceInfo;
import rs.lib.core.BuildFlags;
import rs.lib.locale.LocaleManager;

import yo.activity.billing.Subscription;
import yo.activity.billing.SubscriptionHelper;
import app.R;
import app.WeatherParamsText;
import yo.daydream.DreamSettingsActivityForApp;
import yo.host.FeatureFlags;
import yo.host.Host;
import yo.host.startup.AppConfig;
import yo.host.startup.BuildInfo;
import yo.host.settings.GmtCorrectionStore;
import yo.host.settings.HostDebugOptions;
import yo.host.settings.sound.SoundSettings;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.android.BaseActivity;
import yo.lib.model.repository.Options;
import yo.wallpaper.WallpaperSettingsActivityForApp;

public class SettingsActivity extends BaseActivity {
	private static String mainFragmentTag = "mainFragment";

	public SettingsActivity() {
		super(Host.getInstance().uiRunner, android.R.id.content);
	}

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		String title = LocaleManager.translate("Options");

		// When the translation comes back as the English key itself, the screen is titled
		// "Settings" instead of "Options".
		if (title.equals("Options")) {
			title = "Settings";
		}

		setTitle(title);
		// While this activity is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected androidx.fragment.app.Fragment createFragment(Bundle savedInstanceState) {
		return new SettingsFragment();
	}

	public static class SettingsFragment extends BaseSettingsFragment {
		/**
		 * Looked up on the root screen during the first onResume and reused on later resumes.
		 */
		private Preference debugPreference;

		@Override
		protected void setupSettings(Bundle savedInstanceState) {
			// Only texts are set here. Click listeners, visibility and stored values are applied
			// in onResume, because they can change while the screen sits in the back stack. The
			// keys read below without a null check must exist in R.xml.settings; only
			// animate_photo_landscapes and full_screen may be missing.
			addPreferencesFromResource(R.xml.settings);

			PreferenceScreen rootScreen = (PreferenceScreen)findPreference("root");

			Preference preference = findPreference("download_new_version");
			preference.setTitle(LocaleManager.translate("Download new version!"));
			preference.setSummary(LocaleManager.translate("You need to update YoWindow"));

			preference = findPreference("get_full_version");
			preference.setTitle(LocaleManager.translate("Get Full Version"));
			// The two translated phrases are joined with periods, and the joined string is passed
			// through translate once more.
			preference.setSummary(LocaleManager.translate(LocaleManager.translate("No ads") + ". " + LocaleManager.translate("Remove limitations") + "."));

			preference = findPreference("units");
			preference.setTitle(LocaleManager.translate("Units"));

			preference = findPreference("notification");
			preference.setTitle(LocaleManager.translate("Notifications"));
			preference.setSummary(LocaleManager.translate("Temperature in Status Bar"));

			preference = findPreference("alarm_clock");
			preference.setTitle(LocaleManager.translate("Alarm Clock"));
			preference.setSummary(LocaleManager.translate("Wake up with YoWindow"));

			preference = findPreference("sound");
			preference.setTitle(LocaleManager.translate("Sound"));

			preference = findPreference("view");
			preference.setTitle(LocaleManager.translate("View"));

			preference = findPreference("parallax_effect");
			preference.setTitle(LocaleManager.translate("Parallax effect"));
			preference.setSummary(LocaleManager.translate("An illusion of 3D space when you tilt the device"));

			preference = findPreference("animate_photo_landscapes");
			if (preference != null) {
				preference.setTitle(LocaleManager.translate("Animate photo-landscapes"));
			}

			preference = findPreference("full_screen");
			if (preference != null) {
				preference.setTitle(LocaleManager.translate("Full Screen"));
			}

			preference = findPreference("wallpaper");
			// The "Android" prefix is left untranslated; only the word after it is translated.
			preference.setTitle("Android " + LocaleManager.translate("Wallpaper"));

			preference = findPreference("dream");
			preference.setTitle(LocaleManager.translate("Daydream"));

			preference = findPreference("more");
			preference.setTitle(LocaleManager.translate("More"));

			preference = findPreference("advanced");
			preference.setTitle(LocaleManager.translate("Advanced"));

			preference = findPreference("about");
			preference.setTitle(LocaleManager.translate("About"));

			preference = findPreference("widgets");
			preference.setTitle(LocaleManager.translate("Widgets"));

			preference = findPreference("weather");
			preference.setTitle(LocaleManager.translate("Weather"));

			preference = findPreference("subscription_settings");
			preference.setTitle(LocaleManager.translate("Subscription"));
		}

		/**
		 * @return whether the click is handled
 		 */
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Keys are compared case-insensitively. The branches that finish the activity hand a
			// result code to the opener: 9 for download_new_version, and 1 for both
			// get_full_version and subscriptions. Sub-screens started for result use request codes
			// 1, 2 and 3, which onActivityResult matches.
			boolean handled = true;
			String key = preference.getKey();

			if ("download_new_version".equalsIgnoreCase(key)) {
				getActivity().setResult(9);
				getActivity().finish();
			} else if ("get_full_version".equalsIgnoreCase(key)) {
				getActivity().setResult(1);
				getActivity().finish();
			} else if ("subscriptions".equalsIgnoreCase(key)) {
				getActivity().setResult(1);
				getActivity().finish();
			} else if ("subscription_settings".equalsIgnoreCase(key)) {
				Context context = getActivity();
				Intent intent = SubscriptionHelper.createSettingsIntent(context);
				startActivity(intent);
			} else if ("units".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), UnitsSettingsActivity.class);
				// With FLAG_ACTIVITY_CLEAR_TOP, an instance of the target already in the task is
				// brought forward with the activities above it removed, instead of a second copy
				// being stacked.
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else if ("notification".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), NotificationSettingsActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else if ("alarm_clock".equalsIgnoreCase(key)) {
				AlarmListActivity.open(getActivity());
			} else if ("wallpaper".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), WallpaperSettingsActivityForApp.class);
				intent.putExtra("inApp", true);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 3);
			} else if ("widgets".equalsIgnoreCase(key)) {
				startActivity(new Intent(getActivity(), WidgetSettingsActivity.class));
			} else if ("dream".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), DreamSettingsActivityForApp.class);
				intent.putExtra("inApp", true);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// The dream screen opens only if some activity resolves the intent. Otherwise the
				// click does nothing but still counts as handled.
				if (DeviceInfo.canResolveIntent(getActivity(), intent)) {
					startActivityForResult(intent, 2);
				}
			} else if ("debug".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), DebugSettingsActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else if ("about".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), AboutActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else if ("advanced".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), AdvancedActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 1);
			} else if ("weather".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), WeatherSettingsActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				// Unknown keys report false, so the click is left to the default preference
				// handling.
				handled = false;
			}
			
			return handled;
		}
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Every change is accepted. The switch values are read back in
			// saveOptionsFromPreferences rather than here.
			return true;
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			BaseActivity activity = (BaseActivity)getActivity();
			// Results that arrive while the activity is not ready are dropped.
			if (!activity.isReady()) {
				return;
			}
			
			// Selected codes from a sub-screen are passed on: the same result is set here and this
			// activity is finished, so the code reaches whoever opened settings. Advanced (request
			// 1) passes on 5 or 8, dream (2) passes on 6, and wallpaper (3) passes on 7. Any other
			// result leaves this screen open.
			switch (requestCode) {
			case 1:
				if (resultCode == 5 || resultCode == 8) {
					getActivity().setResult(resultCode);
					getActivity().finish();
				}
				break;
				
			case 2:
				if (resultCode == 6) {
					getActivity().setResult(resultCode);
					getActivity().finish();
				}
				break;
			
			case 3:
				if (resultCode == 7) {
					getActivity().setResult(resultCode);
					getActivity().finish();
				}
			}
		}
		
		@Override
		public void onResume() {
			super.onResume();

			FeatureFlags featureFlags = Host.getInstance().getPreferences();
			PreferenceScreen rootScreen = (PreferenceScreen)findPreference("root");
			Preference preference = findPreference("download_new_version");
			AppLog.log("SettingsActivity.onResume(), remoteConfig.isNewReleaseAvailable()=" + featureFlags.isNewReleaseAvailable() + ", release_version_code=" + featureFlags.getValue("release_version_code"));
			// The update entry is clickable only when the feature flags report a newer release;
			// otherwise it is hidden.
			if (featureFlags.isNewReleaseAvailable()) {
					preference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener)this);
			} else {
				if (preference != null) {
					preference.setVisible(false);
				}
			}

			preference = findPreference("get_full_version");
			// This first pass hides get_full_version on non-store builds. The isPremium check
			// below hides it again when the license is unlocked, so it shows only on an
			// unlocked-free store build.
			if (Host.getInstance().getModel().getLicenseManager().isStoreBuild()) {
				preference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener)this);
			} else {
				if (preference != null) {
					preference.setVisible(false);
				}
			}

			// The two subscription entries are exclusive. Unlocked with no active subscription
			// shows "subscriptions" (which finishes with result 1), unlocked with one shows
			// "subscription_settings", and locked shows neither.
			Subscription subscription = SubscriptionHelper.getActiveSubscription();
			boolean isPremium = Host.getInstance().getModel().getLicenseManager().isUnlocked();

			if (BuildFlags.debugMode);
			preference = findPreference("get_full_version");
			if (isPremium) {
					preference.setVisible(false);
			}
			Preference subscriptionPreference = findPreference("subscriptions");
			subscriptionPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener)this);
			subscriptionPreference.setVisible(isPremium && subscription == null);
			Preference subscriptionSettingsPreference = findPreference("subscription_settings");
			subscriptionSettingsPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener)this);
			subscriptionSettingsPreference.setVisible(isPremium && subscription != null);

			preference = findPreference("units");
			preference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener)this);
			// The summary is rebuilt on every resume, so it reflects choices just made in
			// UnitsSettingsActivity.
			preference.setSummary(WeatherParamsText.describeParameters());

			preference = findPreference("notification");
			preference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener)this);

			preference = findPreference("alarm_clock");
			if (preference != null) {
				preference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener)this);
			}

			preference = findPreference("full_screen");

			// When the photo_landscape_magic_parallax flag is off, the animate_photo_landscapes
			// entry is hidden. This path dereferences it without a null check, so that key must
			// exist whenever the flag is false.
			if (!Host.getInstance().getPreferences().getBoolean("photo_landscape_magic_parallax")) {
				preference = findPreference("animate_photo_landscapes");
				preference.setVisible(false);
			}

			PreferenceCategory wallpaperCategory = (PreferenceCategory)rootScreen.findPreference("android");
			preference = findPreference("wallpaper");
			if (preference != null) {
				// When the build's store is AppConfig.Store.AMAZON, the wallpaper entry is hidden
				// and gets no listener.
				if (BuildInfo.store == AppConfig.Store.AMAZON) {
					preference.setVisible(false);
				} else {
					preference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener)this);
				}
			}

			preference = findPreference("dream");
			preference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener)this);

			preference = findPreference("advanced");
			preference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener)this);

			PreferenceCategory moreCategory = (PreferenceCategory)findPreference("more");

			if (debugPreference == null) {
				debugPreference = rootScreen.findPreference("debug");
			}
			Preference debugPreference = this.debugPreference;
			debugPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener)this);
			// Visibility follows HostDebugOptions.isEnabled() on each resume, so turning debug
			// options on elsewhere shows this entry after returning.
			debugPreference.setVisible(HostDebugOptions.isEnabled());

			preference = findPreference("about");
			preference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener)this);

			preference = findPreference("widgets");
			preference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener)this);

			preference = findPreference("weather");
			preference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener)this);

			// Runs after the listeners are attached and pushes the stored switch and volume values
			// into the widgets.
			canShowSettings();
		}

		@Override
		public void onPause() {
			super.onPause();
			// The values are saved on every pause, including when a sub-screen opens on top, so
			// that screen sees the current values.
			saveOptionsFromPreferences();
		}

		/**
		 * Loads the switches from GmtCorrectionStore, and the volume from SoundSettings scaled to
		 * a 0–100 slider. The int cast truncates: 0.355 becomes 35.5, which becomes 35.
		 */
		private void canShowSettings() {
			SwitchPreferenceCompat parallaxPreference = (SwitchPreferenceCompat)findPreference("parallax_effect");
			parallaxPreference.setChecked(GmtCorrectionStore.isParallaxEnabled());
			SwitchPreferenceCompat animatePhotoLandscapesPreference = (SwitchPreferenceCompat)findPreference("animate_photo_landscapes");
			if (animatePhotoLandscapesPreference != null) {
				animatePhotoLandscapesPreference.setChecked(GmtCorrectionStore.isAnimatePhotoLandscapes());
			}
			SwitchPreferenceCompat fullScreenPreference = (SwitchPreferenceCompat)findPreference("full_screen");
			if (fullScreenPreference != null) {
				fullScreenPreference.setChecked(GmtCorrectionStore.isFullScreen());
			}
			SoundPreference soundPreference = (SoundPreference)findPreference("sound");
			soundPreference.setProgress((int)(SoundSettings.getVolume() * 100));
		}

		private void saveOptionsFromPreferences() {
			SwitchPreferenceCompat parallaxPreference = (SwitchPreferenceCompat)findPreference("parallax_effect");
			// This mirrors canShowSettings in reverse; each switch missing from the XML is skipped
			// in both.
			GmtCorrectionStore.setParallaxEnabled(parallaxPreference.isChecked());
			SwitchPreferenceCompat animatePhotoLandcapesPreference = (SwitchPreferenceCompat)findPreference("animate_photo_landscapes");
			if (animatePhotoLandcapesPreference != null) {
				GmtCorrectionStore.setAnimatePhotoLandscapes(animatePhotoLandcapesPreference.isChecked());
			}
			SwitchPreferenceCompat fullscreenPreference = (SwitchPreferenceCompat)findPreference("full_screen");
			if (fullscreenPreference != null) {
				GmtCorrectionStore.setFullScreen(fullscreenPreference.isChecked());
			}

			SoundPreference soundPreference = (SoundPreference)findPreference("sound");
			// Converts the slider back to a fraction, for example 35 → 0.35.
			float volume = soundPreference.getProgress() / 100f;
			SoundSettings.setVolume(volume);
			// The preview is stopped here so it does not keep playing after the screen is left.
			soundPreference.releaseSound();

			// Called after all the setters, so the writes above are committed together.
			Options.getWrite().apply();

		}
	}
}
