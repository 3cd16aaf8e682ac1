/*
 * A pass-through activity that forwards its launch intent to MainActivity and closes itself at
 * once.
 */
package yo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The entry that widgets, notifications and links start: it hands its intent (location, date,
 * time, data) on to MainActivity and closes, so the main screen is brought forward with the
 * request instead of a second copy being started.
 */
public class MainProxyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copying keeps the action, data and extras; only the target class changes.
        Intent intent = new Intent(getIntent());
        intent.setClass(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP drops activities above a running MainActivity and delivers the
        // intent to it through onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Finishing keeps this activity off the back stack.
        finish();
    }
}
