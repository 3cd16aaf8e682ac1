/*
 * Composes a forecast widget from child cells. It has three rows: day cells, time-bar cells and
 * one optional additional cell. Callers add cells and set options, then buildViews inflates the
 * container layout. It empties each row and appends every child's freshly built views in list
 * order. It also shows or hides the time bar and additional rows.
 */
package yo.widget.forecast.cell;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import app.R;

import rs.lib.AppLog;
import rs.lib.Engine;

public class ForecastContainer extends ForecastCell {

    private int containerLayoutId;
    private List<ForecastCell> dayCells = new ArrayList<>();
    private List<ForecastCell> timeBarCells = new ArrayList<>();
    private boolean timeBarVisible;
    private ForecastCell additionalCell;
    /**
     * A separate context from the base field, also taken from the Engine singleton; it supplies
     * the package name for the container layout.
     */
    private Context containerContext = Engine.getInstance().getContext();

    @Override
    public RemoteViews buildViews() {
        long t = System.currentTimeMillis();

        RemoteViews rv = new RemoteViews(containerContext.getPackageName(), containerLayoutId);
        // Rows are emptied before children are added, so children are not appended to any views
        // the container layout already has in these rows.
        rv.removeAllViews(R.id.forecast_row1);
        rv.removeAllViews(R.id.timeBar_row);
        rv.removeAllViews(R.id.additional_row);
        AppLog.logFormatted("ForecastContainerView", "getRemoteViews: dayCellCount=%d", dayCells.size());
        // Day cells are built in insertion order, and each buildViews call creates new child
        // views.
        for (int i = 0; i < dayCells.size(); i++) {
            rv.addView(R.id.forecast_row1, dayCells.get(i).buildViews());
        }


        // Visibility is set even when time-bar cells exist, so they stay hidden unless
        // setTimeBarVisible(true) was called.
        rv.setViewVisibility(R.id.timeBar_row, timeBarVisible ? View.VISIBLE : View.GONE);
        for (int i = 0; i < timeBarCells.size(); i++) {
            rv.addView(R.id.timeBar_row, timeBarCells.get(i).buildViews());
        }

        boolean hasAdditionalCell = additionalCell != null;
        // A null additional cell hides the row (GONE), so it takes no space.
        rv.setViewVisibility(R.id.additional_row, hasAdditionalCell ? View.VISIBLE : View.GONE);
        if (hasAdditionalCell) {
            rv.addView(R.id.additional_row, (additionalCell).buildViews());
        }

        if (AppLog.muteLogs) AppLog.logFormatted("ForecastContainerView", "getRemoteViews: day cells finished in %d ms", System.currentTimeMillis() - t);

        if (AppLog.muteLogs) AppLog.logFormatted("ForecastContainerView", "getRemoteViews: finished in %d ms", System.currentTimeMillis() - t);

        return rv;
    }

    /**
     * Stores the id in containerLayoutId, which buildViews reads; the inherited layoutId field
     * stays untouched.
     */
    @Override
    public void setLayoutId(int layoutId) {
        containerLayoutId = layoutId;
    }

    public void addDayCell(ForecastCell cell) {
        dayCells.add(cell);
    }

    public void addTimeBarCell(ForecastCell cell) {
        timeBarCells.add(cell);
    }

    /**
     * Empties both cell lists but keeps the additional cell; pass null to setAdditionalCell to
     * drop it.
     */
    public void clearCells() {
        dayCells.clear();
        timeBarCells.clear();
    }

    public void setTimeBarVisible(boolean value) {
        timeBarVisible = value;
    }

    public void setAdditionalCell(ForecastCell cell) {
        additionalCell = cell;
    }
}
