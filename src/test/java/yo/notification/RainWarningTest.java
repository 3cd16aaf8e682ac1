package yo.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.widget.HomeScreenTestSupport.waitFor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import app.R;
import yo.host.Host;
import yo.host.settings.GmtCorrectionStore;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherLoadTask;
import yo.stub.server.StubServer;
import yo.widget.HomeScreenTestSupport;

/**
 * The morning rain warning: with rain in the served weather of home, the check posts the umbrella
 * notification naming the place.
 */
@RunWith(RobolectricTestRunner.class)
public class RainWarningTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = HomeScreenTestSupport.startWithHome(tmp.newFolder("server"));
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void rainInTheWeatherPostsTheWarning() {
        RainNotificationController rain = Host.getInstance().getNotificationHelper();
        Location location = rain.getLocation();
        WeatherLoadTask current = location.weather.current.reload(true);
        WeatherLoadTask forecast = location.weather.forecast.reload(true);
        waitFor(() -> (current == null || current.isFinished()) && (forecast == null || forecast.isFinished()));

        rain.checkForRain();

        // the context the app posts its notifications from
        Context context = rs.lib.Engine.getInstance().getContext();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(32);
        assertNotNull(n);
        TextView body = n.contentView.apply(context, new FrameLayout(context)).findViewById(R.id.bottom);
        assertTrue(body.getText().toString().contains("Oxford"));

        // at local noon an alarm's receiver withdraws the warning
        context.sendBroadcast(new android.content.Intent(context, yo.notification.rain.CancelRainNotificationReceiver.class));
        waitFor(() -> shadowOf(nm).getNotification(32) == null);
    }

    /**
     * With home set, the daily check is an alarm between 09:00 and 11:00 at home; when it goes
     * off, its receiver runs the check (the first one only records the time).
     */
    @Test
    public void morningAlarmRunsTheCheck() throws Exception {
        Context context = rs.lib.Engine.getInstance().getContext();
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        waitFor(() -> rainCheckAlarm(alarms) != null);
        ShadowAlarmManager.ScheduledAlarm check = rainCheckAlarm(alarms);
        float timeZone = Host.getInstance().getNotificationHelper().getLocation().getInfo().getTimeZone();
        long localHour = (check.triggerAtTime + (long) (timeZone * 3600000)) / 3600000 % 24;
        assertTrue(localHour == 9 || localHour == 10);

        assertEquals(0, GmtCorrectionStore.getLong("last_rain_check_gmt", 0));
        check.operation.send();
        waitFor(() -> GmtCorrectionStore.getLong("last_rain_check_gmt", 0) != 0);
    }

    private static ShadowAlarmManager.ScheduledAlarm rainCheckAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (a.operation != null && RainCheckAlarmReceiver.class.getName().equals(
                    shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) return a;
        }
        return null;
    }
}
