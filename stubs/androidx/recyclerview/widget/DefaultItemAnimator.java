// Stand-in for androidx.recyclerview (an AAR, not served as a jar): DefaultItemAnimator; items change
// at once here.
package androidx.recyclerview.widget;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
    /**
     * Ignored here; the library uses it to cross-fade changed items.
     */
    public void setSupportsChangeAnimations(boolean supportsChangeAnimations) {
    }

    /**
     * Items move at once here: the move starts and ends in this call, so none is pending.
     */
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        onMoveStarting(holder);
        return false;
    }

    public void onMoveStarting(RecyclerView.ViewHolder item) {
    }
}
