// Stand-in for com.androidnetworking.AndroidNetworking (Fast Android Networking, not served as a
// jar): GET requests and file downloads over okhttp.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public final class AndroidNetworking {
    private AndroidNetworking() {
    }

    /**
     * Sets the client that requests use when the builder is given none.
     */
    public static void initialize(Context context, OkHttpClient client) {
        // The context is ignored here; Fast Android Networking uses it to give the client a disk
        // cache.
        ANRequest.setDefaultClient(client);
    }

    /**
     * Cancels every request that has not finished.
     */
    public static void cancelAll() {
        ANRequest.cancelAllRequests();
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }
}
