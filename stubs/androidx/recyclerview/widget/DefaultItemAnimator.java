// Stand-in for androidx.recyclerview (an AAR, not served as a jar): DefaultItemAnimator; items change
// at once here.
package androidx.recyclerview.widget;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
    public void setSupportsChangeAnimations(boolean supportsChangeAnimations) {
    }
}
