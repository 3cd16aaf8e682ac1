// Stand-in for Google Play services wearable (not served as a jar).
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {
    final Uri uri;
    final DataMap map;
    private boolean urgent;

    PutDataRequest(Uri uri, DataMap map) {
        this.uri = uri;
        this.map = map;
    }

    public PutDataRequest setUrgent() {
        urgent = true;
        return this;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public Uri getUri() {
        return uri;
    }
}
