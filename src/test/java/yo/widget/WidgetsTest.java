package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.widget.HomeScreenTestSupport.waitFor;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.R;
import yo.host.Host;
import yo.stub.server.StubServer;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.inspector.InspectorWidgetProvider;
import yo.widget.small.MiniWidgetProvider;
import yo.widget.small.NanoWidgetProvider;

/**
 * Each widget, added through the framework's widget manager, shows the served weather of its
 * location, and its refresh asks the server again.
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
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private View addWidget(Class<? extends AppWidgetProvider> provider, int initialLayout, int temperatureId) {
        int id = widgets.createWidget(provider, initialLayout);
        waitFor(() -> Host.getInstance().getWidget().getController(id) != null);
        waitFor(() -> {
            View v = widgets.getViewFor(id);
            TextView t = v == null ? null : v.findViewById(temperatureId);
            return t != null && t.getText().toString().matches(".*\\d.*");
        });
        return widgets.getViewFor(id);
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        assertNotNull(view);
        return view.getText().toString();
    }

    @Test
    public void miniAndNanoShowTheTemperatureAndPlace() {
        View mini = addWidget(MiniWidgetProvider.class, R.layout.mini_widget_layout, R.id.temperature);
        assertTrue(text(mini, R.id.temperature).contains("5"));
        assertEquals("Oxford", text(mini, R.id.location_name));
        View nano = addWidget(NanoWidgetProvider.class, R.layout.nano_widget_layout, R.id.temperature);
        assertEquals(text(mini, R.id.temperature), text(nano, R.id.temperature));
    }

    @Test
    public void inspectorShowsTheDetails() {
        View v = addWidget(InspectorWidgetProvider.class, R.layout.inspector_widget_layout, R.id.temperature);
        assertTrue(text(v, R.id.humidity).contains("87"));
        assertTrue(text(v, R.id.description).length() > 0);
    }

    @Test
    public void clockWidgetsShowTheWeatherBesideTheClock() {
        View clock = addWidget(ClockWidgetProvider.class, R.layout.clock_widget_layout, R.id.temperature);
        assertEquals("Oxford", text(clock, R.id.location_name));
        View small = addWidget(ClockSmallWidgetProvider.class, R.layout.clock_small_widget_layout, R.id.temperature);
        assertTrue(text(small, R.id.temperature).contains("5"));
    }

    @Test
    public void forecastWidgetShowsDaysAndRefreshAsksTheServerAgain() {
        View v = addWidget(ForecastWidgetProvider.class, R.layout.forecast_widget_layout, R.id.day_temperature);
        assertTrue(((android.view.ViewGroup) v.findViewById(R.id.forecast_row1)).getChildCount() > 1);
        int id = AppWidgetManager.getInstance(context).getAppWidgetIds(new android.content.ComponentName(context, ForecastWidgetProvider.class))[0];
        int before = server.countRequests("request=current");
        Intent refresh = new Intent("yo.widget.ACTION_REFRESH");
        refresh.setPackage(context.getPackageName());
        refresh.putExtra("extra_widget_id", id);
        context.sendBroadcast(refresh);
        waitFor(() -> server.countRequests("request=current") > before);
    }
}
