/*
 * Shows an about page by loading an HTML asset into a WebView with JavaScript turned on. A bridge
 * object registered as "javaApi" lets the page ask for localized text and the build version, and
 * lets it toggle debug mode. A progress dialog is shown before the load starts, and
 * ProgressChromeClient updates it and dismisses it at 100. When the activity is torn down,
 * onBeforeDestroy destroys the WebView.
 */
package yo.host.ui.options;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;


import java.io.IOException;
import java.io.InputStream;

import app.R;
import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.core.BuildFlags;
import rs.lib.locale.LocaleManager;
import rs.lib.ui.ViewUtil;
import rs.lib.util.ObjectUtils;
import yo.host.Host;
import yo.host.settings.GmtCorrectionStore;
import yo.host.settings.HostDebugOptions;
import yo.lib.android.BaseActivity;

public class AboutActivity extends BaseActivity {
    /**
     * Created in onInitialize before the page load starts, because ProgressChromeClient reads it
     * on every progress callback.
     */
    private ProgressDialog progressDialog;
    private boolean destroyed;

    public AboutActivity() {
        super(Host.getInstance().uiRunner);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        // If inflating the layout throws UnsatisfiedLinkError, the activity closes without
        // logging. Any other exception is logged first. Either way nothing below runs, so the view
        // lookups never run against a layout that was not set.
        try {
            setContentView(R.layout.about_activity);
        } catch (UnsatisfiedLinkError e) {
            this.finish();
            return;
        } catch (Exception e) {
            AppLog.logException(e);
            this.finish();
            return;
        }

        ViewUtil.initRootView(this, findViewById(R.id.about_layout));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setTitle(LocaleManager.translate("About"));
        WebView webView = (WebView)this.findViewById(R.id.web_content);
        InputStream inputStream = null;
        String html = null;

        // Reads the whole asset into one string. On IOException, html stays null and is still
        // passed to loadDataWithBaseURL below.
        try {
            inputStream = this.getAssets().open("about/about.html");
            html = ObjectUtils.readAll(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The chrome client is attached before loading so the first progress callbacks already
        // reach the dialog.
        webView.setWebChromeClient(new ProgressChromeClient());
        JavaScriptBridge api = new JavaScriptBridge(this.getApplicationContext());
        // The page can call only bridge methods marked @JavascriptInterface, and only while
        // JavaScript is enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(api, "javaApi");
        // setForceDarkAllowed exists only from API 29. It is applied only when the night-mode
        // resource flag is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (this.getResources().getBoolean(R.bool.isNightMode)) {
                webView.setForceDarkAllowed(true);
            }
        }

        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(LocaleManager.translate("Please wait..."));
        this.progressDialog.setProgress(0);
        this.progressDialog.show();
        // The base URL is the asset's own path, so relative links and resources in the HTML
        // resolve inside the about folder.
        webView.loadDataWithBaseURL("file:///android_asset/about/about.html", html, "text/html", "utf-8", null);
    }

    @Override
    protected void onBeforeDestroy() {
        this.destroyed = true;
        WebView webView = (WebView)this.findViewById(R.id.web_content);
        if (webView != null) {
            webView.destroy();
        }

    }

    /**
     * The WebView calls these methods on its own background thread, not the UI thread. That is why
     * enableDebug posts its change to the main thread controller.
     */
    private final class JavaScriptBridge {
        /**
         * The context argument is accepted but not kept.
         */
        public JavaScriptBridge(Context context) {
        }

        @JavascriptInterface
        public String getMessageFromRussia() {
            return LocaleManager.isCyrillicLocale() ? "Сделано в России, с любовью." : "Made in Russia with Love.";
        }

        @JavascriptInterface
        public String getForPdaString() {
            // Cyrillic locales get an HTML fragment containing a link. Every other locale gets an
            // empty string, so the page inserts nothing.
            return LocaleManager.isCyrillicLocale() ? "Задайте нам вопрос или сообщите о проблеме.\n<a href=\"http://4pda.ru/forum/index.php?showtopic=566120\" target=\"_blank\">Погода YoWindow на 4PDA</a><br/>\n<br/>\n" : "";
        }

        @JavascriptInterface
        public void enableDebug() {
            // Each call flips the stored debug flag on the main thread, so calling twice restores
            // it. The activity finishes right away without waiting for the flip.
            Engine.getInstance().mainThreadController.callSoon(() -> {
                HostDebugOptions.setDebugMode(!HostDebugOptions.isDebugMode());
                return null;
            });
            AboutActivity.this.finish();
        }

        @JavascriptInterface
        public String getBuildVersion() {
            PackageManager manager = AboutActivity.this.getPackageManager();

            String versionName;
            try {
                // In debug builds the client id is appended after an HTML line break. If the
                // package lookup fails, an empty string is returned instead.
                versionName = manager.getPackageInfo(AboutActivity.this.getPackageName(), 0).versionName;
                if (BuildFlags.debugMode) {
                    versionName = versionName + "\n<br/>cid=" + GmtCorrectionStore.getClientId();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                versionName = "";
            }

            return versionName;
        }
    }

    private final class ProgressChromeClient extends WebChromeClient {
        private ProgressChromeClient() {
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100, and the dialog closes only on exactly 100.
            AboutActivity.this.progressDialog.setProgress(newProgress);
            if (newProgress == 100) {
                AboutActivity.this.progressDialog.dismiss();
            }

            super.onProgressChanged(view, newProgress);
        }
    }
}
