package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import app.R;
import yo.host.ui.HostScreensTestSupport;

/**
 * About: the page shows the app's about document from its assets, which asks the app for its
 * version through the page's bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    @Test
    public void showsTheAboutDocument() {
        HostScreensTestSupport.loadHost();
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.web_content);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/about/about.html", page.baseUrl);
        assertTrue(page.data.contains("window.javaApi") && page.data.contains("getBuildVersion()"));
    }
}
