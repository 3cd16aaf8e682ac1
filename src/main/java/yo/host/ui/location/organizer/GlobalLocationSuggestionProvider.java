/*
 * Suggestion provider that returns a null cursor, so no suggestions are offered, when
 * DisplayConfig.isSpecialDevice is set, and otherwise answers through the parent
 * LocationSuggestionProvider query.
 */
package yo.host.ui.location.organizer;

import android.database.Cursor;
import android.net.Uri;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;

public class GlobalLocationSuggestionProvider extends LocationSuggestionProvider {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        AppLog.log("GlobalLocationSuggestionProvider.query(), DeviceProfile.isTv=" + DisplayConfig.isSpecialDevice);
        return DisplayConfig.isSpecialDevice ? null : super.query(uri, projection, selection, selectionArgs, sortOrder);

    }
}
