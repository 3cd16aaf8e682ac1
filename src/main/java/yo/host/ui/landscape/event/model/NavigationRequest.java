/*
 * Mutable holder with public fields and no constructor; requestCode stays 0 and the other fields
 * stay null until a caller fills them.
 */
package yo.host.ui.landscape.event.model;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;

/**
 * Asks the organizer screen to open another screen; the request code tells which, and comes back
 * with its result.
 */
public class NavigationRequest {
    public int requestCode;
    public Uri uri;
    public Bundle extras;
    public ClipData clipData;
}
