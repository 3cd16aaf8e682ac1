/*
 * Runs the properties screen for one location: weather providers, landscape, season override,
 * rename, and for the home location the choice between a fixed place and the device's current
 * location. createContentView reads the location id and home flag from the activity intent, then
 * refreshUi rebuilds every section from the LocationManager and LocationInfo state; each user
 * action changes that state, sets a changed flag and calls refreshUi again. getResolvedInfo is
 * called from many places and also refreshes geoLocationInfo and, in geolocation mode, resolvedId,
 * so later reads of those fields depend on it. Back or the toolbar arrow runs applyChanges, which
 * writes the season override, reports the changed flags in the result intent and finishes. The
 * paused and refreshPending flags defer the weather child-fragment rebuild to onResume, and
 * permissionRequestPending stops switch listeners from re-entering while code sets switch states
 * itself.
 */
package yo.host.ui.location.properties;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.android.util.DeviceInfo;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.Task2;
import rs.lib.locale.LocaleManager;
import rs.lib.time.TimeUtils;

import app.R;
import app.PermissionCallback;
import app.PermissionRequester;
import yo.host.Host;
import yo.host.LocationPermissions;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.weather.WeatherPropertiesFragment;
import yo.lib.android.BaseFragment;
import yo.lib.android.view.YoSwitch;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;

public class LocationPropertiesFragment extends BaseFragment {
	/**
	 * Root of the inflated layout; every findViewById in this class goes through it, so it must be
	 * set before refreshUi or bindHomeSection run.
	 */
	private ViewGroup contentView;
	private AlertDialog renameDialog;
	/**
	 * Starts as the intent's extra_location_id and is replaced by a location search result or by
	 * the fixed home id when the user switches away from current location.
	 */
	private String locationId;
	/**
	 * Starts as locationManager.resolveId(locationId); getResolvedInfo overwrites it with the home
	 * id's resolution while geolocation mode has a known geo location id.
	 */
	private String resolvedId;
	/**
	 * While true, the use-current switch listener returns at once and refreshUi detaches the
	 * season listener, so code can call setChecked without starting the enable or confirm flows
	 * again.
	 */
	private boolean permissionRequestPending;
	/**
	 * homeChanged, landscapeChanged and nameChanged only go from false to true; applyChanges
	 * reports them in the result intent.
	 */
	private boolean homeChanged;
	private boolean landscapeChanged;
	private boolean nameChanged;
	private boolean isHome;
	private TextView landscapeTitle;
	private TextView landscapeName;
    private String lastGeoLocationId;
    /**
     * Translated season labels in the same order as SeasonMap.SEASONS, so a picker index maps
     * straight to a season id; rebuilt on each refreshUi.
     */
    private String[] seasonNames;
    private SwitchCompat overrideSwitch;
    private TextView seasonOverrideTitle;
    private TextView seasonNameView;
    private boolean canDelete = true;
    /**
     * Season id currently shown; applyChanges writes it to the location only while overrideSwitch
     * is checked.
     */
    private String selectedSeason = null;
	private GeoLocationInfo geoLocationInfo;
	private SunMoonStateComputer solarCalculator;
	/**
	 * Set by refreshUi when it runs while paused; the first callSoon task in onResume then
	 * rebuilds the weather section and clears it.
	 */
	private boolean refreshPending = false;
	private boolean paused = false;
	/**
	 * The one landscape manifest load in flight; while non-null, getLandscapeName starts no second
	 * load. Cancelled in onReleaseResources and cleared by landscapeLoadListener.
	 */
	private Task2 landscapeLoadSignal;
    /**
     * Set when the user is sent to system or app settings; kept in the saved instance state so
     * onResume can re-check location access after the user returns.
     */
    private boolean openedPermissionsSettings;
	private LocationManager locationManager;
	private Bundle savedState;
	private YoSwitch useCurrentSwitch;
    private PermissionRequester permissionHelper;

    public LocationPropertiesFragment() {
		setLogTag("LocationPropertiesFragment");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMenuEnabled(true);
        // Created here and released in onReleaseResources; onRequestPermissionsResult forwards
        // results to it so the callback registered in enableCurrentLocation runs.
        permissionHelper = new PermissionRequester(getActivity());
    }


	@Override
	public View createContentView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		this.contentView = (ViewGroup)layoutInflater.inflate(R.layout.location_properties_layout, container, false);
		this.locationManager = Host.getInstance().getModel().getLocationManager();

		this.contentView.findViewById(R.id.advanced_section).setVisibility(BuildFlags.debugMode ? View.VISIBLE : View.GONE);

		Intent intent = this.getActivityIntent();
		this.locationId = intent.getStringExtra("extra_location_id");
		// A first resolution only; getResolvedInfo may replace it before the info is looked up.
		this.resolvedId = this.locationManager.resolveId(this.locationId);
		this.isHome = intent.getBooleanExtra("extra_is_home", false);


