// Stand-in for androidx.leanback (an AAR, not served as a jar): a vertical RecyclerView with the grid's switches for child layout animation, scrolling,
// pruning and focus search.
package androidx.leanback.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class VerticalGridView extends RecyclerView {
    private boolean animateChildLayout = true;
    private boolean scrollEnabled = true;
    private boolean pruneChild = true;
    private boolean focusSearchDisabled;
    private int childrenVisibility = View.VISIBLE;

    public VerticalGridView(Context context) {
        this(context, null);
    }

    public VerticalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A plain LinearLayoutManager stands in for leanback's own grid layout manager, so no item
        // alignment applies here.
        setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * Leanback switches the item animator off and back on; this stub leaves it in place and only
     * clears the layout transition.
     */
    public void setAnimateChildLayout(boolean animateChildLayout) {
        this.animateChildLayout = animateChildLayout;
        setLayoutTransition(null);
    }

    public boolean isChildLayoutAnimated() {
        return animateChildLayout;
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    @Override
    public void scrollToPosition(int position) {
        if (!scrollEnabled) return;
        super.scrollToPosition(position);
    }

    public void setPruneChild(boolean pruneChild) {
        this.pruneChild = pruneChild;
    }

    public void setFocusSearchDisabled(boolean disabled) {
        this.focusSearchDisabled = disabled;
        setDescendantFocusability(disabled ? FOCUS_BLOCK_DESCENDANTS : FOCUS_AFTER_DESCENDANTS);
    }

    public boolean isFocusSearchDisabled() {
        return focusSearchDisabled;
    }

    public void setChildrenVisibility(int visibility) {
        childrenVisibility = visibility;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(visibility);
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setVisibility(childrenVisibility);
    }
}
