/*
 * Builds the contents of the ongoing weather notification: a compact row with weather icon, wind
 * and location line, feels-like line and temperature, plus an optional wide forecast strip. The
 * constructor prepares a ForecastNotificationViews renderer from createStyle and two click
 * callbacks: one for day cells and one for time cells. applyTo always sets the compact view and
 * small status icon through applyCommonViews. Only when setCustomLayout(true) was called does it
 * also add the big view, with the current-weather row inserted and its configure button shown.
 * setCustomLayout and setItemSelection must be called before applyTo to affect its output.
 */
package yo.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import rs.lib.Engine;
import rs.lib.android.util.ViewMatrixUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.time.TimeUtils;
import rs.lib.unit.StringUtils;
import rs.lib.unit.UnitConverter;
import rs.lib.unit.UnitFormatter;
import rs.lib.unit.UnitSystem;
import rs.lib.util.HexFormatter;
import rs.lib.util.ScreenUtils;

import yo.activity.ActivityIntents;
import app.R;
import yo.host.Host;
import yo.host.settings.ForecastFeatures;
import yo.host.settings.theme.ThemeColors;
import yo.host.ui.StoreLauncher;
import yo.host.ui.options.NotificationSettingsActivity;
import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Wind;
import yo.notification.forecast.ForecastNotificationViews;
import yo.notification.forecast.ForecastViewSettings;
import yo.widget.forecast.DayIconProvider;
import yo.widget.forecast.PendingIntentFactory;
import yo.widget.remote.RemoteViewsHelper;

public class ForecastNotificationBuilder {
    /**
     * Source of the location, moment and moment model, read again on every fill, so the views
     * reflect whatever the holder holds at build time.
     */
    protected NotificationMomentHolder holder;
    /**
     * False by default; applyTo adds the big forecast view only when this is true.
     */
    private boolean customLayout;
    /**
     * Resolved once from the theme name; primary, secondary and tertiary colors may be null, and
     * each use below is skipped in that case.
     */
    private final ThemeColors colors;
    private ForecastNotificationViews renderer;
    /**
     * Shows the configure button when true; updateCurrentWeather sets it only around its own fill,
     * so the compact view keeps the button GONE.
     */
    private boolean configureVisible;

