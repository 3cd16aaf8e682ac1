package yo.radar.tile.view;

import android.view.MotionEvent;

/**
 * A map layer that can claim touches landing on one of its tiles, as MapTouchInterceptView asks
 * on each gesture.
 */
public interface TileMapView {
    /**
     * True when the touch lands on a tile that acts as a button.
     */
    boolean hasInterceptingTile(MotionEvent event);

    /**
     * Follows the rest of a gesture that started on such a tile; returns whether it was consumed.
     */
    boolean onTouch(MotionEvent event);
}
