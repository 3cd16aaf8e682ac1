/*
 * Builds forecast RemoteViews trees from cell objects and inflates them with RemoteViews.apply, as
 * a launcher would. The tests then read the real child views, texts and visibilities. The first
 * test fills a ForecastContainer with day cells, a buttons cell and time-bar cells made by the day
 * and hour helpers. The second nests a SmallClockWidget and a one-day forecast inside an
 * ExtendedClockWidget and checks that both parts reach the combined layout. Engine is set up again
 * before each test because the cells are built on top of it.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.R;
import rs.lib.Engine;
import yo.widget.clock.views.ExtendedClockWidget;
import yo.widget.clock.views.SmallClockWidget;
import yo.widget.forecast.cell.ButtonCell;
import yo.widget.forecast.cell.DayCell;
import yo.widget.forecast.cell.DayCell2;
import yo.widget.forecast.cell.ForecastContainer;

/**
 * The forecast views that widgets and the notification are made of, applied as the launcher
 * applies them: day cells in the top row, time cells in the time bar, and the buttons cell filled
 * by its widget.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ForecastCellsTest {
    private Context context;

    @Before
    public void setUp() {
        // Engine.instance is reset before Engine.init in every test, because Robolectric gives
        // each test a new application object and init has to see this one.
        Engine.instance = null;
        Engine.init(RuntimeEnvironment.getApplication());
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Makes a day cell for the top row. Passing visible false is the case the first test expects
     * to keep the weather icon's place but hide it. The icon name and index are the same for every
     * cell, so only name, temperature and visibility differ between cells.
     */
    private DayCell day(String name, String temperature, boolean visible) {
        DayCell cell = new DayCell();
        cell.setLayoutId(R.layout.forecast_widget_day_cell);
        cell.setDayName(name);
        cell.setTemperatureText(temperature);
        cell.setVisible(visible);
        cell.iconName = "color";
        cell.iconIndex = 3;
        return cell;
    }

    /**
     * Makes a time-bar cell. An empty time marks the "now" cell, whose label the test expects to
     * be GONE. A precipitationIcon of 0 marks an hour without precipitation, whose icon the test
     * expects to be INVISIBLE.
     */
    private DayCell2 hour(String time, String temperature, int precipitationIcon) {
        DayCell2 cell = new DayCell2();
        cell.setLayoutId(R.layout.forecast_widget_time_cell);
        cell.timeText = time;
        cell.temperatureText = temperature;
        cell.precipitationLevel = precipitationIcon;
        cell.iconName = "shape";
        cell.textColor2 = 0xffffffff;
        cell.alpha = 0.5f;
        return cell;
    }

    @Test
    public void containerShowsDaysHoursAndButtons() {
        ForecastContainer container = new ForecastContainer();
        container.setLayoutId(R.layout.forecast_widget_layout);
        container.addDayCell(day("Mon", "+5°", true));
        container.addDayCell(day("Tue", "+7°", false));
        // FLAG_IMMUTABLE is needed because, on Android S and later, PendingIntent rejects flags
        // that name neither mutable nor immutable.
        PendingIntent configure = PendingIntent.getActivity(context, 1, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        ButtonCell buttons = new ButtonCell();
        // The decorator receives the RemoteViews of the buttons cell and attaches the configure
        // intent to its button, so this click handler exists only once the tree is applied.
        buttons.setDecorator(views -> views.setOnClickPendingIntent(R.id.btn_configuration, configure));
        container.addDayCell(buttons);
        container.setTimeBarVisible(true);
        container.addTimeBarCell(hour("", "+4°", 0));
        container.addTimeBarCell(hour("12:00", "+6°", R.drawable.weather_icons_color_large_10));

        RemoteViews views = container.buildViews();
        // apply inflates the whole RemoteViews tree into ordinary views under a throwaway parent,
        // so the assertions read what the launcher would actually show.
        View root = views.apply(context, new FrameLayout(context));

        ViewGroup days = root.findViewById(R.id.forecast_row1);
        // Three children: Mon, Tue and the buttons cell, in the order they were added. The hidden
        // Tue cell still counts as a child.
        assertEquals(3, days.getChildCount());
        assertEquals("Mon", ((TextView) days.getChildAt(0).findViewById(R.id.day_name)).getText().toString());
        assertEquals("+7°", ((TextView) days.getChildAt(1).findViewById(R.id.day_temperature)).getText().toString());
        // a day without fresh weather keeps the icon's place but hides it
        assertEquals(View.INVISIBLE, days.getChildAt(1).findViewById(R.id.day_weather_icon).getVisibility());
        assertEquals(View.VISIBLE, days.getChildAt(0).findViewById(R.id.day_weather_icon).getVisibility());
        // hasOnClickListeners is true only if the pending intent set by the decorator survived
        // building and applying the views.
        assertTrue(days.getChildAt(2).findViewById(R.id.btn_configuration).hasOnClickListeners());

        ViewGroup hours = root.findViewById(R.id.timeBar_row);
        assertEquals(View.VISIBLE, hours.getVisibility());
        // Two children, one for each hour cell added. The row is VISIBLE only because
        // setTimeBarVisible(true) was called.
        assertEquals(2, hours.getChildCount());
        // the "now" cell has no time label, and an hour without precipitation shows no icon
        assertEquals(View.GONE, hours.getChildAt(0).findViewById(R.id.time).getVisibility());
        assertEquals(View.INVISIBLE, hours.getChildAt(0).findViewById(R.id.i).getVisibility());
        assertEquals(View.VISIBLE, hours.getChildAt(1).findViewById(R.id.i).getVisibility());
        assertEquals("+6°", ((TextView) hours.getChildAt(1).findViewById(R.id.t)).getText().toString());
        // Nothing was added to the additional row, and the applied layout is expected to keep that
        // row GONE.
        assertEquals(View.GONE, root.findViewById(R.id.additional_row).getVisibility());
    }

    @Test
    public void smallClockWithForecastBelowIt() {
        // The clock is configured fully on its own first; it is then handed to ExtendedClockWidget
        // together with the forecast, and the two are built as one RemoteViews tree.
        SmallClockWidget clock = new SmallClockWidget();
        clock.setLayoutId(R.layout.clock_small_widget_layout_58);
        clock.imageResource = R.drawable.small_widget_top_rounded_background;
        clock.setTimeZoneId("GMT+01:00");
        clock.setDateFormat("EE d MMM");
        clock.locationName = "Oxford";
        clock.setTemperatureText("+5°");
        clock.setShowWeatherIcon(true);
        clock.setWeatherIconName("colorBright");
        clock.iconResId = R.drawable.weather_icons_color_large_02;
        clock.setShowButtons(false);
        ForecastContainer forecast = new ForecastContainer();
        forecast.setLayoutId(R.layout.forecast_widget_layout);
        forecast.addDayCell(day("Mon", "+5°", true));
        ExtendedClockWidget widget = new ExtendedClockWidget();
        widget.imageResource = R.drawable.small_widget_background;
        widget.alpha = 0.4f;
        widget.clockView = clock;
        widget.forecastView = forecast;
        widget.setLayoutId(R.layout.clock_small_extended_widget_forecast_layout);

        View root = widget.buildViews().apply(context, new FrameLayout(context));

        android.widget.TextClock time = root.findViewById(R.id.clock);
        // TextClock gives back the zone id exactly as passed to setTimeZoneId.
        assertEquals("GMT+01:00", time.getTimeZone());
        assertEquals("Oxford", ((TextView) root.findViewById(R.id.location_name)).getText().toString());
        // setShowButtons(false) above must hide the whole buttons container, not just empty it.
        assertEquals(View.GONE, root.findViewById(R.id.buttons_container).getVisibility());
        // The forecast's single day cell must reach forecast_row1 inside the combined layout.
        assertEquals(1, ((ViewGroup) root.findViewById(R.id.forecast_row1)).getChildCount());
    }
}
