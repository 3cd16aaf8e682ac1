/*
 * Starts the app under Robolectric as a program rather than a test suite. main checks that the
 * application class and the chosen target are on the classpath, runs the launch test through
 * JUnitCore, and exits with 0 on success, 1 on failure and 2 when a class is absent. The launch
 * test starts the stub server and points the app's server URLs at it. It then drives the entry
 * point according to the kind of class it is and lets the main looper run for a fixed time. For
 * activities and widgets it also prints the visible view tree and saves a PNG of it. The target
 * reaches the test through the launch.target property, because JUnit creates the test instance
 * itself.
 */
package yo.host.launch;

import android.app.Activity;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import yo.activity.MainScreenJobSetup;
import yo.lib.model.ModelTestEnvironment;
import yo.lib.model.server.AppdataServer;
import yo.radar.tile.RadarConfig;
import yo.stub.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, the app's host here: builds the Application and the launcher
 * activity (or the entry point named by the first argument: an activity, a widget provider, the
 * wallpaper service, a service, a receiver), lets the main looper run, prints what the screen
 * shows and saves a screenshot to target/screenshot.png. The server stand-in serves the folder
 * named by -Dlaunch.server (src/test/resources/server by default) on localhost, and the app's
 * server URLs point at it.
 * Run: mvn -q test-compile exec:java [-Dlaunch.target=class.Name] [-Dlaunch.server=folder]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MainScreenJobSetup.NoWallpaperService.class)
public class Launcher {
    private static final String APPLICATION = "yo.host.YoWindowApplication";
    /**
     * This is the wall-clock time that run() keeps the main looper going after the entry point
     * starts, which is how long loaders on other threads have to deliver.
     */
    private static final long RUN_MS = 5000;

