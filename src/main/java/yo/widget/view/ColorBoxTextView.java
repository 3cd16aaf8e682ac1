/*
 * Draws a 24 dp square GradientDrawable with a grey border as the right compound drawable of a
 * clickable, focusable TextView. setBoxColor fills the square and keeps the colour for
 * getBoxColor.
 */
package yo.widget.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text label followed by a small box filled with a colour, for the colour choices of the widget
 * configuration screen.
 */
public class ColorBoxTextView extends TextView {
    private final GradientDrawable box = new GradientDrawable();
    private int boxColor;

    public ColorBoxTextView(Context context) {
        this(context, null);
    }

    public ColorBoxTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        box.setShape(GradientDrawable.RECTANGLE);
        box.setSize(size, size);
        // The border is about a twelfth of the side, never under 1 px: at density 3 the side is 72
        // px and the border 6 px.
        box.setStroke(Math.max(1, size / 12), 0xff808080);
        // The gap between text and box is half the box size, which is 36 px in that case.
        setCompoundDrawablePadding(size / 2);
        setCompoundDrawablesWithIntrinsicBounds(null, null, box, null);
        setClickable(true);
        setFocusable(true);
    }

    public void setBoxColor(int color) {
        boxColor = color;
        box.setColor(color);
        invalidate();
    }

    public int getBoxColor() {
        return boxColor;
    }
}
