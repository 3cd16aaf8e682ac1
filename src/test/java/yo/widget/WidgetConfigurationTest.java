/*
 * Opens the mini widget's configuration screen the way a home screen does and checks what it does
 * with a new widget. Each test binds a widget id to MiniWidgetProvider in the shadow widget
 * manager and starts the activity with that id. It waits for the screen's views and then acts or
 * reads. The first test changes one option, presses create, and checks the activity result, the
 * saved WidgetInfo and the widget controller. The second saves a background alpha and reads the
 * slider. startWithHome runs before each test, and the NoWallpaper shadow keeps the screen away
 * from the wallpaper service.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.widget.HomeScreenTestSupport.waitFor;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import app.R;
import rs.lib.Engine;
import yo.host.Host;
import yo.stub.server.StubServer;
import yo.widget.small.MiniWidgetConfigurationActivity;
import yo.widget.small.MiniWidgetProvider;

/**
 * The configuration screen that the home screen opens for a new widget: its options go with the
 * created widget, and the widget starts showing the weather.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetConfigurationTest.NoWallpaper.class)
public class WidgetConfigurationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server folder, host and home location, so the widget ids 41 and
        // 42 never collide.
        server = HomeScreenTestSupport.startWithHome(tmp.newFolder("server"));
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void createWidgetKeepsItsOptions() {
        Context context = Engine.getInstance().getContext();
        int widgetId = 41;
        // The id is bound to MiniWidgetProvider before the screen opens, just as the home screen
        // does it before asking for configuration.
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(widgetId, new ComponentName(context, MiniWidgetProvider.class));
        Intent intent = new Intent(context, MiniWidgetConfigurationActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityController<MiniWidgetConfigurationActivity> controller = Robolectric.buildActivity(MiniWidgetConfigurationActivity.class, intent).setup();
        Activity activity = controller.get();
        // The test waits, instead of reading right after setup, so that the assertions do not
        // depend on when the screen puts in its content.
        waitFor(() -> activity.findViewById(R.id.create_widget_button) != null);

        ((Switch) activity.findViewById(R.id.show_location)).setChecked(false);
        activity.findViewById(R.id.create_widget_button).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        // RESULT_OK with the same widget id in the result intent is what tells the home screen to
        // keep the widget.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(widgetId, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        WidgetInfo info = Host.getInstance().getModel().getWidgetSettings().getWidgetById(widgetId);
        assertNotNull(info);
        assertFalse(info.showLocation);
        assertNotNull(Host.getInstance().getWidget().getController(widgetId));
        // The activity is taken through the rest of its lifecycle, so that nothing it started
        // outlives the test.
        controller.pause().stop().destroy();
    }

    /** A saved transparency of 20% shows as 20 on the screen's slider. */
    @Test
    public void screenShowsTheSavedTransparency() {
        Context context = Engine.getInstance().getContext();
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(42, new ComponentName(context, MiniWidgetProvider.class));
        // A background alpha of 0.8 is a transparency of (1 − 0.8) × 100 = 20, which is the slider
        // value asserted below.
        Host.getInstance().getModel().getWidgetSettings().setBackgroundAlpha(0.8f);
        Intent intent = new Intent(context, MiniWidgetConfigurationActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42);
        ActivityController<MiniWidgetConfigurationActivity> controller = Robolectric.buildActivity(MiniWidgetConfigurationActivity.class, intent).setup();
        Activity activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.background_alpha_seekBar) != null);

        assertEquals(20, ((SeekBar) activity.findViewById(R.id.background_alpha_seekBar)).getProgress());
        controller.pause().stop().destroy();
    }

    /**
     * A home screen without a wallpaper image: Robolectric's own shadow of the wallpaper service
     * can't load at sdk 35 (it names android.app.wallpaper.WallpaperDescription, of sdk 36).
     */
    @Implements(WallpaperManager.class)
    public static class NoWallpaper {
        /**
         * A null drawable is the home screen without a wallpaper image; the screen has to cope
         * with it.
         */
        @Implementation
        protected Drawable getDrawable() {
            return null;
        }

        @Implementation
        protected void forgetLoadedWallpaper() {
        }
    }
}
