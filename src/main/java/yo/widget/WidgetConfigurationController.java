/*
 * Drives the widget configuration screen. It takes a snapshot of the host model's widget settings
 * and clones it into an edited copy that also holds this widget's WidgetInfo. Every switch, the
 * seek bar, the theme picker and the location picker write into that copy and redraw a
 * non-interactive preview built from a WidgetController2's remote views. The setters must run
 * before initViews, which reads them, and release runs last. Saving happens in buildResultIntent,
 * which copies the edited global values back into the host model. For a new widget it also builds
 * the result intent; for an existing one it runs on stop.
 */
package yo.widget;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import rs.lib.AppLog;
import rs.lib.android.util.ViewMatrixUtil;
import rs.lib.core.event.Listener;
import rs.lib.locale.LocaleManager;
import rs.lib.util.ObjectUtils;

import app.PermissionRequester;
import app.R;
import yo.host.BackgroundLocationPermission;
import yo.host.Host;
import yo.host.ui.location.LocationPickerActivity;
import yo.lib.android.view.YoSwitch;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.weather.LocationWeather;
import yo.widget.forecast.ForecastWidgetController;

public class WidgetConfigurationController {

    private final Activity activity;

    private TextView locationNameView;

    /**
     * Theme picker that gets the saved settings and the edited copy; its styleListener and
     * themeListener are wired to the handlers below at the end of initViews.
     */
    private final ThemePickerController settingsEditor;

    /**
     * Tells that we just re-configuring existing widget.
     */
    private boolean isReconfigure;

    /**
     * Snapshot read from the host model in initViews; it supplies initial switch states and the
     * defaults for icon set and controls.
     */
    private WidgetSettings savedSettings;

    /**
     * Clone of savedSettings plus this widget's WidgetInfo; every control writes here and the
     * preview is styled from it, so lookups by widgetId on it always find this widget.
     */
    private WidgetSettings editedSettings;

    /**
     * Preview controller created in setUpPreview and disposed in release; updateWidgetPreview
     * dereferences it, so redraws must not run while it is null.
     */
    private WidgetController2 preview;

    private boolean isNewWidget;

    private int widgetId;

    /**
     * Starts as ID_HOME for a new widget or the widget's stored location, changes on picker
     * results, and is sent back as the selectedId extra.
     */
    private String selectedLocationId;

    private int widgetType;

    private PermissionRequester permissionHelper;

    private YoSwitch showControlsSwitch;

    private SeekBar alphaSeekBar;

    /**
     * Set only while the background-location warning is pending; dialogListener clears it.
     */
    private BackgroundLocationPermission dialog;

    private Listener<String> locationListener = new Listener<String>() {
        // Registered on the picker's styleListener, so the string received is an icon set name.
        @Override
        public void onEvent(String data) {
            onIconSetSelected(data);
        }

        public void onIconSetSelected(String iconSet) {
            editedSettings.setIconSet(iconSet);
            updateWidgetPreview();
        }
    };

    private Listener<Integer> alphaListener = new Listener<Integer>() {
        @Override
        public void onEvent(Integer scene) {
            onAlphaChanged(scene);
        }

        // A scene value of 2 leaves the seek bar alone; any other value moves it to match the
        // edited alpha, e.g. alpha 0.25 gives progress round(0.75 × 100) = 75, which in turn fires
        // the seek bar listener whenever the progress actually changes.
        public void onAlphaChanged(Integer scene) {
            if (2 != scene) {
                alphaSeekBar.setProgress((int) Math.round((1 - editedSettings.getBackgroundAlpha()) * 100));
            }
            if (preview != null) {
                refreshForecast();
                updateWidgetPreview();
            }
        }
    };

    private YoSwitch boldFontSwitch;

    private YoSwitch showLocationSwitch;
    private YoSwitch roundedCornersSwitch;

    private Listener dialogListener = new Listener() {
        @Override
        public void onEvent(Object data) {
            // A result of 3 keeps the screen open; any other result finishes and returns the
            // configuration.
            int value = dialog.getResult();
            dialog = null;
            if (value != 3) {
                finishWithResult();
            }
        }
    };

    /**
     * Options that show or hide sections; if never replaced, all flags are false, so the font
     * section, show-location switch and controls switch stay hidden.
     */
    private WidgetDisplayOptions widgetSettings = new WidgetDisplayOptions();

    public WidgetConfigurationController(Activity activity) {
        this.activity = activity;
        permissionHelper = new PermissionRequester(activity);
        settingsEditor = new ThemePickerController(activity);
    }

