/*
 * Supplies a PendingIntent on demand.
 */
package yo.widget;

import android.app.PendingIntent;

public interface PendingIntentProvider {
    PendingIntent getPendingIntent();
}
