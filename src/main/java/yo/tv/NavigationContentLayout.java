/*
 * LinearLayout that hands focus decisions to optional listeners. One listener may take over focus
 * entry into the children and is told when a child takes focus. The other may supply the next view
 * in a focus search. With neither listener set, it behaves like a plain LinearLayout.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class NavigationContentLayout extends LinearLayout {

    private OnChildFocusListener childFocusListener;
    private OnFocusSearchListener focusSearchListener;

    public NavigationContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // When a listener is set, its return value fully replaces the default search through the
        // descendants.
        if (childFocusListener != null) {
            return childFocusListener.onRequestFocusInDescendants2(direction, previouslyFocusedRect);
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        // The listener runs after the default bookkeeping, so the focus chain is already updated
        // when it is told.
        if (childFocusListener != null) {
            childFocusListener.onChildFocus(child, focused);
        }
    }

    @Override
    public View focusSearch(View focused, int direction) {

        View v;

        if (focusSearchListener != null) {
            v = focusSearchListener.onFocusSearch(focused, direction);
            // A null answer falls back to the normal search, so a listener only needs to handle
            // the directions it overrides.
            if (v != null) return v;
        }

        v = super.focusSearch(focused, direction);
        return v;
    }

    public void setOnFocusSearchListener(OnFocusSearchListener l) {
        focusSearchListener = l;
    }

    public void setOnChildFocusListener(OnChildFocusListener l) {
        childFocusListener = l;
    }

    public interface OnChildFocusListener {
        abstract boolean onRequestFocusInDescendants2(int direction, Rect previouslyFocusedRect);

        void onChildFocus(View child, View focused);
    }

    public interface OnFocusSearchListener {
        View onFocusSearch(View focused, int direction);
    }
}
