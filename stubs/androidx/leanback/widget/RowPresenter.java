// Stand-in for androidx.leanback (an AAR, not served as a jar): a presenter of whole rows; its view holder knows the row it shows.
package androidx.leanback.widget;

import android.view.View;
import android.view.ViewGroup;

public abstract class RowPresenter extends Presenter {

    public static class ViewHolder extends Presenter.ViewHolder {
        Row row;

        public ViewHolder(View view) {
            super(view);
        }

        public final Row getRow() {
            return row;
        }
    }

    protected abstract ViewHolder createRowViewHolder(ViewGroup parent);

    protected void onBindRowViewHolder(ViewHolder vh, Object item) {
    }

    protected void onUnbindRowViewHolder(ViewHolder vh) {
    }

    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return createRowViewHolder(parent);
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        ViewHolder vh = (ViewHolder) viewHolder;
        // The row is set before onBindRowViewHolder runs, so overrides see it without calling
        // super; in leanback the base onBindRowViewHolder sets it.
        vh.row = item instanceof Row ? (Row) item : null;
        onBindRowViewHolder(vh, item);
    }

    @Override
    public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        ViewHolder vh = (ViewHolder) viewHolder;
        onUnbindRowViewHolder(vh);
        vh.row = null;
    }
}
