/*
 * Lays out a horizontal row of ImageViews, one for each WeatherCell, each cellWidth plus
 * cellPadding wide. The row starts a double content margin in from the start edge: it runs
 * rightward from the left in LTR and leftward from the right in RTL. setWeatherCells rebuilds the
 * children and requests layout, and onLayout then places child i for cell i, giving empty cells
 * zero height. The measured height is cellWidth, and the width is whatever size the parent offers.
 */
package yo.radar.tile.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;

import rs.lib.android.util.ViewMatrixUtil;
import rs.lib.collect.CollectionUtils;

import app.R;

public class WeatherCellsBar extends ViewGroup {
    /**
     * onLayout reads getChildAt(i) for each cell, so the children must stay in step with this
     * list; setWeatherCells keeps them in step by creating one child per cell.
     */
    private List<WeatherCell> cells = Collections.emptyList();
    /**
     * Used in raw pixels as both the width and the height of a cell.
     */
    private int cellWidth = 48;
    /**
     * The full extra width of each cell; half of it becomes the icon's left padding and half its
     * right padding.
     */
    private int cellPadding;

    public WeatherCellsBar(Context context) {
        this(context, null);
    }

    public WeatherCellsBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherCellsBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // The bar is exactly one cell tall.
        int height = this.cellWidth;
        if (CollectionUtils.find(cells, new CollectionUtils.Predicate<WeatherCell>() {
            @Override
            protected boolean condition() {
                return !item.isEmpty();
            }
        }) == null) {
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int padding = this.getResources().getDimensionPixelSize(R.dimen.double_content_margin);
        int paddingoffset = 0;
        // In RTL, x starts at the bar's right edge, and the start margin is applied through
        // directionalSum.
        if (ViewMatrixUtil.isRtl(this))
            paddingoffset = r - l;
        int x = paddingoffset + ViewMatrixUtil.directionalSum(ViewMatrixUtil.isRtl(this), new int[]{padding});
        int y = getPaddingTop();
        if (getChildCount() == 0 || cells.isEmpty())
            return;
        // For example, a padding of 8 gives 4 on each side of the icon.
        int cellPadding = Math.round(this.cellPadding / 2);
        for (int i = 0; i < cells.size(); i++) {
            boolean empty;
            View cellView = getChildAt(i);
            int left;
            int right;
            if (!ViewMatrixUtil.isRtl(this)) {
                left = x;
                // Each cell spans cellWidth + cellPadding, for example 48 + 8 = 56 px, and the
                // next cell begins where this one ends.
                right = x + ViewMatrixUtil.directionalSum(ViewMatrixUtil.isRtl(this), new int[]{cellWidth, this.cellPadding});
            }
            else {
                right = x;
                left = x + ViewMatrixUtil.directionalSum(ViewMatrixUtil.isRtl(this), new int[]{cellWidth, this.cellPadding});
            }
            empty = cells.get(i).isEmpty();
            int h = 0;
            // Empty cells still take horizontal space but are laid out with zero height, so they
            // show nothing.
            if (!empty)
                h = this.cellWidth;
            cellView.layout(left, y, right, y + h);
            cellView.setPadding(cellPadding, cellView.getPaddingTop(), cellPadding, cellView.getPaddingBottom());
            if (!ViewMatrixUtil.isRtl(this))
                x = right;
            else
                x = left;
        }
    }

    public void setWeatherCells(List<WeatherCell> cells) {

        // Passing null is tolerated here: no children are added, and onLayout returns on its child
        // count check before reading cells.
        this.cells = cells;
        removeAllViews();
        if (cells == null || cells.isEmpty())
            return;

        for (int i = 0; i < cells.size(); i++) {

            ImageView icon = new ImageView(getContext());
            // Every icon is tinted white. Empty cells still get an ImageView so that child indices
            // match cell indices.
            icon.setColorFilter(Color.WHITE);
            if (!cells.get(i).isEmpty()) {
                icon.setImageResource(cells.get(i).iconRes);
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            addView(icon);
        }

        invalidate();
        requestLayout();
    }

    /**
     * No layout is requested here, so the new width applies on the next measure and layout pass,
     * as does a new padding.
     */
    public void setCellWidth(int cellWidth) {
        this.cellWidth = cellWidth;
    }

    public int getCellHorizontalPadding() {
        return cellPadding;
    }

    public void setCellHorizontalPadding(int padding) {
        cellPadding = padding;
    }
}