    public void setNewWidget(boolean isNewWidget) {
        this.isNewWidget = isNewWidget;
    }

    public void initViews() {

        TextView locationTitle = (TextView) activity.findViewById(R.id.location_title);
        locationTitle.setText(LocaleManager.translate("Location"));
        // When reconfiguring, the location row is hidden and updateLocationName leaves it
        // untouched.
        locationTitle.setVisibility(isReconfigure ? View.GONE : View.VISIBLE);

        locationNameView = (TextView) activity.findViewById(R.id.location_name);
        locationNameView.setOnClickListener(v -> openLocationPicker());

        activity.findViewById(R.id.location_property).setVisibility(isReconfigure ? View.GONE : View.VISIBLE);

        activity.findViewById(R.id.font_section).setVisibility(widgetSettings.showFontSection ? View.VISIBLE : View.GONE);
        boldFontSwitch = (YoSwitch) activity.findViewById(R.id.bold_font);
        boldFontSwitch.setText(LocaleManager.translate("Bold font"));
        showLocationSwitch = (YoSwitch) activity.findViewById(R.id.show_location);
        showLocationSwitch.setVisibility(widgetSettings.showLocation ? View.VISIBLE : View.GONE);
        if(!isReconfigure) {
            showLocationSwitch.setText(LocaleManager.translate("Show Location"));
            showLocationSwitch.setChecked(true);
        }
        showControlsSwitch = (YoSwitch) activity.findViewById(R.id.show_controls_switch);
        showControlsSwitch.setText(LocaleManager.translate("Show controls"));
        showControlsSwitch.setVisibility(widgetSettings.showControls ? View.VISIBLE : View.GONE);
        // Reconfiguring hides the controls switch regardless of the display options.
        if(isReconfigure) showControlsSwitch.setVisibility(View.GONE);
        TextView weatherIconsLabel = (TextView) activity.findViewById(R.id.weather_icons_label);
        weatherIconsLabel.setText(LocaleManager.translate("Weather icons"));
        TextView themeLabel = (TextView) activity.findViewById(R.id.theme_label);
        themeLabel.setText(LocaleManager.translate("Theme"));

        savedSettings = Host.getInstance().getModel().getWidgetSettings();
        WidgetInfo widgetInfo = savedSettings.getWidgetById(this.widgetId);
        // With no stored entry, a new WidgetInfo for this id and type at the home location is
        // made; it lives only in the edited copy until the host is told on finish.
        if(savedSettings.getWidgetById(widgetId) == null) {
            widgetInfo = new WidgetInfo(widgetId, this.widgetType, Location.ID_HOME);
        }
        // Initial states are set before each listener is attached, so setup does not fire
        // updateWidgetPreview while preview is still null.
        boldFontSwitch.setChecked(savedSettings.boldFont);
        boldFontSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            editedSettings.boldFont = isChecked;
            updateWidgetPreview();
        });
        showLocationSwitch.setChecked(widgetInfo.showLocation);
        showLocationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            editedSettings.getWidgetById(widgetId).showLocation = isChecked;
            updateWidgetPreview();
        });
        // The edited copy is made after the switches read their initial values from savedSettings;
        // the listeners read editedSettings only when they fire.
        editedSettings = (WidgetSettings) savedSettings.clone();
        editedSettings.addWidget(widgetInfo);
        settingsEditor.setSettings(savedSettings);
        settingsEditor.setColorSettings(editedSettings);
        settingsEditor.bindViews();
        // A new widget takes the global showControls default, forced off for type 3, and writes it
        // into its WidgetInfo; an existing widget shows its own stored flag.
        if(isNewWidget) {
            boolean show = savedSettings.showControls;
            if (widgetType == 3) {
                show = false;
            }
            showControlsSwitch.setChecked(show);
            widgetInfo.setShowControls(show);
        } else {
            showControlsSwitch.setChecked(widgetInfo.getShowControls());
        }
        showControlsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            WidgetInfo widgetInfo1 = editedSettings.getWidgetById(widgetId);
            widgetInfo1.setShowControls(isChecked);
            updateWidgetPreview();
        });

        alphaSeekBar = (SeekBar) activity.findViewById(R.id.background_alpha_seekBar);

        String iconSet = null;
        // Uses the saved icon set when one exists; with more than one widget and none saved,
        // "shape" is chosen.
        if(savedSettings.hasIconSet()) {
            iconSet = savedSettings.getIconSet();
        }
        boolean hasMultipleWidgets = savedSettings.getWidgets().size() > 1;
        if(hasMultipleWidgets && iconSet == null) {
            iconSet = "shape";
        }
        settingsEditor.setStyle(iconSet);

        settingsEditor.setStyle(savedSettings.getIconSet());

        TextView backgroundAlphaLabel = (TextView) activity.findViewById(R.id.background_alpha_label);
        backgroundAlphaLabel.setText(LocaleManager.translate("Transparency"));
        roundedCornersSwitch = (YoSwitch) activity.findViewById(R.id.rounded_corners);
        roundedCornersSwitch.setChecked(savedSettings.roundedCorners);
        roundedCornersSwitch.setText(LocaleManager.translate("Rounded corners"));
        roundedCornersSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            editedSettings.roundedCorners = isChecked;
            refreshForecast();
            updateWidgetPreview();
        });
        // Only new widgets get the button; existing widgets are saved by onStop instead.
        activity.findViewById(R.id.create_widget_button).setVisibility(isNewWidget ? View.VISIBLE : View.GONE);
        // The seek bar is set up before the preview, and the picker listeners are attached last,
        // because both handlers redraw the preview and need it to exist.
        setUpSeekBar();
        setUpPreview();
        settingsEditor.styleListener.add(locationListener);
        settingsEditor.themeListener.add(alphaListener);
    }

    public void onStop() {
        // For existing widgets leaving the screen saves the settings; the returned intent is
        // discarded.
        if (!isNewWidget) {
            buildResultIntent();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onColorChanged(int id, int color) {
        // The forecast preview is refreshed first; an id of background_color sets the background
        // and any other id sets the text color.
        refreshForecast();
        if (id == R.id.background_color) {
            setBackgroundColor(color);
        } else {
            setTextColor(color);
        }
    }

    private void setTextColor(int color) {
        editedSettings.textColor = color;
        settingsEditor.setTextColor(color);
        updateWidgetPreview();
    }

    private void setBackgroundColor(int color) {
        editedSettings.backgroundColor = color;
        settingsEditor.setBackgroundColor(color);
        updateWidgetPreview();
    }

    private void openLocationPicker() {
        Intent intent = new Intent(activity, LocationPickerActivity.class);
        // Request code 2 is the one onActivityResult accepts; the zero transitions disable the
        // open animation.
        activity.startActivityForResult(intent, 2);
        activity.overridePendingTransition(0, 0);
    }

    private void setUpPreview() {
        ImageView backgroundView = (ImageView) activity.findViewById(R.id.preview_background);
        // When the wallpaper can be read it becomes the preview backdrop; otherwise the layout's
        // own background stays.
        Drawable wallpaper = loadWallpaper();
        if (wallpaper != null) {
            backgroundView.setImageDrawable(wallpaper);
        }
        WidgetInfo widgetInfo = editedSettings.getWidgetById(widgetId);
        // The host builds the controller matching widgetType; it is made inactive and
        // non-interactive, and each of its events triggers a redraw.
        preview = Host.getInstance().getWidget().createController(activity, widgetType, widgetInfo);
        preview.setStyle(editedSettings);
        preview.setActive(false);
        preview.setInteractive(false);
        preview.dispatcher.add(event -> updateWidgetPreview());
        preview.start();
        updateWidgetPreview();
    }

    private Drawable loadWallpaper() {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
        Drawable result = null;
        try {
            result = wallpaperManager.getDrawable();
        } catch (Exception e) {
        }
        return result;
    }

    private void updateWidgetPreview() {
        ViewGroup preview = (ViewGroup) activity.findViewById(R.id.preview);
        ViewGroup previewHolder = (ViewGroup) activity.findViewById(R.id.preview_holder);

        RemoteViews remoteViews = this.preview.createRemoteViews();
        if (remoteViews == null) {
            throw new IllegalStateException("remoteViews is null");
        }

        WidgetHost widgetManager = Host.getInstance().getWidget();
        WidgetOptions widgetSize = null;
        // AppWidgetManager.getAppWidgetOptions exists only from API 16, so older devices always
        // use the host's default size for the type.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AppWidgetManager manager = AppWidgetManager.getInstance(activity);
            Bundle options = manager.getAppWidgetOptions(widgetId);
            if (options != null) {
                widgetSize = new WidgetOptions(options);
            }
        }
        // Options without a min width, such as for a widget not yet placed, fall back to the
        // host's default size.
        if (widgetSize == null || !widgetSize.hasMinWidth()) {
            widgetSize = widgetManager.getWidgetSize(activity, widgetType);
        }
        this.preview.setOptions(widgetSize);

        View view = remoteViews.apply(activity.getApplicationContext(), previewHolder);
        // Portrait sizes the holder as minWidth × maxHeight and landscape as maxWidth × minHeight,
        // converted from dp to pixels.
        boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int width = ViewMatrixUtil.dpToPx(activity, portrait ? widgetSize.minWidth : widgetSize.maxWidth);
        int height = ViewMatrixUtil.dpToPx(activity, portrait ? widgetSize.maxHeight : widgetSize.minHeight);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) previewHolder.getLayoutParams();
        lp.width = width;
        lp.height = height;
        previewHolder.setLayoutParams(lp);

        RelativeLayout.LayoutParams previewLp = (RelativeLayout.LayoutParams) preview.getLayoutParams();
        // The outer preview area is the holder height plus one base content margin above and
        // below.
        previewLp.height = height + activity.getResources().getDimensionPixelSize(R.dimen.base_content_margin) * 2;
        preview.setLayoutParams(previewLp);

        // Old content is cleared so the holder only ever contains the latest rendered view.
        previewHolder.removeAllViews();
        previewHolder.addView(view);
    }

    public void setWidgetType(int type) {
        widgetType = type;
    }

    public void release() {
        if (AppLog.bannerLogging) {
            AppLog.log("WidgetConfigurationActivity.onDestroy()");
        }
        if (preview != null) {
            preview.dispose();
            preview = null;
        }
        // The picker's style listeners are dropped on release: the preview they redraw is gone.
        settingsEditor.notifyThemeChanged();
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
        // Drops the wallpaper bitmap cached by loadWallpaper.
        wallpaperManager.forgetLoadedWallpaper();
        permissionHelper.release();
        permissionHelper = null;
    }

    private void setUpSeekBar() {
        // The default location is home; existing widgets keep the location stored in their
        // WidgetInfo.
        selectedLocationId = Location.ID_HOME;
        if (!isNewWidget) {
            selectedLocationId = editedSettings.getWidgetById(widgetId).locationId;
        }

        updateLocationName();
        WidgetSettings settings = Host.getInstance().getModel().getWidgetSettings();
        alphaSeekBar.setVisibility(View.VISIBLE);
        // Progress is transparency in percent: a saved alpha of 0.8 gives round((1 − 0.8) × 100) =
        // 20, and the edited copy is seeded with the same alpha.
        alphaSeekBar.setProgress((int) Math.round((1 - settings.getBackgroundAlpha()) * 100));
        editedSettings.setBackgroundAlpha(settings.getBackgroundAlpha());
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The inverse mapping: progress 20 gives alpha 1 − 0.20 = 0.8; this runs for
                // programmatic changes too, not only user drags.
                editedSettings.setBackgroundAlpha(1 - seekBar.getProgress() / 100f);
                refreshForecast();
                updateWidgetPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        Button button = (Button) activity.findViewById(R.id.create_widget_button);
        button.setText(LocaleManager.translate("Create Widget"));
        button.setOnClickListener(v -> onCreateWidgetClicked());

    }

    private void onCreateWidgetClicked() {
        // On Android 10 and later a home-location widget with geolocation enabled first shows the
        // background-location warning; dialogListener finishes later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Location.ID_HOME.equals(selectedLocationId)) {
            LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
            if (locationManager.isGeoLocationEnabled()) {
                showWarningDialog();
                return;
            }
        }

        finishWithResult();
    }

    private void showWarningDialog() {
        dialog = new BackgroundLocationPermission(permissionHelper, 2);
        dialog.setMessage(LocaleManager.translate("YoWindow widgets are not able to display your current location."));
        // addOnce detaches the listener after the first result.
        dialog.resultSignal.addOnce(dialogListener);
        dialog.requestBackgroundLocation();
    }

    private void finishWithResult() {
        if (AppLog.bannerLogging) {
            AppLog.log("createWidgetAndFinish(), widgetId=" + widgetId);
        }
        // The intent is null when reconfiguring, so RESULT_OK is then returned without data.
        Intent resultValue = buildResultIntent();
        activity.setResult(Activity.RESULT_OK, resultValue);
        activity.finish();
    }

    private Intent buildResultIntent() {
        WidgetSettings widgetSettings = Host.getInstance().getModel().getWidgetSettings();
        // Global values come partly from the controls and partly from the edited copy, and are
        // written into the host model's settings; per-widget location and show-location travel
        // only in the intent extras.
        widgetSettings.setBackgroundAlpha(1 - alphaSeekBar.getProgress() / 100f);
        widgetSettings.setIconSet(settingsEditor.getStyle());
        widgetSettings.showControls = showControlsSwitch.isChecked();
        widgetSettings.backgroundColor = editedSettings.backgroundColor;
        widgetSettings.textColor = editedSettings.textColor;
        widgetSettings.theme = editedSettings.theme;
        widgetSettings.roundedCorners = editedSettings.roundedCorners;
        widgetSettings.boldFont = boldFontSwitch.isChecked();
        WidgetHost widgetHost = Host.getInstance().getWidget();
        Intent resultValue;
        // Both the preview and the live widget with this id are refreshed so a forecast widget
        // picks up the new style.
        refreshForecast();
        refreshForecastForWidget();
        // Reconfiguring returns no intent and does not notify the widget host.
        if (isReconfigure) {
            resultValue = null;
        } else {
            resultValue = new Intent();
            resultValue.setClass(activity, WidgetConfigurationActivity.class);
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            resultValue.putExtra("selectedId", selectedLocationId);
            resultValue.putExtra("showControls", showControlsSwitch.isChecked());
            resultValue.putExtra("showLocation", showLocationSwitch.isChecked());
            widgetHost.onWidgetConfigFinish2(activity, widgetType, widgetId, resultValue);
        }
        return resultValue;
    }

    private void refreshForecast() {
        // Only forecast previews need an explicit refresh; other types do nothing here.
        if (preview instanceof ForecastWidgetController) {
            ((ForecastWidgetController) preview).updateRemoteViewsSafely();
        }
    }

    private void refreshForecastForWidget() {
        // The live controller may be absent for a widget not yet created; instanceof then fails
        // and nothing happens.
        WidgetController2 c = Host.getInstance().getWidget().getController(widgetId);
        if (c instanceof ForecastWidgetController) {
            ((ForecastWidgetController) c).updateRemoteViewsSafely();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results from the location picker (code 2) are handled; others are
        // ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            String locationId = data.getStringExtra("locationId");
            ObjectUtils.assertNotNull(locationId, "locationId null");
            onLocationSelected(locationId);
        }
    }

    private void onLocationSelected(String locationId) {
        AppLog.log(locationId + " tapped");
        selectedLocationId = locationId;
        // The new location goes into the edited WidgetInfo, and the preview reloads current and
        // forecast weather for it before the label is updated.
        WidgetInfo widgetInfo = editedSettings.getWidgetById(widgetId);
        widgetInfo.locationId = selectedLocationId;
        if (preview != null) {
            preview.updateLocationId();
            LocationWeather weather = preview.getController().getLocation().weather;
            weather.current.reload(false);
            weather.forecast.reload(false);
        }
        updateLocationName();
    }

    private void updateLocationName() {
        // Example: with ID_HOME selected and a home whose title formats as "Paris", the label
        // reads the translated "Home" followed by " (Paris)"; an unknown non-home id gives an
        // empty label.
        if(!isReconfigure) {
            LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
            String title = "";
            LocationInfo info = LocationInfoCollection.geti().get(selectedLocationId);
            if (info != null) {
                title = info.formatTitle();
            }
            if (selectedLocationId.equalsIgnoreCase(Location.ID_HOME)) {
                title = LocaleManager.translate("Home");
                String currentHomeItemId = null;
                String home = locationManager.resolveHomeId();
                if (home != null) {
                    LocationInfo locationInfo = LocationInfoCollection.geti().get(home);
                    if (locationInfo != null) {
                        currentHomeItemId = locationInfo.formatTitle();
                    }
                }
                if (currentHomeItemId != null) {
                    title += " (" + currentHomeItemId + ")";
                }
            }

            locationNameView.setText(title);
        }
    }

    public void onSuggestionSelected2(String id, String description) {
        LocationInfo info = LocationInfoCollection.geti().get(id);
        // An id missing from the location collection is logged and ignored.
        if (info == null) {
            AppLog.logSevere("onSuggestionSelected(), info is null, skipped");
            return;
        }
        onLocationInfoSelected(info);
    }

    private void onLocationInfoSelected(LocationInfo info) {
        selectedLocationId = info.getId();
        throw new RuntimeException("NOT implemented");
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    public void setReconfigure(boolean value) {
        // Must be set before initViews, which hides the location row and controls switch based on
        // it.
        isReconfigure = value;
    }

    public void setWidgetSettings(WidgetDisplayOptions settings) {
        this.widgetSettings = settings;
    }
}
