// Stand-in for com.androidnetworking.interfaces.BitmapRequestListener (Fast Android Networking).
package com.androidnetworking.interfaces;

import android.graphics.Bitmap;

import com.androidnetworking.error.ANError;

public interface BitmapRequestListener {
    void onResponse(Bitmap bitmap);

    void onError(ANError error);
}
