/*
 * Sets a list view to single choice, with rows that take no focus so row clicks reach the list,
 * and with a vertical scroll bar.
 */
package rs.lib.android.ui;

import android.widget.AbsListView;
import android.widget.ListView;

/**
 * The common setup of the app's single-choice lists.
 */
public final class ListViewUtil {
    private ListViewUtil() {
    }

    public static void setup(ListView listView) {
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setItemsCanFocus(false);
        listView.setVerticalScrollBarEnabled(true);
    }
}
