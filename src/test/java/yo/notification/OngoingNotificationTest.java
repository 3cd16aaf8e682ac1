/*
 * Starts the ongoing-notification service against a StubServer seeded with home, forces a fresh
 * load of home's current weather, then polls the notification manager until notification 30 shows
 * a digit in its temperature view. Only after that wait does it read the same notification's flags
 * and expanded view. This way the assertions see the version filled with weather, not one posted
 * before the weather arrived.
 */
package yo.notification;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.widget.HomeScreenTestSupport.waitFor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.R;
import yo.host.service.OngoingNotificationService;
import yo.stub.server.StubServer;
import yo.widget.HomeScreenTestSupport;

/**
 * The ongoing notification shows the current temperature of home and, expanded, its forecast.
 */
@RunWith(RobolectricTestRunner.class)
public class OngoingNotificationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The server is rooted in a fresh temporary folder for each test, and the TemporaryFolder
        // rule deletes that folder afterwards.
        server = HomeScreenTestSupport.startWithHome(tmp.newFolder("server"));
    }

    @After
    public void tearDown() {
        // server stays null if startWithHome threw, so this guard keeps tearDown from hiding that
        // failure behind a NullPointerException.
        if (server != null) server.stop();
    }

    @Test
    public void notificationShowsTemperatureAndForecast() {
        // startCommand(0, 1) passes no start flags and start id 1, as on a first start of the
        // service.
        Robolectric.buildService(OngoingNotificationService.class).create().startCommand(0, 1);
        // fresh weather of home, whatever an earlier run left in the weather cache
        yo.host.Host.getInstance().getModel().getLocation().weather.current.reload(true);
        // the context the app posts its notifications from
        Context context = rs.lib.Engine.getInstance().getContext();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polled because the weather loads asynchronously: the notification may exist first with
        // no content view, or with a temperature that has no digit yet.
        waitFor(() -> {
            Notification n = shadowOf(nm).getNotification(30);
            if (n == null || n.contentView == null) return false;
            // The RemoteViews are inflated into a throwaway FrameLayout, because that is the only
            // way to read the text the notification would show.
            TextView t = n.contentView.apply(context, new FrameLayout(context)).findViewById(R.id.temperature);
            return t != null && t.getText().toString().matches(".*\\d.*");
        });
        // Read again outside the lambda; waitFor returned only once this id had its temperature
        // filled in.
        Notification n = shadowOf(nm).getNotification(30);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(n.bigContentView);
        View expanded = n.bigContentView.apply(context, new FrameLayout(context));
        // More than one child means the first forecast row was filled, not left with at most a
        // single view.
        assertTrue(((android.view.ViewGroup) expanded.findViewById(R.id.forecast_row1)).getChildCount() > 1);
    }
}
