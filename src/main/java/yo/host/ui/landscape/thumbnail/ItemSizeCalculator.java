/*
 * Computes a thumbnail width for a horizontal list so the items fill the available width with part
 * of the next item peeking in.
 */
package yo.host.ui.landscape.thumbnail;

import android.content.Context;
import android.content.res.Configuration;

import rs.lib.DisplayConfig;
import rs.lib.util.ScreenUtils;

import app.R;

public class ItemSizeCalculator {
    public static int calculateItemSize(Context context) {
        int minColumnWidth =
                Math.round(context.getResources().getDimension(R.dimen.organizer_horizontal_list_item_size));
        int[] screenSize = ScreenUtils.getScreenSize(context);
        // The shorter screen side is used, except in a tablet landscape two-column layout where
        // screenSize[0] is taken; margins on both sides are subtracted.
        int screenWidth = Math.min(screenSize[0], screenSize[1]);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.base_content_margin) * 2;
        boolean isTwoColumnsLayout = DisplayConfig.isTablet && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isTwoColumnsLayout) {
            // if two columns layout
            screenWidth = screenSize[0];
        }
        int spaceSize = screenWidth - margin;
        return fitItemSize(spaceSize, minColumnWidth);
    }

    private static int fitItemSize(int totalSize, int itemSize) {
        // Keeps at least a quarter item visible at the end: 930 px with 300 px items gives count
        // 3.1, so 930/3.25 = 286; 1150 px gives 3.83, above 0.75, so 1150/4.25 = 271.
        float count = (float) totalSize / itemSize;
        float countLowerBound = (float) Math.floor(count);
        float frac = count % 1;
        float multBound = Math.max(frac, 0.25f);
        int result = Math.round(totalSize / (countLowerBound + multBound));
        if (frac > 0.75) {
            result = Math.round(totalSize / (countLowerBound + 1 + .25f));
        }

        return result;
    }
}
