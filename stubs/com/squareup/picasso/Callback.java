// Stand-in for Picasso (com.squareup.picasso, served only as an AAR): the load callback.
package com.squareup.picasso;

public interface Callback {
    void onSuccess();

    void onError(Exception e);
}
