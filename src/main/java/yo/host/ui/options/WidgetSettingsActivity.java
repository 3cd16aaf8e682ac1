/*
 * Shows how to add the app's widgets and offers a one-tap pin request. The hint and button texts
 * go through LocaleManager. The button is shown only when PinHelper reports that both the system
 * and the launcher support pinning, and its click hands the request to PinHelper, whose boolean
 * result is not used here.
 */
package yo.host.ui.options;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.R;
import rs.lib.locale.LocaleManager;
import yo.host.Host;
import yo.host.ui.widget.PinHelper;
import yo.lib.android.BaseActivity;

/**
 * Widgets: how to add the app's widgets to the home screen, with a button that asks the launcher
 * to pin one where that is supported.
 */
public class WidgetSettingsActivity extends BaseActivity {
    private PinHelper pinHelper;

    public WidgetSettingsActivity() {
        super(Host.getInstance().uiRunner);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        setContentView(R.layout.widget_settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(LocaleManager.translate("Widgets"));

        TextView text = (TextView) findViewById(R.id.widget_hint);
        text.setText(LocaleManager.translate("Touch and hold an empty spot on the Home Screen, then choose Widgets to add a widget."));

        pinHelper = new PinHelper(this);
        Button addButton = (Button) findViewById(R.id.create_widget_button);
        addButton.setText(LocaleManager.translate("Add widget to Home Screen"));
        // GONE takes the button out of the layout as well as hiding it.
        addButton.setVisibility(pinHelper.isSupported() ? View.VISIBLE : View.GONE);
        addButton.setOnClickListener(v -> pinHelper.requestPin());
    }
}
