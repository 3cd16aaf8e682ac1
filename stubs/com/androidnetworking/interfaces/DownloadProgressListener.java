// Stand-in for com.androidnetworking.interfaces.DownloadProgressListener (Fast Android Networking).
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
