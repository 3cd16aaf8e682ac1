// Stand-in for Google Play services wearable (not served as a jar).
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataMapRequest {
    private final Uri uri;
    private final DataMap map = new DataMap();

    private PutDataMapRequest(Uri uri) {
        this.uri = uri;
    }

    /**
     * Any path is taken here, unlike Play services, which rejects a path not starting with a
     * single slash.
     */
    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(new Uri.Builder().scheme("wear").path(path).build());
    }

    public DataMap getDataMap() {
        return map;
    }

    public Uri getUri() {
        return uri;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(uri, map);
    }
}