    public ForecastNotificationBuilder(NotificationMomentHolder holder) {
        this.holder = holder;
        colors = ThemeColors.fromName(ForecastFeatures.getThemeName());
        Engine engine = Engine.getInstance();
        Context context = engine.getContext();
        // Day cells: today opens the store intent in compact mode, or otherwise the location
        // activity for that day; any other day sends ACTION_FORECAST_ITEM_SELECTED, so the
        // controller can select it in place without opening an activity.
        DayIconProvider dayIconProvider = new DayIconProvider() {
            @Override
            public PendingIntent createPendingIntent(int itemId, boolean today, LocationInfo info, long moment) {
                Engine engine = Engine.getInstance();
                Context c = engine.getContext();
                PendingIntent pendingIntent;
                if (today) {
                    if (isCompactMode()) {
                        pendingIntent = createSettingsIntent(c);
                    } else {
                        pendingIntent = createLivePendingIntent(moment, requestCodeForDay(itemId));
                    }
                } else {
                    Intent intent = new Intent("yo.notification.ACTION_FORECAST_ITEM_SELECTED");
                    // Limits the broadcast to this package, which matches the receiver the
                    // controller registers as not exported.
                    intent.setPackage(c.getPackageName());
                    intent.putExtra("locationId", ForecastNotificationBuilder.this.holder.getLocation().getId());
                    intent.putExtra("extra_item_id", itemId);
                    intent.putExtra("date", TimeUtils.formatDate(moment));
                    // The request code comes from the item id, so each day keeps its own
                    // PendingIntent instead of FLAG_UPDATE_CURRENT overwriting one shared intent's
                    // extras; item 3 gets code 4.
                    pendingIntent = PendingIntent.getBroadcast(c, requestCodeForDay(itemId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                return pendingIntent;
            }

            public PendingIntent createSettingsIntent(Context context) {
                Intent intent = StoreLauncher.getStoreIntent(context, 2);
                // Code 31 keeps this apart from the configure (30) and content (32) intents built
                // in fillWeatherViews.
                return PendingIntent.getActivity(context, 31, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        };
        // Time cells open the location activity at that date-time; requestCodeForItem offsets the
        // id by 20, so item 2 uses code 22, outside the small codes used for days.
        PendingIntentFactory pendingIntentFactory = (itemId, today, info, moment) -> {
            Engine engine1 = Engine.getInstance();
            Context c = engine1.getContext();
            String dateTime = TimeUtils.formatDateTime(moment);
            Intent intent = ActivityIntents.createLocationIntent(c, this.holder.getLocation().getId(), null, dateTime);
            addLocationExtras(intent, info, moment);
            return PendingIntent.getActivity(c, requestCodeForItem(itemId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        };
        ForecastViewSettings style = createStyle();
        renderer = new ForecastNotificationViews(context, holder.getLocation(), holder.getMoment(), style, dayIconProvider, pendingIntentFactory);
        // In compact mode (license locked) the forecast cells hide temperatures.
        renderer.setHideTemperature(isCompactMode());
        int scrTileWidth = ScreenUtils.getScreenWidth(context);
        int targetWidth = ViewMatrixUtil.fitToWidth(context, scrTileWidth);
        // The day limit is derived from the full screen width fitted by ViewMatrixUtil, whereas
        // maxDays in createStyle may use a narrower width on large screens.
        renderer.setDayLimit(targetWidth);

        renderer.setDefaultDayCount(8);
    }

    private boolean isCompactMode() {
        return Host.getInstance().getModel().getLicenseManager().isLocked();
    }

    /**
     * A moment of 0 means no time is chosen, and then only locationId is added.
     */
    protected void addLocationExtras(Intent intent, LocationInfo info, long moment) {
        intent.putExtra("locationId", holder.getLocation().getId());
        if (moment != 0) {
            intent.putExtra("time", TimeUtils.formatDateTime(moment));
        }
    }

    protected int requestCodeForItem(int itemId) {
        return itemId + 20;
    }

    /**
     * Assembles the renderer style: layouts, colors, cell spacing and padding, and how many days
     * fit on screen.
     */
    private ForecastViewSettings createStyle() {
        ForecastViewSettings result = new ForecastViewSettings();
        result.extraLayout = R.layout.forecast_notification_time_cell;
        result.todayLayout = R.layout.forecast_live_day_cell_layout;
        result.dayLayout = R.layout.forecast_day_cell_layout;
        result.showLocationName = false;
        result.showShadows = true;
        result.mainLayout = R.layout.forecast_notification_layout;
        result.showTodayDate = true;
        result.todayColor = 570425343;
        // ORing in 0xff000000 forces full alpha onto LIGHT_COLOR, whatever alpha bits it carries.
        result.weekendColor = 0xff000000 | ForecastNotificationViews.LIGHT_COLOR;
        Engine engine = Engine.getInstance();
        Context context = engine.getContext();
        result.spacing = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
        result.padding = context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_width);
        int scrTileWidth = ScreenUtils.getScreenWidth(context);
        // Large screens use only 55% of the width, so a 2000 px screen is fitted as 1100 px.
        int targetWidth = ViewMatrixUtil.fitToWidth(context, context.getResources().getBoolean(R.bool.large_screen)? Math.round(0.55f * scrTileWidth): scrTileWidth);
        // Counts the spacing-wide cells that fit after the live cell's width, capped at 10, and
        // adds one for the live cell itself; width 1080, padding 200, spacing 100 gives 880 / 100
        // = 8, then 9.
        result.maxDays = Math.min(10, (targetWidth - result.padding + 0) / result.spacing) + 1;
        result.iconPackage = "color";
        String themeName = ForecastFeatures.getThemeName();
        ThemeColors colors = ThemeColors.fromName(themeName);
        result.cellBackgroundColor = colors.primaryColor;
        result.textColor = colors.tertiaryColor;
        // All branches set the same cell height, and only night switches to the bright icon
        // package; themeName must be non-null, since a String switch throws NullPointerException
        // on null.
        switch (themeName) {
            case "day":
                result.cellHeight = -10122588;
                break;

            case "night":
                result.cellHeight = -10122588;
                result.iconPackage = "colorBright";
                break;

            default:
                result.cellHeight = -10122588;
                break;
        }
        return result;
    }

    /**
     * Opens the location activity on the given date with no time, used for today's cell when not
     * in compact mode.
     */
    private PendingIntent createLivePendingIntent(long moment, int requestCode) {
        Engine engine = Engine.getInstance();
        Context context = engine.getContext();
        Intent intent = ActivityIntents.createLocationIntent(context, holder.getLocation().getId(), TimeUtils.formatDate(moment), null);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected int requestCodeForDay(int dayOffset) {
        return dayOffset + 1;
    }

    /**
     * Order matters: the compact view and icon are set first, then the big view is built from the
     * renderer and gets the current-weather row before being attached.
     */
    public void applyTo(NotificationCompat.Builder builder) {
        applyCommonViews(builder);
        if (customLayout) {
            RemoteViews views = renderer.createNotificationViews();
            updateCurrentWeather(views);
            builder.setCustomBigContentView(views);
        }
    }

    /**
     * Builds a new current-weather row with the configure button visible and puts it in
     * current_weather_section, then resets the flag so later compact views hide the button.
     */
    private void updateCurrentWeather(RemoteViews forecastViews) {
        Engine engine = Engine.getInstance();
        Context context = engine.getContext();
        RemoteViews currentWeatherViews = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        setConfigureVisible(true);
        fillWeatherViews(currentWeatherViews);
        // Clearing the section first means applying this again replaces the row instead of
        // stacking a second one.
        forecastViews.removeAllViews(R.id.current_weather_section);
        forecastViews.addView(R.id.current_weather_section, currentWeatherViews);
        setConfigureVisible(false);
    }

    public void applyCommonViews(NotificationCompat.Builder builder) {
        builder.setCustomContentView(createRemoteViews());
        builder.setSmallIcon(getIconResId());
    }

    /**
     * Fills the shared weather row from the holder's moment model and binds its two click targets.
     */
    protected void fillWeatherViews(RemoteViews views) {
        Engine engine = Engine.getInstance();
        Context context = engine.getContext();

        MomentModel momentModel = this.holder.getMomentModel();
        MomentWeather weather = momentModel.weather;

        int iconId = Host.getInstance().getModel().getIconPicker().pickForDayTime(weather, momentModel.isNight());
        String iconName = "ic_yowindow";
        boolean iconVisible = false;
        // An id of -1 keeps the generic app icon name; the icon stays invisible unless the id
        // differs from WeatherIcon.UNSUPPORTED.
        if (iconId != -1) iconName = "weather_icons_color_large_" + HexFormatter.INSTANCE.toTwoDigits(iconId);
        if (iconId != WeatherIcon.UNSUPPORTED) iconVisible = true;
        // getIdentifier returns 0 when no drawable has that name.
        views.setImageViewResource(R.id.weather_icon, context.getResources().getIdentifier(iconName, "drawable", context.getPackageName()));
        views.setViewVisibility(R.id.weather_icon, iconVisible ? View.VISIBLE : View.INVISIBLE);
        views.setViewVisibility(R.id.weather_icon_background, iconVisible ? View.VISIBLE : View.INVISIBLE);


        Location location = holder.getLocation();
        String locationId = location.getId();
        String locationTitle = "?";
        // Without a location id the title stays "?".
        if (locationId != null) locationTitle = location.getInfo().formatTitle();

        String wind = "";
        // Wind is shown only for present, unexpired weather; formatWind returns null when the
        // speed is NaN, which leaves wind empty.
        if (weather.have && !weather.isExpired()) {
            String windText = formatWind(weather);
            if (windText != null) {
                wind = "" + LocaleManager.translate("Wind") + " " + windText;
            }
        }
        // Two spaces separate wind from the title only when wind exists, giving for example "Wind
        // 5 m/s (N)  Home".
        if (!TextUtils.isEmpty(wind)) {
            wind += "  ";
        }

        String top = wind + locationTitle;

        String bottom = "";
        if (weather.have && !weather.isExpired()) {
            bottom = WeatherUtil.formatFeelsLike(weather);
            if (bottom == null) {
                bottom = "";
            }
        }

        // With no weather at all and no network, "No connection" replaces whatever bottom held.
        if (!weather.have && !engine.isNetworkAvailable()) {
            bottom = LocaleManager.translate("No connection");
        }

        views.setTextViewText(R.id.top, top);
        if (colors.secondaryColor != null) {
            views.setTextColor(R.id.top, colors.secondaryColor);
        }

        views.setTextViewText(R.id.bottom, bottom);
        if (colors.tertiaryColor != null) views.setTextColor(R.id.bottom, colors.tertiaryColor);
        String temp = WeatherUtil.formatTemperature(weather, false, true);
        // A bare "?" is padded with spaces.
        views.setTextViewText(R.id.temperature, "?".equals(temp) ? " ? " : temp);
        if (colors.tertiaryColor != null) views.setTextColor(R.id.temperature, colors.tertiaryColor);

        if (colors.primaryColor != null) RemoteViewsHelper.setBackgroundColor(views, R.id.notification_layout, colors.primaryColor);

        views.setViewVisibility(R.id.configure, configureVisible? View.VISIBLE: View.GONE);
        Intent configureIntent = new Intent(context, NotificationSettingsActivity.class);
        configureIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Distinct request codes 30 and 32 keep the configure and content intents from replacing
        // each other under FLAG_UPDATE_CURRENT.
        views.setOnClickPendingIntent(R.id.configure, PendingIntent.getActivity(context, 30, configureIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        views.setOnClickPendingIntent(R.id.content, PendingIntent.getActivity(context, 32, ActivityIntents.createIntent(context), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Wraps a freshly filled weather row inside the standard layout's container; configureVisible
     * is normally false here, so the configure button is hidden.
     */
    public RemoteViews createRemoteViews() {
        Engine engine = Engine.getInstance();
        Context context = engine.getContext();
        RemoteViews result = new RemoteViews(context.getPackageName(), R.layout.standard_notification_layout);
        RemoteViews weatherViews = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        fillWeatherViews(weatherViews);
        result.removeAllViews(R.id.notification_container);
        result.addView(R.id.notification_container, weatherViews);
        return result;
    }

    public void setCustomLayout(boolean custom) {
        customLayout = custom;
    }

    public void setItemSelection(int selection) {
        renderer.setSelectedDay(selection);
    }

    public void setConfigureVisible(boolean configureVisible) {
        this.configureVisible = configureVisible;
    }

    /**
     * Status-bar icon chosen by temperature name; resolves to 0 if no drawable has that name.
     */
    public int getIconResId() {
        Engine engine = Engine.getInstance();
        Context context = engine.getContext();
        String name = createIconName();
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Converts the temperature from the "cwf" system's unit into the user's unit, rounds it and
     * clamps it to -60..130; 21.6 gives "t22", -7.4 gives "t_7", 150 gives "t130", and NaN or
     * expired weather gives the transparent app icon.
     */
    protected String createIconName() {
        MomentModel model = holder.getMomentModel();
        MomentWeather weather = model.weather;

        float t = weather.temperature.getValue();

        UnitSystem group = UnitFormatter.getInstance().getUnitSystem("cwf");
        String targetUnit = UnitFormatter.getInstance().getUnitSystem().getUnitId("temperature");
        String celUnit = group.getUnitId("temperature");
        t = UnitConverter.getInstance().convert(celUnit, targetUnit, t);
        // Checked after conversion, so expired weather always falls back to the transparent icon.
        if (weather.isExpired()) t = Float.NaN;
        String t_name = "ic_yowindow_transparent";
        if (!Float.isNaN(t)) {
            int ti = Math.round(t);
            if (ti >= 0) {
                if (ti > 130) ti = 130;
            } else {
                if (ti < -60) ti = -60;
            }
            // 't' + String concatenates into a String, so positive values get no underscore.
            t_name = ti >= 0 ? 't' + Integer.toString(ti) : "t_" + Integer.toString(Math.abs(ti));
        }
        return t_name;
    }

    /**
     * Returns null when speed is NaN; otherwise speed, then "-gust" when gusts differ by more than
     * 0.01, then the unit, then "Variable" or a direction in parentheses, e.g. "5-9 m/s (N)".
     */
    protected String formatWind(MomentWeather weather) {
        Wind w = weather.wind;
        float speed = w.speed.getValue();

        String windName = null;

        if (!Float.isNaN(speed)) {
            windName = UnitFormatter.getInstance().formatValue("wind_speed", Math.abs(speed), false);
            float gustsSpeed = w.gustsSpeed.getValue();
            if (!Float.isNaN(gustsSpeed) && Math.abs(Math.abs(speed) - Math.abs(gustsSpeed)) > 0.01) {
                float gSpeed = gustsSpeed;
                String gSpeedString = UnitFormatter.getInstance().formatValue("wind_speed", Math.abs(gSpeed), false);
                windName += ("-" + gSpeedString);
            }
            windName += (" " + StringUtils.getUnitName(UnitFormatter.getInstance().getUnitSystem().getUnitId("wind_speed")));

            if (w.direction.variable) {
                windName += (" " + LocaleManager.translate("Variable"));
            } else {
                float windDire = w.direction.getValue();
                if (!Float.isNaN(windDire)) {
                    windName += " (" + WeatherUtil.formatWindDirection(windDire, true, false) + ")";
                }
            }
        }
        return windName;
    }
}
