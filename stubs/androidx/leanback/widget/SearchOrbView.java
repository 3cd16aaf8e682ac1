// Stand-in for androidx.leanback (an AAR, not served as a jar): a round, focusable button with an icon, drawn with a framework ImageView.
package androidx.leanback.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class SearchOrbView extends ImageView implements View.OnClickListener {

    public static class Colors {
        public int color;
        public int brightColor;
        public int iconColor;

        public Colors(int color) {
            this(color, color);
        }

        public Colors(int color, int brightColor) {
            this(color, brightColor, 0);
        }

        public Colors(int color, int brightColor, int iconColor) {
            this.color = color;
            this.brightColor = brightColor;
            this.iconColor = iconColor;
        }
    }

    private final GradientDrawable orb = new GradientDrawable();
    /**
     * A fixed color here; leanback reads searchOrbColor and the related attributes from the layout
     * and theme and falls back to its own resource color.
     */
    private Colors colors = new Colors(0xff2b6794);
    private View.OnClickListener listener;

    public SearchOrbView(Context context) {
        this(context, null);
    }

    public SearchOrbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        orb.setShape(GradientDrawable.OVAL);
        setBackground(orb);
        setFocusable(true);
        setClickable(true);
        setScaleType(ScaleType.CENTER_INSIDE);
        setImageResource(android.R.drawable.ic_menu_search);
        setOnClickListener(this);
        updateColor();
    }

    public void setOrbColors(Colors colors) {
        this.colors = colors;
        updateColor();
    }

    public Colors getOrbColors() {
        return colors;
    }

    public void setOrbIcon(Drawable icon) {
        setImageDrawable(icon);
    }

    public void setOnOrbClickedListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) listener.onClick(v);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        updateColor();
    }

    private void updateColor() {
        // Only the background changes with focus, and iconColor is never applied; leanback tints
        // the icon with it and also scales the orb on focus.
        orb.setColor(hasFocus() ? colors.brightColor : colors.color);
    }
}
