// Stand-in for androidx.leanback (an AAR, not served as a jar): told when an item of a row is clicked.
package androidx.leanback.widget;

public interface OnItemViewClickedListener {
    void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row);
}
