/*
 * Drives the rain-warning notification (id 32) end to end against a StubServer that holds home's
 * weather. One test waits for fresh current and forecast loads, calls the check directly, then
 * withdraws the warning through the cancel receiver. The others find the RainCheckAlarmReceiver
 * alarm and fire its PendingIntent, with TimeUtils fixed to a chosen hour and the served JSON
 * rewritten so that a given slot has rain or not. The GmtCorrectionStore key last_rain_check_gmt
 * is shared state: tests set it to choose how the next alarm run behaves, and poll it to learn
 * that the run finished.
 */
package yo.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.widget.HomeScreenTestSupport.waitFor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import app.R;
import rs.lib.time.TimeUtils;
import yo.host.Host;
import yo.host.settings.GmtCorrectionStore;
import yo.lib.model.ModelTestEnvironment;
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
        // Called with 0 after every test, even those that never fixed the time, so a time fixed by
        // runMorningCheck does not carry into the next test in the same process.
        TimeUtils.setFixedNow(0);
        if (server != null) server.stop();
    }

    @Test
    public void rainInTheWeatherPostsTheWarning() {
        RainNotificationController rain = Host.getInstance().getNotificationHelper();
        Location location = rain.getLocation();
        WeatherLoadTask current = location.weather.current.reload(true);
        WeatherLoadTask forecast = location.weather.forecast.reload(true);
        // reload may return null, which the guard treats as nothing to wait for. Both loads must
        // finish before checkForRain reads the weather.
        waitFor(() -> (current == null || current.isFinished()) && (forecast == null || forecast.isFinished()));

        // Runs in line here: the notification is read straight after the call, with no wait.
        rain.checkForRain();

        // the context the app posts its notifications from
        Context context = rs.lib.Engine.getInstance().getContext();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(32);
        assertNotNull(n);
        // R.id.bottom is the text line that carries the rain details and place name, as the
        // exact-text checks in the later tests show.
        TextView body = n.contentView.apply(context, new FrameLayout(context)).findViewById(R.id.bottom);
        assertTrue(body.getText().toString().contains("Oxford"));

        // at local noon an alarm's receiver withdraws the warning
        context.sendBroadcast(new android.content.Intent(context, yo.notification.rain.CancelRainNotificationReceiver.class));
        // Polled rather than read once, because the broadcast is not assumed to be handled at
        // once.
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
        // The alarm is set up in the background once home is known, so the test waits for it
        // instead of expecting it at start.
        waitFor(() -> rainCheckAlarm(alarms) != null);
        ShadowAlarmManager.ScheduledAlarm check = rainCheckAlarm(alarms);
        float timeZone = Host.getInstance().getNotificationHelper().getLocation().getInfo().getTimeZone();
        // triggerAtTime is UTC millis. Adding the zone in hours times 3600000 gives local millis,
        // and integer hours mod 24 give the local hour. For example, 08:30 UTC with zone 1.0 gives
        // 09:30 local, so hour 9. A fractional zone such as 5.5 works because the cast comes after
        // the multiply.
        long localHour = (check.triggerAtTime + (long) (timeZone * 3600000)) / 3600000 % 24;
        assertTrue(localHour == 9 || localHour == 10);

        // Zeroing the record makes the next run the first one, which only stores the time; the
        // wait below ends once it is stored.
        GmtCorrectionStore.putLong("last_rain_check_gmt", 0);
        check.operation.send();
        waitFor(() -> GmtCorrectionStore.getLong("last_rain_check_gmt", 0) != 0);
    }

    /**
     * The morning check as the system runs it, in the morning at home: the alarm's receiver queues the
     * work, which loads home's weather and then checks it. A dry day posts nothing; rain at noon,
     * in a forecast that ends before midnight, posts the warning.
     */
    @Test
    public void morningCheckWarnsOfRainAtNoonOnly() throws Exception {
        Context context = rs.lib.Engine.getInstance().getContext();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        waitFor(() -> rainCheckAlarm(alarms) != null);

        // Hour 7 GMT is 08:00 at home, and the noon slot is served dry, so nothing may be posted.
        runMorningCheck(alarms, 7, "{\"mode\": \"no\"}");
        assertNull(shadowOf(nm).getNotification(32));

        // The same day an hour later, with the noon slot rainy at probability 0.85, which the text
        // shows as Chance 85%.
        runMorningCheck(alarms, 8, "{\"mode\": \"rain\", \"probability\": \"0.85\"}");
        Notification n = shadowOf(nm).getNotification(32);
        assertNotNull(n);
        TextView body = n.contentView.apply(context, new FrameLayout(context)).findViewById(R.id.bottom);
        assertEquals("During the daytime. Chance 85%. Oxford", body.getText().toString());
    }

    /** Rain only in the morning is told as morning rain. */
    @Test
    public void morningCheckWarnsOfRainInTheMorning() throws Exception {
        Context context = rs.lib.Engine.getInstance().getContext();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        waitFor(() -> rainCheckAlarm(alarms) != null);
        // a rain amount that runMorningCheck does not dry
        File forecast = new File(tmp.getRoot(), "server/weather/forecast/gn_2640729.json");
        Files.write(forecast.toPath(), new String(Files.readAllBytes(forecast.toPath()), "UTF-8")
                .replace("{\"value\": \"0.6\"}", "{\"value\": \"0.5\"}").getBytes("UTF-8"));

        // Hour 6 GMT is 07:00 at home, and noon is dry, so only the kept morning rain can raise
        // the warning.
        runMorningCheck(alarms, 6, "{\"mode\": \"no\"}");
        TextView body = shadowOf(nm).getNotification(32).contentView.apply(context, new FrameLayout(context)).findViewById(R.id.bottom);
        assertEquals("In the morning. Chance 70%. Oxford", body.getText().toString());
    }

    /**
     * Serves a dry morning with the given precipitation at noon, and lets the day's check run at
     * the given hour (GMT; home is an hour ahead).
     */
    private void runMorningCheck(ShadowAlarmManager alarms, int hour, String noon) throws Exception {
        // Today's midnight UTC plus the given hour: integer division by 86400000 drops the time of
        // day, so hour 7 gives today at 07:00 GMT. Only TimeUtils sees this time;
        // System.currentTimeMillis below stays real.
        TimeUtils.setFixedNow(System.currentTimeMillis() / 86400000L * 86400000L + hour * 3600000L);
        File weather = new File(tmp.getRoot(), "server/weather");
        File current = new File(weather, "current/gn_2640729.json");
        File forecast = new File(weather, "forecast/gn_2640729.json");
        // expiring at once, so that the next check asks the server again
        Files.write(current.toPath(), new String(Files.readAllBytes(current.toPath()), "UTF-8")
                .replace("\"rain\", \"intensity\": \"light\", \"probability\": \"0.8\"", "\"no\"")
                .replaceAll("\"maxAge\": \"\\d+\"", "\"maxAge\": \"0\"").getBytes("UTF-8"));
        // The rainy forecast slot with amount 0.6 becomes dry, and the precipitation object after
        // the partlyCloudy sky is swapped for the given noon JSON; $1 keeps the matched prefix.
        Files.write(forecast.toPath(), new String(Files.readAllBytes(forecast.toPath()), "UTF-8")
                .replace("\"rain\", \"amount\": {\"value\": \"0.6\"}, \"probability\": \"0.7\"", "\"no\"")
                .replaceAll("(\"partlyCloudy\"\\}, \"precipitation\": )\\{[^}]*\\}", "$1" + noon)
                .replaceAll("\"maxAge\": \"\\d+\"", "\"maxAge\": \"0\"").getBytes("UTF-8"));
        // Taken from the real clock. The wait below ends once the stored check time reaches it,
        // which the value seeded a day back cannot do.
        long start = System.currentTimeMillis();
        // A last check a day earlier makes this run a real check, not the first run, which would
        // only store the time.
        GmtCorrectionStore.putLong("last_rain_check_gmt", start - 86400000L);
        rainCheckAlarm(alarms).operation.send();
        ModelTestEnvironment.waitFor(() -> GmtCorrectionStore.getLong("last_rain_check_gmt", 0) >= start);
    }

    /**
     * Finds the alarm by the receiver class of the PendingIntent's saved intent. Alarms without a
     * PendingIntent (operation null, as with listener alarms) are skipped. Returns null while none
     * is set, which is why callers poll it.
     */
    private static ShadowAlarmManager.ScheduledAlarm rainCheckAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (a.operation != null && RainCheckAlarmReceiver.class.getName().equals(
                    shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) return a;
        }
        return null;
    }
}
