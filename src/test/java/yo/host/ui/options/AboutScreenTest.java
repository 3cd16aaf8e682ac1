/*
 * Two tests drive the About screen after loading the host. The first reads the last document the
 * WebView got through loadDataWithBaseURL, then checks its base URL and that the page reaches the
 * "javaApi" bridge for the build version. The second fetches the object registered as "javaApi"
 * and calls its enableDebug on a separate thread. It then drains the main looper, builds Settings
 * and expects the "debug" preference to be visible.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import app.R;
import yo.host.ui.HostScreensTestSupport;

/**
 * About: the page shows the app's about document from its assets, which asks the app for its
 * version through the page's bridge; seven taps on the version call the bridge's enableDebug, and
 * Settings then shows its debug row.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    @Test
    public void showsTheAboutDocument() {
        HostScreensTestSupport.loadHost();
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.web_content);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        // The base URL points into the assets folder, so relative links in the page resolve to
        // files beside about.html.
        assertEquals("file:///android_asset/about/about.html", page.baseUrl);
        assertTrue(page.data.contains("window.javaApi") && page.data.contains("getBuildVersion()"));
    }

    @Test
    public void enableDebugShowsTheDebugRowInSettings() throws Exception {
        HostScreensTestSupport.loadHost();
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // getJavascriptInterface returns the object the activity registered under the name the
        // page uses; its class is not known here, so the method is reached by reflection.
        Object api = shadowOf((WebView) activity.findViewById(R.id.web_content)).getJavascriptInterface("javaApi");
        Method enableDebug = api.getClass().getMethod("enableDebug");
        // setAccessible lets invoke work even when the bridge's class is not public.
        enableDebug.setAccessible(true);
        // the page calls the bridge on the WebView's own thread, not the main one
        Thread page = new Thread(() -> {
            try {
                enableDebug.invoke(api);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        page.start();
        // join waits for the call to end, and idle then runs whatever it posted to the main
        // looper, so Settings is built only after that work has run.
        page.join();
        shadowOf(Looper.getMainLooper()).idle();

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The fragment is attached after setup returns, so waitFor polls until it exists before it
        // is cast and read.
        HostScreensTestSupport.waitFor(() -> settings.get().getFragment() != null);
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment) settings.get().getFragment();
        assertTrue(fragment.findPreference("debug").isVisible());
    }
}
