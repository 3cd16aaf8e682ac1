// Stand-in for Google Play services wearable (not served as a jar): no watch is paired here, so items
// are kept by path on the phone side only.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DataClient {
    static final Map<Uri, DataItem> ITEMS = new HashMap<>();

    public Task<DataItem> putDataItem(PutDataRequest request) {
        DataItem item = new DataItem(request.uri, request.map);
        synchronized (ITEMS) {
            ITEMS.put(request.uri, item);
        }
        return Tasks.forResult(item);
    }
}
