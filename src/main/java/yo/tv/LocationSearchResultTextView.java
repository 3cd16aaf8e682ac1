/*
 * Search result text entry that scales to 1.2 and fades between 0.2 and full opacity on selection,
 * pivoting at the middle of its left edge.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class LocationSearchResultTextView extends TextView {
    private boolean selected;
    private final ScaleAnimator selectionAnimator = new ScaleAnimator(this, 1.2f, 120);

    public LocationSearchResultTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        selectionAnimator.fadeEnabled = true;
        selectionAnimator.minAlpha = 0.2f;
        selectionAnimator.setVisible(false, true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            setPivotX(0);
            setPivotY(getMeasuredHeight() / 2);
        }
    }

    @Override
    public void setSelected(boolean b) {
        // The flag is kept locally and super.setSelected is not called, so the view's own selected
        // state stays unchanged; only a real change restarts the animation.
        if (selected != b) {
            selected = b;
            selectionAnimator.setVisible(b, false);
        }
    }
}
