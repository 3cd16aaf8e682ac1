/*
 * Adds each of the six widget kinds through the shadow AppWidgetManager against the server and
 * home set up by startWithHome. For each one it polls until the widget's view shows a number, then
 * compares texts across widgets. It also makes the inspector widget tall to reach its sun line,
 * and sends a refresh broadcast for the forecast widget and counts server requests. Every widget
 * is read through getViewFor after each wait, so the assertions see the latest views.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.widget.HomeScreenTestSupport.waitFor;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.R;
import rs.lib.Engine;
import yo.host.Host;
import yo.stub.server.StubServer;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.inspector.InspectorWidgetProvider;
import yo.widget.small.MiniWidgetProvider;
import yo.widget.small.NanoWidgetProvider;

/**
 * Each of the six widgets, added through the framework's widget manager, shows the served weather
 * of home; a widget's refresh asks the server again.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private Context context;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        server = HomeScreenTestSupport.startWithHome(tmp.newFolder("server"));
        // the context the app's widget host works in
        context = Engine.getInstance().getContext();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private static String text(View root, int id) {
        // It returns "" when there is no view yet or no such child. This lets the waitFor
        // conditions poll safely before the first update.
        TextView view = root == null ? null : root.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /** Adds the widget and waits until the view shows a number in the given text view. */
    private View add(Class<? extends AppWidgetProvider> provider, int initialLayout, int numberViewId) {
        // The regex accepts any text that holds a digit, such as "+5°". It does not check a
        // particular value, because the value comes from the served weather.
        int id = widgets.createWidget(provider, initialLayout);
        waitFor(() -> text(widgets.getViewFor(id), numberViewId).matches(".*\\d.*"));
        return widgets.getViewFor(id);
    }

    @Test
    public void everyWidgetShowsTheWeatherOfHome() {
        View mini = add(MiniWidgetProvider.class, R.layout.mini_widget_layout, R.id.temperature);
        assertEquals("Oxford", text(mini, R.id.location_name));
        String temperature = text(mini, R.id.temperature);
        View nano = add(NanoWidgetProvider.class, R.layout.nano_widget_layout, R.id.temperature);
        // The mini widget's temperature is the reference; every widget that shows a temperature
        // must show the same text.
        assertEquals(temperature, text(nano, R.id.temperature));
        View inspector = add(InspectorWidgetProvider.class, R.layout.inspector_widget_layout, R.id.temperature);
        assertEquals("Humidity 87%", text(inspector, R.id.humidity));
        // 4.5 °C at 87%: dew point 2.5 °C
        assertEquals("Dew point 37°", text(inspector, R.id.dew_point));
        // made tall, it shows the sunrise and sunset line: Oxford's sunset, on the system's
        // 12-hour clock, is in the afternoon
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Index 0 is safe here because only one inspector widget has been added in this test.
        int inspectorId = manager.getAppWidgetIds(new ComponentName(context, InspectorWidgetProvider.class))[0];
        Bundle tall = new Bundle();
        // Setting minimum and maximum height both to 200 makes the widget tall; line4 becomes
        // VISIBLE only after this options change.
        tall.putInt("appWidgetMinHeight", 200);
        tall.putInt("appWidgetMaxHeight", 200);
        manager.updateAppWidgetOptions(inspectorId, tall);
        waitFor(() -> widgets.getViewFor(inspectorId).findViewById(R.id.line4).getVisibility() == View.VISIBLE);
        String sunset = text(widgets.getViewFor(inspectorId), R.id.sunset);
        // The regex ties the check to the 12-hour format and to "pm", and accepts one- or
        // two-digit hours.
        assertTrue(sunset, sunset.matches("Sunset \\d{1,2}:\\d\\d pm"));
        // observed ten minutes ago (see HomeScreenTestSupport), in words
        assertTrue(text(inspector, R.id.update_time), text(inspector, R.id.update_time).matches("Observed 1\\d min ago"));
        View clock = add(ClockWidgetProvider.class, R.layout.clock_widget_layout, R.id.temperature);
        assertEquals(temperature, text(clock, R.id.temperature));
        View smallClock = add(ClockSmallWidgetProvider.class, R.layout.clock_small_widget_layout, R.id.temperature);
        assertEquals("Oxford", text(smallClock, R.id.location_name));

        // The forecast widget is created directly because its first number appears in the time
        // row, not in R.id.temperature.
        int forecastId = widgets.createWidget(ForecastWidgetProvider.class, R.layout.forecast_widget_layout);
        // the served forecast holds today's hours: today's cell names the place, the time row
        // shows their temperatures
        waitFor(() -> {
            View v = widgets.getViewFor(forecastId);
            ViewGroup hours = v == null ? null : v.findViewById(R.id.timeBar_row);
            if (hours == null) return false;
            for (int i = 0; i < hours.getChildCount(); i++) {
                if (text(hours.getChildAt(i), R.id.t).matches(".*\\d.*")) return true;
            }
            return false;
        });
        ViewGroup days = widgets.getViewFor(forecastId).findViewById(R.id.forecast_row1);
        assertEquals("Oxford", text(days.getChildAt(0), R.id.location_name));

        // Only requests made after this count matter, so a later count above it must come from the
        // refresh.
        int before = server.countRequests("request=current");
        Intent refresh = new Intent("yo.widget.ACTION_REFRESH");
        refresh.setPackage(context.getPackageName());
        // The extra names the forecast widget as the one to refresh.
        refresh.putExtra("extra_widget_id", forecastId);
        context.sendBroadcast(refresh);
        waitFor(() -> server.countRequests("request=current") > before);
        // The count is at least 6, one controller for each widget added above.
        assertTrue(Host.getInstance().getWidget().getControllers().size() >= 6);
    }
}
