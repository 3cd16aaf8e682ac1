/*
 * Location suggestion provider that answers only while the TV display flag is set and otherwise
 * returns a null cursor; TvActivity and TvFragment set that flag.
 */
package yo.tv;

import android.database.Cursor;
import android.net.Uri;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;

import yo.host.ui.location.organizer.LocationSuggestionProvider;

public class TvLocationSuggestionProvider extends LocationSuggestionProvider {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        AppLog.log("TvLocationSuggestionProvider.query(), DeviceProfile.isTv=" + DisplayConfig.isSpecialDevice);
        if (!DisplayConfig.isSpecialDevice) return null;
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
