/*
 * Navigation text entry that grows to scale 1.4 and fades between 0.3 and full opacity as its
 * selection changes, scaling out from the middle of its left edge.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class LocationNavigationTextView extends TextView {
    private boolean selected;
    private final ScaleAnimator selectionAnimator = new ScaleAnimator(this, 1.4f, 120);

    public LocationNavigationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        selectionAnimator.fadeEnabled = true;
        selectionAnimator.minAlpha = 0.3f;
        selectionAnimator.setVisible(false, true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            // The pivot sits on the left edge, halfway down, so the scaled text grows to the right
            // and stays aligned on the left; it is reset only when the bounds change.
            setPivotX(0);
            setPivotY(getMeasuredHeight() / 2);
        }
    }

    @Override
    public void setSelected(boolean flag) {

        if (selected != flag) {
            selected = flag;
            selectionAnimator.setVisible(flag, false);
        }
    }
}
