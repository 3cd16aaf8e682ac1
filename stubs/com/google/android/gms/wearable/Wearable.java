// Stand-in for Google Play services wearable (not served as a jar).
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {
    public static DataClient getDataClient(Context context) {
        return new DataClient();
    }
}
