/*
 * Watches touches on their way to the child views without ever taking them: every path of
 * onInterceptTouchEvent returns false, so children get each event as usual. On ACTION_DOWN it asks
 * the TileMapView given to setMapTouchInterceptionListener whether a tile lies under the finger
 * and, if so, keeps the down point. A move beyond the touch slop drops that hit, and an ACTION_UP
 * that still holds it is passed to the provider's onTouch as a tap.
 */
package yo.radar.tile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import rs.lib.display.Point2;

import yo.radar.common.AppConstants;
import yo.radar.common.DebugLog;

public class MapTouchInterceptView extends FrameLayout {

    public static final String TAG = AppConstants.TAG_PREFIX + "::MapTouchInterceptView";

    private TileMapView touchTileProvider;
    private Point2 touchDownPoint;
    private boolean tileHit;
    /**
     * Device-scaled distance in pixels that a finger may travel before the gesture counts as a
     * drag rather than a tap.
     */
    private int touchSlop;

    public MapTouchInterceptView(Context context) {
        super(context);
        initTouchSlop();
    }

    public MapTouchInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop();
    }

    public MapTouchInterceptView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTouchSlop();
    }

    private void initTouchSlop() {
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With no provider set, touches pass straight through and no state changes.
        if (touchTileProvider == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Set on every ACTION_DOWN, so a hit left over from an earlier gesture is
                // overwritten here.
                tileHit = touchTileProvider.hasInterceptingTile(event);
                if (tileHit) {
                    touchDownPoint = new Point2(event.getX(), event.getY());
                    DebugLog.verbose(TAG, "onInterceptTouchEvent: tile hit");
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (tileHit) {
                    float deltaX = Math.abs(event.getX() - touchDownPoint.getX());
                    float deltaY = Math.abs(event.getY() - touchDownPoint.getY());
                    // Each axis is tested on its own, so the allowed region is a square: with a
                    // slop of 24, a down at (100,100) survives a move to (120,90) but a move to
                    // (125,100) cancels.
                    if (deltaX < touchSlop && deltaY < touchSlop) {
                        // The down point stays put, so the slop bounds the whole move since
                        // ACTION_DOWN however small each step is.
                    } else {
                        DebugLog.verbose(TAG, "onTouch: tile touch cancel");
                        // Nulling the down point together with the flag is safe because later
                        // moves check tileHit before reading it.
                        resetInterception();
                    }
                }
                return false;
            }
            case MotionEvent.ACTION_UP: {
                // tileHit is not cleared here; the next ACTION_DOWN resets it.
                if (tileHit) {
                    DebugLog.verbose(TAG, "onTouch: tile click performed");
                    touchTileProvider.onTouch(event);
                }
                return false;
            }
        }
        return false;
    }

    private void resetInterception() {
        DebugLog.verbose(TAG, "resetInterceptionStatus");
        this.tileHit = false;
        this.touchDownPoint = null;
    }

    public TileMapView getTouchTileProvider() {
        return touchTileProvider;
    }

    public void setMapTouchInterceptionListener(TileMapView touchTileProvider) {
        this.touchTileProvider = touchTileProvider;
    }
}
