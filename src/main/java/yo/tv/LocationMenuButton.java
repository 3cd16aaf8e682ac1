/*
 * Menu button whose opacity follows its hidden and focus state, with a scale animation while
 * focused. Hidden buttons fade to 0, unfocused ones fade to 0.3 and focused ones go to full
 * opacity. Moving left leaves the menu for the navigation fragment's selected view.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import app.R;

public class LocationMenuButton extends ImageButton {
    private boolean hidden = false;
    /**
     * Uses scale 1.2 and duration 120; it is turned on only in the focused branch of updateAlpha.
     */
    private final ScaleAnimator focusAnimator = new ScaleAnimator(this, 1.2f, 120);

    public LocationMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        focusAnimator.setVisible(false, true);
        updateAlpha();
    }

    @Override
    public View focusSearch(int direction) {
        // Every button except the delete button sends left focus to the selected navigation entry,
        // so the parent must be a LocationMenuView.
        if (direction == View.FOCUS_LEFT && getId() != R.id.delete_button) {
            return getMenuView().getNavigationFragment().getSelectedView();
        }
        return super.focusSearch(direction);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        updateAlpha();
    }

    private LocationMenuView getMenuView() {
        return (LocationMenuView)getParent();
    }

    public void setHidden(boolean flag) {
        // Only a real change starts a new alpha animation.
        if (hidden != flag) {
            hidden = flag;
            updateAlpha();
        }
    }

    private void updateAlpha() {
        if (hidden) {
            animate().alpha(0f);
        } else if (!isFocused()) {
            animate().alpha(0.3f);
            focusAnimator.setVisible(false, false);
        } else {
            animate().alpha(1f);
            focusAnimator.setVisible(true,false);
        }
    }
}
