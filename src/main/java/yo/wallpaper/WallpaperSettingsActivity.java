/*
 * Runs the wallpaper preference screen. The activity installs a settings fragment, and that
 * fragment binds localized titles after a host load request, copies stored wallpaper settings into
 * its switches on each start and writes them back on pause. Choosing a landscape opens the
 * organizer for a result with request code 1. The returned id is either stored directly or, for a
 * content uri, imported first behind a non-cancelable progress dialog. When the landscape summary
 * needs a name it does not have, the fragment loads the remote manifest and re-applies the UI once
 * the load succeeds.
 */
package yo.wallpaper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.Task2;
import rs.lib.util.FileUtils;
import rs.lib.util.ObjectUtils;

import app.R;
import yo.host.Host;
import yo.host.startup.AppConfig;
import yo.host.ui.landscape.LandscapeImportTask;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.options.AboutActivity;
import yo.host.ui.options.BaseSettingsFragment;
import yo.host.ui.options.SoundPreference;
import yo.lib.android.BaseActivity;
import yo.lib.android.DeviceDpi;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.repository.Options;
import yo.wallpaper.model.settings.InspectorSettings;
import yo.wallpaper.model.settings.WallpaperSettings;

public class WallpaperSettingsActivity extends BaseActivity {

    @Override
    protected Fragment createFragment(Bundle state) {
        return createSettingsFragment(state);
    }

    /**
     * Hands the host's UI runner and the window content id to BaseActivity; createFragment
     * supplies the fragment that goes there.
     */
    public WallpaperSettingsActivity() {
        super(Host.getInstance().uiRunner, android.R.id.content);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setTitle(rs.lib.locale.LocaleManager.translate("Wallpaper"));
    }

    /**
     * createFragment delegates here, so a subclass can supply a different fragment.
     */
    protected WallpaperSettingsFragment createSettingsFragment(Bundle state) {
        return new WallpaperSettingsFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before the activity reports ready are dropped, since opening a
        // landscape touches the fragment.
        if (!isReady()) return;
        switch (requestCode) {
        // request code of the landscape organizer
        case 1:
            onLandscapeResult(resultCode, data);
            break;
        }
    }

    /**
     * A null intent is logged and ignored whatever the result code; otherwise only RESULT_OK opens
     * the landscape, so cancelling the organizer keeps the current selection.
     */
    public void onLandscapeResult(int resultCode, Intent data) {
        if (data == null) {
            AppLog.logSevere("onLandscapeOrganizerFinish(), intent is null, skipped");
            return;
        }
        else if (resultCode == RESULT_OK) {
            // getStringExtra gives null when the organizer sent no id.
            String landscapeId = data.getStringExtra("selectedLandscapeId");
            openLandscape(landscapeId);
        }
    }

    private void openLandscape(String landscapeId) {
        // a content uri points to a landscape file that has to be imported first
        if (FileUtils.isNotEmpty(landscapeId) && landscapeId.startsWith("content:")) {
            // A value starting with content: is imported, while anything else, including an http
            // address, is stored as is.
            landscapeTask = new LandscapeImportTask(Uri.parse(landscapeId));
            // The finish listener is attached and the dialog shown before start, so the dialog
            // covers the whole import and a quick finish is not missed.
            landscapeTask.getOnFinishSignal().add(finishListener);
            initFragment();
            landscapeTask.start();
        }
        else {
            applyLandscapeId(landscapeId);
            // Refreshes the summary and switches at once, because the stored id changed while the
            // fragment stayed in place.
            WallpaperSettingsFragment fragment = (WallpaperSettingsFragment) getFragment();
            fragment.applySettingsToUi();
        }
    }

    private void applyLandscapeId(String landscapeId) {
        // Options are invalidated and applied only when the stored id really changes, so picking
        // the current landscape again writes nothing.
        if (!ObjectUtils.equal(WallpaperSettings.getSelectedLandscapeId(), landscapeId)) {
            WallpaperSettings.setSelectedLandscapeId(landscapeId);
            Options.getWrite().invalidate();
            Options.getWrite().apply();
        }
    }

    /**
     * Runs once per import: it detaches itself first and closes the progress dialog; when the
     * import gives no result uri nothing is stored.
     */
    final Listener finishListener = new Listener() {
        @Override
        public void onEvent(Object e) {
            handleFinish((Event) e);
        }

        public void handleFinish(Event e) {
            // Returns early when no import task is set.
            if (landscapeTask == null) return;
            landscapeTask.getOnFinishSignal().remove(this);
            final Uri resultUri = landscapeTask.getResultUri();
            if (resultUri != null) {
                // The dialog and the stored id are handled in work posted through the main thread
                // controller rather than inside the event handler itself.
                Engine.getInstance().mainThreadController.callSoon(()->{
                    finishTask();
                    // The imported landscape is stored under its result uri, so later reads of the
                    // selected id see that uri, not the content uri that was picked.
                    applyLandscapeId(resultUri.toString());
                    return null;
                });
            }
            else {
                Engine.getInstance().mainThreadController.callSoon(()->{
                    finishTask();
                    return null;
                });
            }
        }
    };

