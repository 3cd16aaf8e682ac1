/*
 * Decides whether a touch on the map lands on a radar tile that shows a button, and reports a tap
 * on that tile. hasInterceptingTile runs first: it maps the touch to a geographic point, asks the
 * hit tester for the tile there and remembers it. onTouch then fires the tap listener on
 * ACTION_UP, but only if the finger is released inside that same tile. Both steps test the touch
 * against the tile's screen rectangle, shrunk by an inset. Nothing is intercepted until setPeriod
 * supplies a period.
 */
package yo.radar.tile;

import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import yo.radar.common.AppConstants;
import yo.radar.common.DebugLog;
import yo.radar.tile.geo.TileKey;
import yo.radar.tile.geo.TileMath;
import yo.radar.tile.view.TileMapView;

public class MapTouchInterceptor implements TileMapView {
    private static final String TAG = AppConstants.LOG_PREFIX + "::MapTouchInterceptionListenerImpl";
    private final GoogleMap map;
    private final TileHitTester hitTester;
    /**
     * Set by hasInterceptingTile and cleared on every ACTION_UP, so a tap needs both the press and
     * the release to be handled.
     */
    private StatefulRadarTile pressedTile;
    private TapListener tapListener;
    /**
     * While this is null, hasInterceptingTile returns false for every touch.
     */
    private TilePeriod period;

    public MapTouchInterceptor(GoogleMap map, TileHitTester hitTester) {
        this.map = map;
        this.hitTester = hitTester;
    }

    public void setTapListener(TapListener listener) {
        tapListener = listener;
    }

    @Override
    public boolean hasInterceptingTile(MotionEvent event) {
        boolean hasInterceptingTile = false;
        if (period != null) {
            Projection proj = map.getProjection();
            Point px = new Point(Math.round(event.getX()), Math.round(event.getY()));
            LatLng ll = proj.fromScreenLocation(px);
            // The visible region is passed along so the hit tester can limit its search to what is
            // on screen.
            StatefulRadarTile radarTile = hitTester
                    .findTileAt(ll, period, proj.getVisibleRegion());

            if (radarTile != null) {
                switch (radarTile.getState()) {
                    case 3: // tile shows a button
                        DebugLog.verbose(TAG, "hasInterceptingTile: tile=%s", radarTile.toString());
                        // Even on a button tile, the touch counts only if it falls inside the
                        // inset bounds, so touches near tile edges pass through to the map.
                        RectF areaLatLon = tileScreenBounds(radarTile.getCoords(), proj);
                        // View-relative coordinates are tested against bounds built from
                        // projection points, which are also relative to the map view.
                        if (areaLatLon.contains(event.getX(), event.getY())) {
                            // Remembered so that onTouch can confirm the release lands on the same
                            // tile.
                            pressedTile = radarTile;
                            DebugLog.verbose(TAG, "hasInterceptingTile: button touch!");
                            hasInterceptingTile = true;
                        }
                        break;
                }
            }
        }
        return hasInterceptingTile;
    }

    @Override
    public boolean onTouch(MotionEvent ev) {
        // getAction is compared without masking, so only a plain single-pointer ACTION_UP matches.
        int action = ev.getAction();

        switch (action) {
            case MotionEvent.ACTION_UP:
                DebugLog.verbose(TAG, "onTouch: ev=%s", ev);
                if (pressedTile != null) {
                    Projection proj = map.getProjection();
                    RectF bounds = tileScreenBounds(pressedTile.getCoords(), proj);
                    // Bounds are recomputed at release time from the current projection, and a
                    // release outside them gives no tap, so dragging off the tile cancels it.
                    if (bounds.contains(ev.getX(), ev.getY())) {
                        if (tapListener != null) {
                            tapListener.onTileTapped(pressedTile);
                        }
                    }
                }
                pressedTile = null;
                break;
        }
        // Returns false for every event, including ones that produced a tap.
        return false;
    }

    /**
     * Projects the tile's north-west and south-east corners to screen pixels and moves each edge
     * inward by TILE_INSET. For example, if the inset were 8, a tile spanning x 100 to 356 would
     * give 108 to 348.
     */
    private RectF tileScreenBounds(TileKey coords, Projection proj) {
        TileMath.TileBounds bounds = TileMath.getTileBounds(
                coords.getX(),
                coords.getY(),
                coords.getZoom());

        // Screen y grows downward, so the north-west corner is the upper-left point and the
        // south-east corner is the lower-right one.
        Point upperLeft = proj.toScreenLocation(new LatLng(bounds.north, bounds.west));
        Point lowerRight = proj.toScreenLocation(new LatLng(bounds.south, bounds.east));
        int px = AppConstants.TILE_INSET;
        return new RectF(upperLeft.x + px, upperLeft.y + px, lowerRight.x - px, lowerRight.y - px);
    }

    public void setPeriod(TilePeriod period) {
        this.period = period;
    }

    public interface TileHitTester {
        StatefulRadarTile findTileAt(LatLng geoPoint, TilePeriod period, VisibleRegion visibleRegion);
    }

    public interface TapListener {
        void onTileTapped(StatefulRadarTile tile);
    }
}
