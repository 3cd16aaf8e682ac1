// Stand-in for Picasso (com.squareup.picasso, served only as an AAR): a bitmap transformation.
package com.squareup.picasso;

import android.graphics.Bitmap;

public interface Transformation {
    /** Returns the transformed bitmap; the source is recycled when a new one is returned. */
    Bitmap transform(Bitmap source);

    String key();
}