		if (this.savedState == null) {
			this.updateWeatherSection();
		}
		this.contentView.findViewById(R.id.home_properties).setVisibility(this.isHome? View.VISIBLE : View.GONE);
		if (this.isHome) {
			this.bindHomeSection();
		}
		// A missing LocationInfo throws only when profiling is enabled; otherwise it is logged and
		// the screen continues, which is why getCityInfo, getDisplayName and the menu all check
		// for null.
		if (this.getResolvedInfo() == null) {
			String message = "myResolvedInfo is null, myResolvedId=" + this.resolvedId + ", myLocationId=" + this.locationId + ", myIsGeoLocation=" + this.isGeoLocationMode();
			if (BuildFlags.profilingEnabled) throw new RuntimeException(message);
			AppLog.logAnalyticsAssert("LocationPropertiesActivity.onCreate(), myResolvedInfo is null", message);
		}

		// Read from the intent with false as the default, so a caller that sets no canDelete extra
		// gets false.
		this.canDelete = intent.getBooleanExtra("canDelete", false);

		this.refreshUi();
        // Restored after refreshUi so the next onResume knows whether the user came back from a
        // settings screen.
        if(savedInstanceState != null){
            this.openedPermissionsSettings = savedInstanceState.getBoolean("opened_permissions_settings", false);
        }
		return this.contentView;
	}

	@Override
	public void onReleaseResources() {
        // Releases the permission helper and cancels any landscape manifest load still running.
        this.permissionHelper.release();
        this.permissionHelper = null;

		if(this.landscapeLoadSignal != null){
			this.landscapeLoadSignal.cancel();
		}
	}

	@Override
	public void onPause() {
		// From here until onResume, refreshUi marks the weather section as pending instead of
		// committing child-fragment transactions.
		this.paused = true;
		super.onPause();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the settings flag is saved; everything else is rebuilt from the intent and the
        // LocationManager.
        outState.putBoolean("opened_permissions_settings",  this.openedPermissionsSettings);
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.location_properties_menu, menu);

		MenuItem item = menu.findItem(R.id.action_rename);
		item.setTitle(LocaleManager.translate("Rename"));
		// Rename is hidden without a resolved info because showRenameDialog reads the city info's
		// name without a null check.
		item.setVisible(this.getResolvedInfo() != null);

		item = menu.findItem(R.id.action_make_home);
		item.setTitle(LocaleManager.translate("Set as Home"));
		// After makeHome sets isHome, refreshUi calls invalidateMenu, which re-runs this method
		// and hides Set as Home.
		item.setVisible(!this.isHome);
	}

	/**
	 * Besides returning the info, it refreshes geoLocationInfo and lastGeoLocationId and, in
	 * geolocation mode with a known geo id, points resolvedId at the home location before the
	 * lookup.
	 */
	private LocationInfo getResolvedInfo() {
		this.geoLocationInfo = this.locationManager.getGeoLocationInfo();
		if (this.isGeoLocationMode() && this.geoLocationInfo.getLocationId() != null) {
			this.resolvedId = locationManager.resolveId(Location.ID_HOME);
		}
		this.lastGeoLocationId = this.locationManager.getLastGeoLocationId();
		LocationInfo info = LocationInfoCollection.geti().get(this.resolvedId);
		return info;
	}

	private LocationInfo getCityInfo() {
		// Returns null if the resolved info is null. Season and landscape settings are stored on the
		// city, not on the resolved sub-location.
		LocationInfo resolvedInfo = getResolvedInfo();
		if (resolvedInfo == null) return null;
		String cityId = Location.resolveCityId(resolvedInfo.getId());
		return LocationInfoCollection.geti().get(cityId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// The toolbar arrow acts like back: changes are applied and the screen finishes with a
		// result.
		if (item.getItemId() == android.R.id.home) {
			consumeBackPressed();
			result = true;
		} else {
			// Rename and Set as Home run their actions, but the returned value still comes from
			// super.
			if (item.getItemId() == R.id.action_rename) showRenameDialog();
			if (item.getItemId() == R.id.action_make_home) makeHome();
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        this.permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

	/**
	 * Turns geolocation off and fixes home to this screen's location; homeChanged together with
	 * the now true isHome makes applyChanges report the location as changed.
	 */
	private void makeHome() {
		LocationManager lm = Host.getInstance().getModel().getLocationManager();
		lm.setGeoLocationEnabled(false);
		lm.setFixedHomeId(this.locationId);
		
		this.homeChanged = true;
		this.isHome = true;
		this.refreshUi();
	}

	/**
	 * Opens an editable dialog prefilled with the city's name; the name is saved only when OK is
	 * pressed with a non-blank entry.
	 */
	private void showRenameDialog() {
		Activity activity = this.getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(LocaleManager.translate("Rename"));
		
		View renameContentView = LayoutInflater.from(this.getActivity()).inflate(R.layout.rename_location_dialog, null);
		final EditText nameEditText = (EditText)renameContentView.findViewById(R.id.location_name);
		nameEditText.setHint(LocaleManager.translate("Name"));
		
		final LocationInfo info = this.getCityInfo();
		String name = info.getName();
		nameEditText.setText(name);
		if (!TextUtils.isEmpty(name)) {
			// Puts the cursor at the end of the existing name.
			nameEditText.setSelection(name.length());
		}
		builder.setView(renameContentView);
		final AlertDialog dialog = builder.create();
		dialog.setOnDismissListener((dg) -> this.renameDialog = null);
		// Placeholder listeners only make the buttons exist; the real OK handler is set in onShow
		// so that an invalid name does not close the dialog automatically.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleManager.translate("Ok"), (dg, which) -> {});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleManager.translate("Cancel"), (dg, which) -> {});
		dialog.setOnShowListener((dg) -> {
            Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener((v) -> {
                String name1 = nameEditText.getText().toString();
                if (!TextUtils.isEmpty(name1)) {
                    // Only non-empty text is trimmed; for example "  Oslo " becomes "Oslo", and "
                    // " becomes "", which fails the check below and leaves the dialog open.
                    name1 = name1.trim();
                }
                boolean isValid = !name1.isEmpty();
                if (!isValid) return;
                // nameChanged is set only when the text differs, but an unchanged name is still
                // applied and the UI refreshed.
                if (!info.getName().equals(name1)) {
                    nameChanged = true;
                }
                info.setName(name1);
                info.apply();
                refreshUi();
                dialog.dismiss();
            });

            InputMethodManager manager = (InputMethodManager) b.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Shows the keyboard as soon as the dialog appears.
            manager.showSoftInput(nameEditText, 0);
        });
		dialog.show();
		this.renameDialog = dialog;
    
		// The keyboard call is posted so it runs after the focus change has finished.
		nameEditText.setOnFocusChangeListener((v, hasFocus) -> v.post(() -> {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (hasFocus) {
                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            } else {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }));

		// Focus is requested after the listener is installed, so the listener shows the keyboard.
		nameEditText.requestFocus();
    }

	private void bindHomeSection() {
		ImageView imageView = (ImageView)this.contentView.findViewById(R.id.image_home);
		
		boolean isCurrent = this.isGeoLocationMode();
		boolean hasAccess = DeviceInfo.hasPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
		
		// The near-me icon needs both geolocation mode and the fine location permission; either
		// missing shows the home icon.
		int imageId = isCurrent && hasAccess ? R.drawable.ic_near_me_grey_24dp : R.drawable.ic_home_grey600_24dp;
		imageView.setImageResource(imageId);
		
		Button changeButton = (Button)this.contentView.findViewById(R.id.change_button);
		changeButton.setOnClickListener((v) -> openSearch());
		changeButton.setText(LocaleManager.translate("Change"));
		
		this.useCurrentSwitch = (YoSwitch)this.contentView.findViewById(R.id.use_current);
		YoSwitch useCurrentSwitch = this.useCurrentSwitch;
		useCurrentSwitch.setText(LocaleManager.translate("Use current location"));
		// The listener is removed before setChecked so the programmatic state change does not
		// start the enable or fixed-home flows.
		useCurrentSwitch.setOnCheckedChangeListener(null);
		// Shows on only when geolocation mode is on, the permission is held and system location is
		// enabled.
		useCurrentSwitch.setChecked(isCurrent && hasAccess && locationManager.isAndroidGeoLocationEnabled());
		this.useCurrentSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (this.permissionRequestPending) return;

            if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && DeviceInfo.isPermissionBlocked(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Location permission is blocked for the app
                showOpenSettingsDialog();
                // This reset is not wrapped in permissionRequestPending, so the listener runs
                // again with false and calls useFixedHomeLocation.
                useCurrentSwitch.setChecked(false);
            } else if(isChecked && !this.locationManager.isAndroidGeoLocationEnabled()){
                // Location service is off for all apps, open the location settings
                this.openedPermissionsSettings = true;
                DeviceInfo.openLocationSettings(this.getActivity());
                // The flag is set around setChecked(false) so the nested listener call returns
                // early and the home stays as it is.
                this.permissionRequestPending = true;
                useCurrentSwitch.setChecked(false);
                this.permissionRequestPending = false;
            }else if (isChecked) {
                // All is good, we can use current location
                enableCurrentLocation();
            } else {
                // Switch is off
                useFixedHomeLocation();
            }
        });

		TextView nameTextView = (TextView)this.contentView.findViewById(R.id.name_home);
		nameTextView.setText(this.getHomeTitle());


	}

    /**
     * Asks the user to allow location access in the app's system settings; the positive button
     * opens that screen and sets openedPermissionsSettings so onResume re-checks on return.
     */
    private void showOpenSettingsDialog()
    {
        final FragmentActivity activity = this.getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(LocaleManager.translate("Location access restricted for YoWindow.")
                + " "  + LocaleManager.translate("Enable location access in YoWindow system settings."));
        builder.setPositiveButton(LocaleManager.format("Open {0}", LocaleManager.getOptionsLabel()), (p1, p2) -> {
            Intent intent = DeviceInfo.createAppSettingsIntent(getActivity());
            startActivity(intent);
            this.openedPermissionsSettings = true;
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
	 * Returns the home location title, or 'Home ?' when it is unknown
	 */
	private String getHomeTitle() {
		LocationInfo info = this.getResolvedInfo();
		String name = null;
		if (info != null) {
			// formatTitleWithSubtitle may also give null, which falls through to the Home ? text.
			name = info.formatTitleWithSubtitle();
		}
		if (name == null) {
			name = LocaleManager.translate("Home") + " ?";
		}
		return name;
	}
	
	/**
	 * Three cases: system location off opens location settings; without the permission, a
	 * request goes through permissionHelper and calls back here on
	 * grant; otherwise current location is turned on right away.
	 */
	private void enableCurrentLocation() {
	    // Set first so that every setChecked call in the branches below reaches the switch
	    // listener while it is guarded.
	    this.permissionRequestPending = true;

		if(!this.locationManager.isAndroidGeoLocationEnabled()){
            YoSwitch yoSwitch = (YoSwitch)this.contentView.findViewById(R.id.use_current);
            yoSwitch.setChecked(false);
            this.permissionRequestPending = false;
            // Without an activity for location source settings, the exception is swallowed and the
            // switch simply stays off.
            try {
                Intent intent =  new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            } catch(ActivityNotFoundException e) {
            }
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !DeviceInfo.hasPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {

            final String[] permissions = LocationPermissions.getPermissions();

            // Request code 2 is handled by permissionHelper, not by onActivityResult.
            this.permissionHelper.requestPermissions(2, permissions, new PermissionCallback() {
                @Override
                public void onPermissionResult(int[] grantResults)
                {
                    // Only the first result counts; an empty array, as from a dismissed request,
                    // is treated as denied.
                    boolean permissionGranted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if(permissionGranted){
                        // Re-entering re-checks system location and the permission, so a granted
                        // request normally ends in the last branch.
                        enableCurrentLocation();
                    }else{
                        YoSwitch yoSwitch = (YoSwitch)LocationPropertiesFragment.this.contentView.findViewById(R.id.use_current);
                        yoSwitch.setChecked(false);
                    }
                    LocationPropertiesFragment.this.permissionRequestPending = false;
                }
            });
        }else {
            this.locationManager.setGeoLocationEnabled(true);
            this.homeChanged = true;
            // Called for its side effect: in geolocation mode it moves resolvedId to the home
            // resolution before refreshUi reads it.
            getResolvedInfo();
            refreshUi();
            this.permissionRequestPending = false;

            String homeTitle = getHomeTitle();
            // Confirms the switch with a toast such as Current Location: followed by the resolved
            // home title.
            String message = LocaleManager.translate("Current Location") + ": " + homeTitle;
            Toast.makeText(this.getActivity(), message, Toast.LENGTH_SHORT).show();
        }
	}

	private void openSearch() {
		String query = "";
		// Request code 3 routes the search result to handleLocationResult.
		int requestCode = 3;
		this.startLocationSearch(query, requestCode);
	}

	/**
	 * Opens the location search screen
	 */
	private void startLocationSearch(String query, int requestCode) {
		Intent intent = new Intent(this.getActivity(), LocationSearchActivity.class);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra("query", query);
		String serverUrl = YoServer.geti().locationServerUrl;
        // Without a location server URL the search screen is not opened at all and only an assert
        // is logged.
        if(serverUrl == null){
            AppLog.assertFailed("locationServerUrl is null, skipped");
            return;
        }
		intent.putExtra("extraServerUrl", serverUrl);
		// Passes the normalized app locale so results can come back in the UI language.
		intent.putExtra("extraLanguage", LocaleManager.normalizeLocale(LocaleManager.getLocale()));
		startActivityForResult(intent, requestCode);
	}

	/**
	 * The result of this action is handled in {@link #handleLandscapeResult(int, Intent)}
	 */
	private void openLandscapeSelector() {
		Intent intent = new Intent();
		intent.putExtra("locationId", this.locationId);
		intent.putExtra("resolvedLocationId", this.resolvedId);
		// The currently resolved landscape is sent so the organizer can show it as selected;
		// request code 2 comes back through dispatchActivityResult.
		String id = Host.getInstance().getModel().resolveLandscapeId(this.locationId);
		intent.putExtra("selectedLandscapeId", id);
		intent.setClass(this.getActivity(), LandscapeOrganizerActivity.class);
		intent.putExtra("extra_landscape_selection_mode", true);
		this.startActivityForResult(intent, 2);
	}
	
	/**
	 * Kept as fields so each refreshUi attaches the same listener instances.
	 */
	private View.OnClickListener onLandscapeClickListener = (v) -> openLandscapeSelector();

	/**
	 * Tapping the season title or name opens the season picker in checkActivityReady.
	 */
	private View.OnClickListener onSeasonClickListener = (v) -> this.checkActivityReady();

	/**
	 * Turning the switch off just disables the season views. Turning it on asks for confirmation:
	 * OK enables the views and opens the picker, while Cancel or back sets the switch off, which
	 * calls this listener again with the off branch.
	 */
	private CompoundButton.OnCheckedChangeListener seasonOverrideListener =  new CompoundButton.OnCheckedChangeListener(){
        @Override
        @SuppressLint("NewApi")
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(!overrideSwitch.isChecked()) {
                setSeasonEnabled(false);
                return;
            }
            String questionTitle = LocaleManager.translate("Warning").toUpperCase();
            String locationTitle = LocationPropertiesFragment.this.getResolvedInfo().formatTitle();
            // In geolocation mode the question names Current Location instead of the city title.
            String location = LocationPropertiesFragment.this.isGeoLocationMode()? LocaleManager.translate("Current Location") : locationTitle;
            String questionMessage = LocaleManager.format("Do you really want to override the season for {0}?", location) ;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(questionMessage);
            builder.setTitle(questionTitle);
            builder.setPositiveButton("OK", (dialog, index) -> {
                setSeasonEnabled(true);
                checkActivityReady();
            });
            builder.setNegativeButton(LocaleManager.translate("Cancel"), (dialog, index) -> dialog.cancel());
            builder.setOnCancelListener((dialog) -> overrideSwitch.setChecked(false));
            AlertDialog alert = builder.create();
            alert.show();
        }
    };
	
	/**
	 * Shows the season list with selectedSeason preselected by its index in SeasonMap.SEASONS;
	 * indexOf returns -1 when it is absent, so nothing is checked. A choice only updates the
	 * screen, and the location itself is written in applyChanges.
	 */
	protected void checkActivityReady() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		int id = SeasonMap.SEASONS.indexOf(this.selectedSeason);
		
		builder.setTitle(LocaleManager.translate("Override current season"));
		builder.setSingleChoiceItems(this.seasonNames, id, (dialog, index) -> {
            selectSeason(index);
            dialog.dismiss();
        });
		// Backing out of the picker also turns the override switch off.
		builder.setOnCancelListener((dialog) -> overrideSwitch.setChecked(false));
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void selectSeason(int seasonIndex) {
		// seasonIndex comes from the picker, whose seasonNames array has the same order as
		// SEASONS.
		this.selectedSeason = SeasonMap.SEASONS.get(seasonIndex);
	    this.seasonNameView.setText(LocaleManager.translate(SeasonMap.SEASON_NAMES.get(this.selectedSeason)));
	}
	
	/**
	 * Only greys out the season title and name; the override switch itself stays usable.
	 */
	private void setSeasonEnabled(boolean v) {
		this.seasonOverrideTitle.setEnabled(v);
		this.seasonNameView.setEnabled(v);
	}

	@Override
	public void onResume() {
		this.paused = false;
		// The callSoon tasks run on the main thread after this method returns, once resume is
		// done; this one builds the weather section if a refresh was deferred while paused.
		Engine.getInstance().mainThreadController.callSoon(()->{
            if(!refreshPending) return null;
            updateWeatherSection();
            refreshPending = false;
            return null;
        });

        // After a return from settings on API 23+, if the switch is off, location permission is no
        // longer blocked and system location is on, the switch is turned on; its listener then
        // runs enableCurrentLocation. The flag is cleared first so this happens once per settings
        // visit.
        Engine.getInstance().mainThreadController.callSoon(() -> {
            if(!openedPermissionsSettings)return null;

            openedPermissionsSettings = false;
            if(!useCurrentSwitch.isSwitchedOn() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                boolean permissionRevoked = DeviceInfo.isPermissionBlocked(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                boolean systemGeoLocationEnabled = locationManager.isAndroidGeoLocationEnabled();
                if(!permissionRevoked && systemGeoLocationEnabled){
                    useCurrentSwitch.setChecked(true);
                }
            }
            return null;
        });
		super.onResume();
	}

	@Override
	public boolean consumeBackPressed() {
		this.applyChanges();
		return true;
	}

	private void applyChanges() {
		Intent intent = new Intent();
		// A null season while the override switch is off clears any stored override when written
		// below.
		String season = null;
		if (overrideSwitch.isChecked()){
			season = this.selectedSeason;
		}
		LocationInfo info = this.getCityInfo();
		// In geolocation mode the override goes to geoLocationInfo; otherwise to the city info,
		// and it is skipped if there is no info.
		if (this.isGeoLocationMode()) {
			this.geoLocationInfo.setSeasonId(season);
			this.geoLocationInfo.apply();
		} else if (info != null) {
			info.setSeasonId(season);
			info.apply();
		}
		intent.putExtra("extra_location_id", this.locationId);
		// The location counts as changed only on the home screen; for example, a search result
		// picked for a non-home location sets homeChanged, but this extra is false.
		intent.putExtra("exta_location_changed", this.homeChanged && this.isHome);
		intent.putExtra("extra_location_renamed", this.nameChanged);
		intent.putExtra("extra_landscape_changed", this.landscapeChanged);
		
		WeatherPropertiesFragment child = (WeatherPropertiesFragment)this.getChildFragmentManager().findFragmentById(R.id.weather_section);
		if (child != null) {
			// The weather child, when present, adds its own ids to the result.
			child.addLocationIdToIntent(intent);
		}
		
		LocationManager lm = this.locationManager;
		lm.invalidate();
		lm.apply();
		
		// The result is always RESULT_OK, even when nothing changed; the flags above tell the
		// caller what to reload.
		this.finishWithResult(Activity.RESULT_OK, intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		dispatchActivityResult(requestCode, resultCode, data);
	}
		
	private void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 2 is the landscape organizer and 3 the location search; other codes are ignored.
		switch (requestCode) {
		case 2: 
			this.handleLandscapeResult(resultCode, data);
			break;
		case 3: 
			this.handleLocationResult(resultCode, data);
			break;
		default:
			break;
		}
	}
	
	private void handleLocationResult(int resultCode, Intent data) {
		// A cancelled search or one without data leaves everything unchanged.
		if (data == null || resultCode != Activity.RESULT_OK) return;
		String selectedLocationId = data.getStringExtra("extraLocationId");
		this.locationId = selectedLocationId;
		// The picked id is used as is, without resolveId.
		this.resolvedId = this.locationId;
		this.homeChanged = true;
		// Only the home screen makes the pick the fixed home and turns geolocation off.
		if (this.isHome) {
			LocationManager lm = Host.getInstance().getModel().getLocationManager();
			lm.setGeoLocationEnabled(false);
			this.locationManager.setFixedHomeId(selectedLocationId);
			lm.setFixedHomeId(selectedLocationId);
		}
		this.refreshUi();
	}
	
	/**
	 * Called when the use-current switch goes off: the screen returns to the stored fixed home id
	 * and geolocation is disabled.
	 */
	private void useFixedHomeLocation(){
		LocationManager lm = Host.getInstance().getModel().getLocationManager();
        String homeId = lm.getFixedHomeId();
        this.locationId = homeId;
        this.resolvedId = this.locationId;

        lm.setGeoLocationEnabled(false);
        this.locationManager.setFixedHomeId(homeId);
        this.homeChanged = true;
        this.refreshUi();
    }


    /**
     * Rebuilds every section from current state and is called after each change. getCityInfo runs
     * before geoLocationInfo is read, so that field is fresh.
     */
    private void refreshUi() {
        boolean isGeoLocationMode;
        if (this.paused) {
            this.refreshPending = true;
        } else {
            this.updateWeatherSection();
        }
        this.invalidateMenu();
		this.setActivityTitle(this.getDisplayName());

		TextView textView = (TextView) this.contentView.findViewById(R.id.weatherCaption);
		textView.setText(LocaleManager.translate("Weather"));

		View landscapeSectionView = this.contentView.findViewById(R.id.landscape_label);
		landscapeSectionView.setOnClickListener(onLandscapeClickListener);
		this.landscapeTitle = (TextView) this.contentView.findViewById(R.id.landscape_title);
		this.landscapeTitle.setText(LocaleManager.translate("Landscape"));
		this.landscapeName = (TextView) this.contentView.findViewById(R.id.landscape_name);
		this.landscapeName.setText(this.getLandscapeName());

		LocationInfo info = this.getCityInfo();


        boolean isProfiling = BuildFlags.profilingEnabled && info != null;
        textView = (TextView)this.contentView.findViewById(R.id.advancedCaption);
        textView.setText(LocaleManager.translate("Advanced"));

        // The season override row shows only in profiling builds and only when a city info exists.
        this.contentView.findViewById(R.id.season_override).setVisibility(isProfiling ? View.VISIBLE : View.GONE);

        TextView seasonOverrideCaption = (TextView) this.contentView.findViewById(R.id.title_season_override);
        this.seasonOverrideTitle = seasonOverrideCaption;
        seasonOverrideCaption.setText( LocaleManager.translate("Override current season"));
        this.seasonOverrideTitle.setOnClickListener(this.onSeasonClickListener);

        String seasonOverrideId = null;
        // The season comes from geoLocationInfo in geolocation mode, otherwise from the city, and
        // falls back to summer when there is no info.
        if (this.isGeoLocationMode()) {
            seasonOverrideId = this.geoLocationInfo.getSeasonId();
        } else if (info != null) {
            seasonOverrideId = info.getSeasonId();
        } else {
            seasonOverrideId = SeasonMap.SEASON_SUMMER;
        }
        this.selectedSeason = seasonOverrideId;
        // No stored override shows winter as the default choice, while the switch below stays off.
        if (this.selectedSeason == null){
            this.selectedSeason = SeasonMap.SEASON_WINTER;
        }
        String seasonName = SeasonMap.SEASON_NAMES.get(this.selectedSeason);
        TextView seasonNameView = (TextView) this.contentView.findViewById(R.id.season_name);
        seasonNameView.setOnClickListener(this.onSeasonClickListener);
        this.seasonNameView = seasonNameView;

        // A season id with no entry in SEASON_NAMES hides the name view.
        this.seasonNameView.setVisibility(seasonName != null ? View.VISIBLE : View.GONE);
        if (seasonName != null) {
            this.seasonNameView.setText(LocaleManager.translate(seasonName));
        }
        // Here this local holds whether a season override is stored, and it drives the switch and
        // the enabled state; for example, a city with seasonId null gives an unchecked switch,
        // disabled views and Winter shown.
        isGeoLocationMode = seasonOverrideId != null;
        overrideSwitch = (SwitchCompat) this.contentView.findViewById(R.id.override_season);
        // While a permission request is pending, the listener is removed so the setChecked below
        // does not run seasonOverrideListener; it is reattached right after.
        if(permissionRequestPending){
            this.overrideSwitch.setOnCheckedChangeListener(null);
        }
        this.overrideSwitch.setChecked(isGeoLocationMode);
        this.overrideSwitch.setOnCheckedChangeListener(this.seasonOverrideListener);
        this.setSeasonEnabled(isGeoLocationMode);

        this.seasonNames = new String[SeasonMap.SEASONS.size()];
        int n = SeasonMap.SEASONS.size();

        for (int i = 0; i < n; i++) {
            String season = SeasonMap.SEASONS.get(i);
            this.seasonNames[i] = LocaleManager.translate(SeasonMap.SEASON_NAMES.get(season));
        }

        // The location id block shows in debug builds or with strict checks, with resolvedId
        // passed through stripGn.
        boolean debugMode = BuildFlags.debugMode || AppLog.strictChecks;
        this.contentView.findViewById(R.id.locationIdBlock).setVisibility(debugMode ? View.VISIBLE : View.GONE);
        if (debugMode) {
            textView = (TextView) this.contentView.findViewById(R.id.locationIdLabel);
            String locationIdCaption = LocaleManager.translate("Location ID");
            textView.setText(locationIdCaption);
            TextView locationIdView = (TextView)this.contentView.findViewById(R.id.locationId);
            locationIdView.setText(LocationUtil.stripGn(this.resolvedId));
            locationIdView.setVisibility(!debugMode ? View.GONE : View.VISIBLE);
        }

        // Re-run so the home icon, switch and title follow mode or id changes.
        this.bindHomeSection();
    }

    /**
     * In geolocation mode the weather child is removed and the caption hidden; otherwise a new
     * WeatherPropertiesFragment replaces the old one. The commits are asynchronous fragment
     * transactions, which is why onPause defers this.
     */
    private void updateWeatherSection(){
        boolean isGeoLocation = this.isGeoLocationMode();
        // hide 'Weather' title when the current location is used
        View view = this.contentView.findViewById(R.id.weatherCaption);
        view.setVisibility(isGeoLocation ? View.GONE : View.VISIBLE);
        if (isGeoLocation) {
            WeatherPropertiesFragment fragment = (WeatherPropertiesFragment) this.getChildFragmentManager().findFragmentById(R.id.weather_section);
            if (fragment != null) {
                this.getChildFragmentManager().beginTransaction().remove(fragment).commit();
            }
        } else {
            WeatherPropertiesFragment child = new WeatherPropertiesFragment();
            Bundle arguments = new Bundle();
            arguments.putString("extra_location_id", this.locationId);
            arguments.putBoolean("isGeoLocation", this.isGeoLocationMode());
            LocationInfo locationInfo = this.getResolvedInfo();
            if (locationInfo == null) AppLog.assertLabeled("locationInfo is null, myResolvedId=" + resolvedId);
            // A null locationInfo, which the assert above only logs, counts as day.
            arguments.putBoolean("isNight", locationInfo != null && isNight(TimeUtils.getNow(), locationInfo));
            // Default current and forecast provider ids are resolved for locationId, not
            // resolvedId.
            arguments.putString("defaultCurrentProviderId", locationManager.resolveDefaultProviderId(this.locationId, "current"));
            arguments.putString("defaultForecastProviderId", locationManager.resolveDefaultProviderId(this.locationId, "forecast"));
            child.setArguments(arguments);
            this.getChildFragmentManager().beginTransaction().replace(R.id.weather_section, child).commit();
        }
    }

    private String getDisplayName() {
		LocationInfo info = this.getResolvedInfo();
		// Checks run in order: Current Location in geolocation mode, then Home, then the info's
		// name, with "?" when there is no info.
		return this.isGeoLocationMode() ? LocaleManager.translate("Current Location") : this.isHome ? LocaleManager.translate("Home") : info != null ? info.getName() : "?";
	}

	private boolean isGeoLocationMode() {
		// Only the home screen can be in geolocation mode, whatever the LocationManager setting
		// is.
		return this.isHome && this.locationManager.isGeoLocationEnabled();
	}

	/**
	 * Gives Default when no landscape is resolved and the translated manifest name when the
	 * manifest is known. Otherwise it gives an empty string, and for a remote id it starts a
	 * single manifest load; landscapeLoadListener calls this method again when the load finishes.
	 * A local id without a manifest stays empty.
	 */
	private String getLandscapeName() {
		String locationId = this.locationId;
        String selectedLandscapeId = Host.getInstance().getModel().resolveLandscapeId(locationId);
        String name = LocaleManager.translate("Default");
		if(selectedLandscapeId == null)
			return name;

		LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(selectedLandscapeId);
		if(landscapeInfo != null && landscapeInfo.getManifest() != null) {
            name = LocaleManager.translate(landscapeInfo.getManifest().getName());
        }else {
			name = "";
			if(LandscapeInfo.isRemote(selectedLandscapeId)){
				// load remote landscape manifest to get title for locale
				if( this.landscapeLoadSignal == null  ) {
					Task2 task = new LandscapeManifestLoadTask(selectedLandscapeId);
					task.getOnFinishSignal().add(this.landscapeLoadListener);
					this.landscapeLoadSignal = task;
					task.start();
				}
			}
		}
		return name;
	}

	private void handleLandscapeResult(int resultCode, Intent data) {
		// Proceeds whenever the data carries selectedLandscapeId, whatever the result code; the
		// choice is stored on the city info.
		if (data == null) return;

		String landscapeId = data.getStringExtra("selectedLandscapeId");
		if (landscapeId == null) return;

		this.landscapeChanged = true;
		LocationInfo info = this.getCityInfo();
		if (info != null) {
			info.setLandscapeId(landscapeId);
			info.apply();
		}
		
		// May start a remote manifest load, so the label can stay blank until it finishes.
		this.landscapeName.setText(this.getLandscapeName());
	}

    public boolean isNight(long time, LocationInfo locationInfo) {
        SunMoonStateComputer st = this.getSolarCalculator();
        st.setTime(time);
        // Night is a sun elevation below zero; for example, -3 counts as night and 0.5 as day.
        return st.getSunPosition(locationInfo.getEarthPosition()).elevation < 0;
    }

    public SunMoonStateComputer getSolarCalculator() {
        // Created on first use and reused by every later isNight call.
        if (this.solarCalculator == null) {
            this.solarCalculator = new SunMoonStateComputer();
        }
        return this.solarCalculator;
    }

    /**
     * Runs when the manifest task finishes: it detaches itself, clears landscapeLoadSignal so a
     * later getLandscapeName may start a new load, and on success re-reads the label; on failure
     * the label stays empty.
     */
    private Listener landscapeLoadListener = new Listener() {

        @Override
        public void onEvent(Object data){
            handleFinish((Event)data);
        }

        public void handleFinish(Event event){
            // A local reference is kept because the field is cleared before the success check.
            Task2 l = landscapeLoadSignal;
            landscapeLoadSignal.getOnFinishSignal().remove(LocationPropertiesFragment.this.landscapeLoadListener);
            landscapeLoadSignal = null;
            if(l.isSuccess()){
                landscapeName.setText(getLandscapeName());
            }
        }
    };
}
