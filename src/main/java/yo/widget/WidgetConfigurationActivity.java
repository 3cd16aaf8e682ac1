/*
 * Hosts the widget configuration screen. It reads the app widget id from the launching intent and
 * closes at once when none is given. Otherwise it hands the id, new-widget flag, display options
 * and widget type to a WidgetConfigurationController and then tells it to build its views. After
 * that it only forwards lifecycle, permission, color-picker and activity-result callbacks to the
 * controller. Each forward checks for a null controller, which happens after destroy or an early
 * finish.
 */
package yo.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import app.R;
import rs.lib.AppLog;
import yo.host.Host;
import yo.lib.android.BaseActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

public class WidgetConfigurationActivity extends BaseActivity implements ColorPickerDialogListener {

    private WidgetConfigurationController configurator;

    /**
     * Read from EXTRA_APPWIDGET_ID in onInitialize; INVALID_APPWIDGET_ID there ends the activity
     * before any view or controller is created.
     */
    private int widgetId;

    private boolean isNewWidget;

    private int widgetType;

    /**
     * Passed to the controller in onInitialize, so setWidgetSettings only takes effect if it runs
     * before that; the controller keeps the object it was handed.
     */
    private WidgetDisplayOptions widgetSettings = new WidgetDisplayOptions();

    public WidgetConfigurationActivity(int widgetType) {
        // widgetType is fixed here and later handed to the controller, which chooses the preview
        // controller by it.
        super(Host.getInstance().uiRunner);
        this.widgetType = widgetType;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        if (AppLog.bannerLogging) {
            AppLog.log("WidgetConfigurationActivity.onCreate()");
        }
        Intent intent = getIntent();
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (this.widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        } else {
            setContentView(R.layout.widget_configuration_layout);
            handleIntent(getIntent());
            configurator = new WidgetConfigurationController(this);
            // A missing extra counts as a new widget, which shows the Create Widget button instead
            // of saving on stop.
            isNewWidget = getIntent().getBooleanExtra("extra_new_widget", true);
            configurator.setNewWidget(isNewWidget);
            configurator.setWidgetId(widgetId);
            configurator.setWidgetSettings(widgetSettings);
            configurator.setWidgetType(widgetType);
            // initViews reads every value set above, so these setters must come first.
            configurator.initViews();
        }
    }

    @Override
    protected void onBeforeDestroy() {
        if (AppLog.bannerLogging) {
            AppLog.log("WidgetConfigurationActivity.onDestroy()");
        }
        // Null when onInitialize finished early for a missing widget id, in which case there is
        // nothing to release.
        if (configurator != null) {
            configurator.release();
            configurator = null;
        }
    }

    @Override
    protected void onStop() {
        if (configurator != null) {
            configurator.onStop();
        }
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (configurator != null) {
            configurator.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onColorSelected(int id, int color) {
        if (configurator != null) {
            configurator.onColorChanged(id, color);
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Below Honeycomb null is returned so the layout inflater falls back to its default view
        // creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return super.onCreateView(parent, name, context, attrs);
        }
        return null;
    }

    private void handleIntent(Intent intent) {
        setIntent(intent);
        AppLog.log("WidgetConfigurationActivity.onNewIntent()");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent lets later getIntent calls see the newest one; the
        // controller is not rebuilt for it.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.log("onActivityResult, requestCode=" + requestCode);
        // Results are ignored unless isReady() reports true.
        if (!isReady()) {
            return;
        }

        switch (requestCode) {
            case 1:
                // Code 1 carries its id under extraLocationId and is resolved to a title here;
                // every other code, including the location picker's 2, goes to the controller.
                String locationId = data.getStringExtra("extraLocationId");
                LocationInfo info = LocationInfoCollection.geti().get(locationId);
                configurator.onSuggestionSelected2(locationId, info.formatTitle());
                break;
            default:
                configurator.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    public void setWidgetSettings(WidgetDisplayOptions settings) {
        this.widgetSettings = settings;
    }
}
