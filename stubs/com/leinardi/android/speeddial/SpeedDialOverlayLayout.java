// Stand-in for the speed-dial library (com.leinardi.android:speed-dial, an AAR): the dimmed overlay
// shown behind an open speed dial; a tap on it closes the menu.
package com.leinardi.android.speeddial;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SpeedDialOverlayLayout extends RelativeLayout {
    public SpeedDialOverlayLayout(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public SpeedDialOverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    void show(boolean show) {
        setVisibility(show ? VISIBLE : GONE);
    }
}
