/*
 * Builds each search result row in code as a single text view with 20 sp text, padding, and a
 * selected state that follows focus; binding writes the row header's name, and unbinding clears it
 * so a reused view shows no stale name.
 */
package yo.tv;

import android.util.TypedValue;
import android.view.ViewGroup;

import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

/**
 * Shows a location search result row as one label, which grows while it has focus.
 */
public class SearchResultPresenter extends RowPresenter {

    @Override
    protected ViewHolder createRowViewHolder(ViewGroup parent) {
        LocationSearchResultTextView view = new LocationSearchResultTextView(parent.getContext(), null);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // This is 8 dp converted to pixels and truncated; at density 2.0 pad is 16, giving 64 px
        // on the left and 16 px on the other sides.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, parent.getResources().getDisplayMetrics());
        view.setPadding(pad * 4, pad, pad, pad);
        view.setOnFocusChangeListener((v, hasFocus) -> v.setSelected(hasFocus));
        return new ViewHolder(view);
    }

    @Override
    protected void onBindRowViewHolder(ViewHolder vh, Object item) {
        Row row = (Row) item;
        ((LocationSearchResultTextView) vh.view).setText(row.getHeaderItem() == null ? "" : row.getHeaderItem().getName());
    }

    @Override
    protected void onUnbindRowViewHolder(ViewHolder vh) {
        ((LocationSearchResultTextView) vh.view).setText(null);
    }
}
