// Stand-in for androidx.leanback (an AAR, not served as a jar): one row of a list of rows, known by its header.
package androidx.leanback.widget;

public class Row {
    private HeaderItem headerItem;

    public Row() {
    }

    public Row(HeaderItem headerItem) {
        this.headerItem = headerItem;
    }

    public final HeaderItem getHeaderItem() {
        return headerItem;
    }

    public final void setHeaderItem(HeaderItem headerItem) {
        this.headerItem = headerItem;
    }

    public final long getId() {
        return headerItem == null ? -1 : headerItem.getId();
    }
}
