/*
 * Builds Intents that open MainProxyActivity, optionally carrying the locationId, date and time
 * extras that ActivityInput.parseIntent reads.
 */
package yo.activity;

import android.content.Context;
import android.content.Intent;

public class ActivityIntents {

    public static Intent createLocationIntent(Context context, String locationId, String date, String time) {
        Intent result = createIntent(context);
        result.putExtra("locationId", locationId);
        result.putExtra("date", date);
        result.putExtra("time", time);
        return result;
    }

    public static Intent createIntent(Context context) {
        Intent result = new Intent(context, MainProxyActivity.class);
        // setFlags replaces any existing flags with this fixed value rather than adding to them.
        result.setFlags(603979776);
        return result;
    }
}