    public static void main(String[] args) {
        String target = args.length > 0 ? args[0] : System.getProperty("launch.target", "yo.activity.MainActivity");
        // The target is written back to the property so that launch(), which JUnit calls without
        // arguments, sees the same target whether it came from args or from the property.
        System.setProperty("launch.target", target);
        for (String name : new String[]{APPLICATION, target}) {
            if (!exists(name)) {
                System.out.println("Cannot start " + name + ": it is still left out of the build (see README)");
                System.exit(2);
            }
        }
        // JUnitCore runs the class under its @RunWith runner, so the Robolectric sandbox, native
        // graphics mode and wallpaper shadow in the annotations all apply to launch().
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        // System.exit ends the JVM even if threads started by the app are still alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static boolean exists(String name) {
        try {
            // Passing false loads the class without running its static initializers, so checking
            // that it exists does not start any app code outside the Robolectric sandbox.
            Class.forName(name, false, Launcher.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Test
    public void launch() throws Exception {
        // Robolectric's native graphics set up their JNI classes on the first thread that uses a
        // pixel buffer; the GL and loader threads can't find them, so the main thread goes first.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        Context context = RuntimeEnvironment.getApplication();
        StubServer server = StubServer.start(new File(System.getProperty("launch.server", "src/test/resources/server")));
        System.out.println("server stand-in: " + server.getUrl());
        // All server URLs are redirected before the target class is loaded and started, so the
        // entry point's first requests already go to the local server.
        ModelTestEnvironment.pointAppAt(server);
        AppdataServer.landscapeUrl = server.getLandscapeUrl();
        AppdataServer.assetsUrl = server.getAssetsUrl();
        RadarConfig.defaultHost = server.getUrl() + "/";
        Class<?> c = Class.forName(System.getProperty("launch.target", "yo.activity.MainActivity"));
        View root = null;
        if (Activity.class.isAssignableFrom(c)) {
            // setup() runs the activity through create, start, resume and visible, so the decor
            // view is attached before the looper runs.
            Activity activity = Robolectric.buildActivity(c.asSubclass(Activity.class)).setup().get();
            run();
            root = activity.getWindow().getDecorView();
        } else if (AppWidgetProvider.class.isAssignableFrom(c)) {
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
            ComponentName provider = new ComponentName(context, c);
            // The shadow inflates the given layout for a new widget id. initialLayout gives 0 when
            // the provider names no layout.
            int id = widgets.createWidget(c.asSubclass(AppWidgetProvider.class), initialLayout(context, provider));
            AppWidgetProvider receiver = c.asSubclass(AppWidgetProvider.class).getDeclaredConstructor().newInstance();
            // onUpdate is called directly with the new id, as the system does when a widget is
            // first placed, so the provider can push its views. getViewFor later returns the view
            // the shadow holds for that id.
            receiver.onUpdate(context, AppWidgetManager.getInstance(context), new int[]{id});
            run();
            root = widgets.getViewFor(id);
            System.out.println("widget " + provider.flattenToShortString() + " id " + id);
        } else if (WallpaperService.class.isAssignableFrom(c)) {
            WallpaperService service = Robolectric.buildService(c.asSubclass(WallpaperService.class)).create().get();
            WallpaperService.Engine engine = service.onCreateEngine();
            System.out.println("wallpaper engine " + engine.getClass().getName());
            // the system's side: the engine gets its surface, a size, and is shown
            engine.onCreate(engine.getSurfaceHolder());
            engine.onSurfaceCreated(engine.getSurfaceHolder());
            engine.onSurfaceChanged(engine.getSurfaceHolder(), android.graphics.PixelFormat.RGBA_8888, 480, 800);
            engine.onVisibilityChanged(true);
            run();
        } else if (Service.class.isAssignableFrom(c)) {
            // The started service receives flags 0 and start id 1.
            Robolectric.buildService(c.asSubclass(Service.class)).create().startCommand(0, 1);
            run();
        } else if (BroadcastReceiver.class.isAssignableFrom(c)) {
            BroadcastReceiver receiver = c.asSubclass(BroadcastReceiver.class).getDeclaredConstructor().newInstance();
            // The receiver gets an explicit intent naming its own class, with no action and no
            // extras.
            receiver.onReceive(context, new Intent(context, c));
            run();
        } else if (ListenableWorker.class.isAssignableFrom(c)) {
            // The worker is enqueued once as a one-time request, and run() then gives it the fixed
            // time to execute.
            WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(c.asSubclass(ListenableWorker.class)).build());
            run();
        } else {
            throw new IllegalArgumentException("Not an entry point: " + c.getName());
        }
        // Only the activity and widget branches set root; the other kinds report just the server's
        // request log.
        if (root != null) {
            print(root, "");
            screenshot(root);
        }
        System.out.println("requests served: " + server.getRequests());
        server.stop();
    }

    /**
     * The widget's initial layout, from the appwidget-provider XML that the manifest names for it.
     */
    private static int initialLayout(Context context, ComponentName provider) throws Exception {
        android.content.pm.ActivityInfo info = context.getPackageManager().getReceiverInfo(provider, android.content.pm.PackageManager.GET_META_DATA);
        // A missing metadata bundle and a missing provider entry both yield 0, which createWidget
        // then receives as the layout.
        int xml = info.metaData == null ? 0 : info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        if (xml == 0) return 0;
        android.content.res.XmlResourceParser parser = context.getResources().getXml(xml);
        // Scans to the first appwidget-provider start tag and reads its android:initialLayout,
        // giving 0 if the attribute is absent or the tag never appears.
        while (parser.next() != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == org.xmlpull.v1.XmlPullParser.START_TAG && "appwidget-provider".equals(parser.getName())) {
                return parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
            }
        }
        return 0;
    }

    private static void run() {
        // Each pass moves the looper clock 100 ms and runs what is due, then sleeps 20 ms so other
        // threads can post results. Because every pass takes at least 20 ms, 5000 ms gives at most
        // 250 passes, which is up to 25 s of looper time.
        long end = System.currentTimeMillis() + RUN_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void print(View v, String indent) {
        // Views that are invisible or gone are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws for ids that are not resource entries, such as
                // generated ones, so the raw number is printed instead.
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Exception e) {
                line.append(" #").append(v.getId());
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                // Children are printed two spaces deeper, which gives an indented tree.
                print(g.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void screenshot(View root) throws Exception {
        // A view that was never laid out reports width 0. In that case it is measured exactly at
        // the 480 x 800 default and laid out, so draw has a size to fill.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getPath());
    }
}
