/*
 * A FrameLayout that hands focus decisions to two optional listeners. FocusSearchListener can
 * override focusSearch. ChildFocusListener chooses which child takes a focus request into the
 * layout and is told after a child gains focus. With no listeners set it behaves like a plain
 * FrameLayout.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class TvRootFragmentLayout extends FrameLayout {
	private FocusSearchListener focusSearchListener;
	private ChildFocusListener childFocusListener;

	public TvRootFragmentLayout(Context context) {
		this(context, null, 0);
	}

	public TvRootFragmentLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TvRootFragmentLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnFocusSearchListener(FocusSearchListener value) {
		focusSearchListener = value;
	}

	public void setOnChildFocusListener(ChildFocusListener value) {
		childFocusListener = value;
	}

	@Override
	protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
		// With a child listener set, its answer fully replaces the default descendant focus
		// search.
		return childFocusListener != null ? childFocusListener.requestFocusInChildren(direction, previouslyFocusedRect) : super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
	}

	@Override
	public View focusSearch(View focused, int direction) {
		View result = null;

		if(focusSearchListener != null) {
			result = focusSearchListener.onFocusSearch(focused, direction);
			// A null answer falls back to the normal focus search.
			if(result != null) return result;
		}

		result = super.focusSearch(focused, direction);

		return result;
	}

	@Override
	public void requestChildFocus(View child, View focused) {
		// The listener is notified after super has recorded the newly focused child.
		super.requestChildFocus(child, focused);

		if(childFocusListener != null) {
			childFocusListener.onChildFocus(child, focused);
		}
	}

	public interface FocusSearchListener {
		View onFocusSearch(View focused, int direction);
	}

	public interface ChildFocusListener {
		boolean requestFocusInChildren(int direction, Rect previouslyFocusedRect);
		void onChildFocus(View child, View focused);
	}
}