    private void initFragment() {
        // The null check keeps a second import from stacking another dialog; finishTask clears the
        // field so the next import can show a new one.
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setMessage(rs.lib.locale.LocaleManager.translate("Please wait..."));
            // The user cannot back out of the dialog; finishTask is what closes it.
            this.progressDialog.setCancelable(false);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.show();
        }
    }

    private void finishTask() {
        // Does nothing when no dialog is showing, so it can run after either import outcome.
        if (this.progressDialog != null) {
            this.progressDialog.cancel();
            this.progressDialog = null;
        }
    }

    /**
     * settingsLoaded gates saving, manifestTask is set only while a manifest load runs, and
     * landscapeSelection holds what the summary last resolved, for the organizer.
     */
    public static class WallpaperSettingsFragment extends BaseSettingsFragment {

        /**
         * Comes from the launching intent; when true, vote and about are removed and
         * set_as_wallpaper is kept.
         */
        private boolean inApp = false;

        /**
         * Once true it stays true for the life of this fragment.
         */
        private boolean settingsLoaded;
        /**
         * At most one load runs at a time, because applySettingsToUi returns while this field is
         * set.
         */
        private Task2 manifestTask;
        private LandscapeSelection landscapeSelection;

        private Listener manifestListener = new Listener() {
            @Override
            public void onEvent(Object e) {
                onTaskFinished((Event) e);

            }
            public void onTaskFinished(Event e) {
                // The task is kept in a local so its success can still be checked after the field
                // is cleared; clearing the field lets a later applySettingsToUi start another
                // load.
                Task2 finishedTask = manifestTask;
                manifestTask.getOnFinishSignal().remove(manifestListener);
                manifestTask = null;
                // A load that did not succeed leaves the summary as it was; on success
                // applySettingsToUi reads the landscape collection again.
                if (!finishedTask.isSuccess()) {
                   return;
                }
                applySettingsToUi();
            }
        };

        @Override
        protected void setupSettings(Bundle bundle) {
            addPreferencesFromResource(R.xml.wallpaper_settings);
            Activity a = getActivity();
            Intent intent = a.getIntent();
            // Read before binding, since bindPreferences uses it to decide which items to remove.
            inApp = intent.getBooleanExtra("inApp", false);


            // Binding runs in the host's requestLoad callback instead of inline.
            Host.getInstance().requestLoad(() -> bindPreferences());
        }

        private void bindPreferences() {
            PreferenceScreen root = (PreferenceScreen)findPreference("root");
            Preference item = findPreference("set_as_wallpaper");
            item.setTitle((CharSequence)rs.lib.locale.LocaleManager.translate("Set As Wallpaper"));
            // set_as_wallpaper is kept only when the screen was opened from the app; its click
            // listener is attached in onResume, not here.
            if (!inApp) {
                root.removePreference(item);
            }

            item = findPreference("vote");
            item.setTitle((CharSequence)rs.lib.locale.LocaleManager.translate("Vote!"));
            item.setSummary(rs.lib.locale.LocaleManager.translate("Vote for YoWindow, thank you") + " :)");
            // The fragment itself is the click listener; onPreferenceClick routes by key.
            item.setOnPreferenceClickListener((Preference.OnPreferenceClickListener)this);
            // Vote is shown only outside the app and only when website links are off.
            if (inApp || AppConfig.useWebsiteLinks) {
                root.removePreference(item);
            }

            item = findPreference("about");
            item.setTitle((CharSequence)rs.lib.locale.LocaleManager.translate("About"));
            item.setOnPreferenceClickListener((Preference.OnPreferenceClickListener)this);
            if (inApp) {
                root.removePreference(item);
            }

            item = findPreference("landscape");
            item.setTitle((CharSequence)rs.lib.locale.LocaleManager.translate("Landscape"));
            item.setOnPreferenceClickListener((Preference.OnPreferenceClickListener)this);


            item = findPreference("enable_animations");
            item.setTitle((CharSequence)rs.lib.locale.LocaleManager.translate("Enable animations"));
            item.setSummary(rs.lib.locale.LocaleManager.translate("No animation - almost no battery power consumed."));
            item.setOnPreferenceClickListener((Preference.OnPreferenceClickListener)this);


            item = findPreference("parallax_effect");
            item.setTitle((CharSequence)rs.lib.locale.LocaleManager.translate("Parallax effect"));
            item.setSummary(rs.lib.locale.LocaleManager.translate("An illusion of 3D space when you tilt the device"));


            item = findPreference("darkGlass");
            item.setTitle((CharSequence)rs.lib.locale.LocaleManager.translate("Dark glass"));
            item.setSummary(rs.lib.locale.LocaleManager.translate("App icons are easy to see"));

            item = findPreference("centered");
            item.setTitle((CharSequence)rs.lib.locale.LocaleManager.translate("Centered"));

            item = findPreference("full_screen");
            item.setTitle((CharSequence)rs.lib.locale.LocaleManager.translate("Full Screen"));
            // A dpi of -1 removes the full-screen item, which is why applySettingsToUi and
            // saveSettings null-check it.
            if (DeviceDpi.getInstance().getDpi() == -1) {
                root.removePreference(item);
            }
            item = findPreference("sound");
            if (item != null) {
                item.setTitle((CharSequence)rs.lib.locale.LocaleManager.translate("Sound"));
            }
            Preference s = findPreference("show_weather");
            s.setTitle(rs.lib.locale.LocaleManager.translate("Show weather"));
        }


        @Override
        public void onDestroyView() {
            // Any manifest load still running is cancelled together with the view.
            if(manifestTask != null) manifestTask.cancel();
            super.onDestroyView();
           
        }
        
        @Override
        public void onStart() {
            AppLog.log("WallpaperSettingsActivity.onStart()");
            super.onStart();

            // Each start re-reads the stored settings, so changes made while another screen was in
            // front show on return.
            Host.getInstance().requestLoad(() -> refreshSettings());
        }

        private void refreshSettings() {
            applySettingsToUi();
        }

        @Override
        public void onPause() {
            if (settingsLoaded) {
                saveSettings();
            }
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is set again on each resume; p is null once bindPreferences has removed
            // the item outside the app.
            Preference p = findPreference("set_as_wallpaper");
            if ((p != null)) {
                p.setOnPreferenceClickListener((Preference.OnPreferenceClickListener)this);
            }
        }
   

        /**
         * Marks settings as loaded only once every switch holds its stored value, so while the
         * home location is not yet known (early return) pausing does not save the unset switches.
         */
        private void applySettingsToUi() {
            // Set before the home check, so this is the only switch refreshed while the home
            // location is unknown.
            SwitchPreferenceCompat p = (SwitchPreferenceCompat)findPreference("enable_animations");
            p.setChecked(WallpaperSettings.isDynamic());

            Preference preference = findPreference("landscape");
            LocationManager lm = Host.getInstance().getModel().getLocationManager();
            // The home alias is resolved to a concrete id before the location collection is looked
            // up.
            String homeId = lm.resolveId(Location.ID_HOME);

            if (LocationInfoCollection.geti().get(homeId) == null) {
                return;
            }
            String id = WallpaperSettings.getSelectedLandscapeId();
            boolean isDefault = false;
            // No stored selection means the default: the id comes from the model's landscape for
            // home and is flagged isDefault.
            if (id == null) {
                isDefault = true;
                id = Host.getInstance().getModel().resolveLandscapeId(Location.ID_HOME);
            }
            LandscapeInfo manifest = null;
            if (id!= null) manifest = LandscapeInfoCollection.geti().get(id);
            // Recorded even without a manifest, so the organizer can preselect an explicit choice;
            // default selections are not passed on.
            landscapeSelection = new LandscapeSelection(id, isDefault);

            String s;

            // Without a loaded manifest the summary is empty, or "Default" for the default choice.
            if (manifest == null || manifest.getManifest() == null) {
                s = "";
                if (isDefault)  s = "Default";
                // Only ids starting with http start a manifest load. Returning while a load is
                // pending leaves the summary and the later switches unset and settingsLoaded
                // unchanged; the listener re-runs this method after a successful load.
                if (id != null && (id.startsWith("http") || id.startsWith("https"))) {
                    if (manifestTask != null) return;
                    Task2 t = new LandscapeManifestLoadTask(id);
                    t.getOnFinishSignal().add(manifestListener);
                    manifestTask = t;
                    t.start();
                }
            }
            else {
                // Example: a default landscape whose manifest is named X shows as "X (Default)",
                // with both parts translated.
                s = manifest.getManifest().getName();
                s = rs.lib.locale.LocaleManager.translate(s);
                if (isDefault) {
                    String t = rs.lib.locale.LocaleManager.translate("Default");
                    s += " (" + t + ")";
                 }
            }
            preference.setSummary(s);

            p = (SwitchPreferenceCompat)findPreference("parallax_effect");
            p.setChecked(WallpaperSettings.isParallaxEnabled());

            p = (SwitchPreferenceCompat)findPreference("darkGlass");
            p.setChecked(WallpaperSettings.isDarkGlass());

            p = (SwitchPreferenceCompat)findPreference("centered");
            p.setChecked(WallpaperSettings.isCentered());

            // full screen is shown as the opposite of the shift setting
            p = (SwitchPreferenceCompat)findPreference("full_screen");
            if (p != null) {
                p.setChecked(!WallpaperSettings.isShiftEnabled());
            }
            SoundPreference sound = (SoundPreference)findPreference("sound");
            // Stored volume is a fraction: 0.5 becomes progress 50, and saveSettings divides by
            // 100.0 to get 0.5 back; the cast truncates, so 0.257 shows as 25.
            sound.setProgress((int)(WallpaperSettings.getSoundVolume() * 100));

            Preference s2 = findPreference("show_weather");
            p = (SwitchPreferenceCompat)s2;
            p.setChecked(InspectorSettings.isVisible());
            settingsLoaded = true;
        }

        /**
         * Mirrors applySettingsToUi key by key, including the full_screen inversion, then commits
         * every write with a single Options apply.
         */
        private void saveSettings() {
            SwitchPreferenceCompat p = (SwitchPreferenceCompat)findPreference("enable_animations");
            WallpaperSettings.setDynamic(p.isChecked());

            p = (SwitchPreferenceCompat)findPreference("parallax_effect");
            WallpaperSettings.setParallaxEnabled(p.isChecked());

            p = (SwitchPreferenceCompat)findPreference("darkGlass");
            WallpaperSettings.setDarkGlass(p.isChecked());

            p = (SwitchPreferenceCompat)findPreference("centered");
            WallpaperSettings.setCentered(p.isChecked());

            p = (SwitchPreferenceCompat)findPreference("full_screen");
            if (p != null) {
                WallpaperSettings.setShiftEnabled(!p.isChecked());
            }

            SwitchPreferenceCompat s2 = (SwitchPreferenceCompat)findPreference("show_weather");
            InspectorSettings.setVisible(s2.isChecked());

            SoundPreference sound = (SoundPreference)findPreference("sound");
            WallpaperSettings.setSoundVolume(sound.getProgress()/100.0f);
            // Sound resources are released after the volume has been read.
            sound.releaseSound();

            Options.getWrite().apply();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            boolean result = false;
 
            // Keys match case-insensitively. Vote, about and landscape exclude each other, while
            // set_as_wallpaper is checked on its own and is the only key that returns true.
            if("vote".equalsIgnoreCase(key)) {
                final String appPackageName  = AppConfig.getStoreUrl();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(appPackageName));
                // If no activity handles the store address from AppConfig, a fixed web address is
                // tried; if that also fails, the first exception is logged.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"));
                    try {
                       startActivity(i);
                    } catch (ActivityNotFoundException e1) {
                       AppLog.logException(e);
                    }
                }
            }
            else if ("about".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                // CLEAR_TOP brings back an about screen already in the task instead of stacking
                // another.
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if ("landscape".equalsIgnoreCase(key)) {
                openLandscapeOrganizer();
            }
            if ("set_as_wallpaper".equalsIgnoreCase(key)) {
                getActivity().setResult(7);
                getActivity().finish();
                result = true;
            }

            return result;
        }

        private void openLandscapeOrganizer() {
            Intent intent = new Intent();
            LocationManager lm = Host.getInstance().getModel().getLocationManager();
            // The organizer receives both the home alias and its resolved id.
            String id = Location.ID_HOME;
            String homeId = lm.resolveId(Location.ID_HOME);

            intent.putExtra("locationId", id);
            intent.putExtra("resolvedLocationId", homeId);
            intent.putExtra("openEnabled", true);
            intent.putExtra("extra_show_default_landscape", true);
            intent.putExtra("extra_landscape_selection_mode", true);
            // An id is passed only for an explicit choice, so the organizer is never told that a
            // default landscape was picked.
            if ((landscapeSelection != null) && !landscapeSelection.isDefault) {
                intent.putExtra("selectedLandscapeId", landscapeSelection.landscapeId);
            }

			intent.setClass(getActivity(), LandscapeOrganizerActivity.class);
			// Started from the activity, not the fragment, so the result reaches the activity's
			// onActivityResult under request code 1.
			getActivity().startActivityForResult(intent, 1);
        }
        
        /**
         * Pairs the landscape id from the last summary refresh with whether it was the home
         * default rather than a stored choice.
         */
        private static class LandscapeSelection {
            public String landscapeId;
            public boolean isDefault;
            
            public LandscapeSelection(String landscapeId, boolean isDefault) {
                this.landscapeId = landscapeId;
                this.isDefault = isDefault;
            }
        }
        
    }
    


    /**
     * Set only while an import dialog is showing; finishTask clears it.
     */
    private ProgressDialog progressDialog;
    /**
     * Set when a content uri import starts; handleFinish reads its result uri.
     */
    private LandscapeImportTask landscapeTask;
    
}
