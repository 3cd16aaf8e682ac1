// Stand-in for Google Play services wearable (not served as a jar): a stored data item.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
    private final Uri uri;
    private final DataMap map;

    DataItem(Uri uri, DataMap map) {
        this.uri = uri;
        this.map = map;
    }

    public Uri getUri() {
        return uri;
    }

    public DataMap getDataMap() {
        return map;
    }

    @Override
    public String toString() {
        return "DataItem{" + uri + "}";
    }
}
