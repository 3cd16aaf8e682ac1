// Stand-in for com.google.android.gms.maps (Google Play services maps, not served as a jar): the
// view of the stand-in map. It draws a plain background in the style's colour, the fetched tiles
// of each visible overlay and the markers; dragging moves the camera.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the library's MapView, which extends FrameLayout and needs the host's lifecycle calls
 * (onCreate, onResume and the rest) forwarded to it, this stub is a plain View and has no such
 * methods.
 */
public class MapView extends View {
    private static final int DAY_COLOR = 0xFFE8E4DA;
    private static final int NIGHT_COLOR = 0xFF242F3E;

    private final GoogleMap map;
    private final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint markerPaint = new Paint();
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context) {
        super(context);
        map = new GoogleMap(this);
        setClickable(true);
    }

    GoogleMap getMap() {
        return map;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        post(() -> callback.onMapReady(map));
    }

    /**
     * Width used for projection; before the first layout the screen width stands in for it.
     */
    int mapWidth() {
        int w = getWidth();
        if (w > 0) return w;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.widthPixels > 0 ? dm.widthPixels : 480;
    }

    int mapHeight() {
        int h = getHeight();
        if (h > 0) return h;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.heightPixels > 0 ? dm.heightPixels : 800;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.requestTiles();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any style at all gives this one fixed dark colour, whereas the library applies the rules
        // in the style's JSON.
        canvas.drawColor(map.getMapStyle() != null ? NIGHT_COLOR : DAY_COLOR);
        Projection projection = map.getProjection();
        int z = map.tileZoom();
        int count = 1 << z;
        double tileSize = projection.getWorldSize() / count;
        int x0 = (int) Math.floor(projection.left() / tileSize);
        int x1 = (int) Math.floor((projection.left() + projection.getWidth()) / tileSize);
        int y0 = Math.max(0, (int) Math.floor(projection.top() / tileSize));
        int y1 = Math.min(count - 1, (int) Math.floor((projection.top() + projection.getHeight()) / tileSize));

        List<TileOverlay> overlays = new ArrayList<>(map.getOverlays());
        Collections.sort(overlays, (a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        RectF dst = new RectF();
        for (TileOverlay overlay : overlays) {
            if (!overlay.isVisible()) continue;
            tilePaint.setAlpha(Math.round(255 * (1f - overlay.getTransparency())));
            for (int tx = x0; tx <= x1; tx++) {
                int x = ((tx % count) + count) % count;
                for (int y = y0; y <= y1; y++) {
                    Bitmap bitmap = map.getCachedTile(overlay, x, y, z);
                    if (bitmap == null || bitmap.isRecycled()) continue;
                    float left = (float) (tx * tileSize - projection.left());
                    float top = (float) (y * tileSize - projection.top());
                    dst.set(left, top, (float) (left + tileSize), (float) (top + tileSize));
                    canvas.drawBitmap(bitmap, null, dst, tilePaint);
                }
            }
        }

        for (Marker marker : map.getMarkers()) {
            if (!marker.isVisible() || marker.getPosition() == null) continue;
            Point p = projection.toScreenLocation(marker.getPosition());
            Drawable icon = marker.getIcon() != null ? getContext().getDrawable(marker.getIcon().resourceId) : null;
            if (icon != null) {
                int w = Math.max(1, icon.getIntrinsicWidth());
                int h = Math.max(1, icon.getIntrinsicHeight());
                // The icon's bottom centre sits on the position, like a pin.
                icon.setBounds(new Rect(p.x - w / 2, p.y - h, p.x + w / 2, p.y));
                icon.setAlpha(Math.round(255 * marker.getAlpha()));
                icon.draw(canvas);
            } else {
                markerPaint.setColor(Color.RED);
                canvas.drawCircle(p.x, p.y, 8, markerPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only single-finger drags and taps are handled; the library also zooms and rotates with
        // pinch and twist gestures and reports marker taps.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - lastX;
                float dy = event.getY() - lastY;
                if (!map.getUiSettings().isScrollGesturesEnabled()) return true;
                if (dragging || Math.abs(dx) + Math.abs(dy) > 4) {
                    dragging = true;
                    Projection projection = map.getProjection();
                    Point center = new Point(Math.round(projection.getWidth() / 2f - dx), Math.round(projection.getHeight() / 2f - dy));
                    LatLng target = projection.fromScreenLocation(center);
                    lastX = event.getX();
                    lastY = event.getY();
                    map.setCamera(target, map.getCameraPosition().zoom);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    GoogleMap.OnMapClickListener l = map.getOnMapClickListener();
                    if (l != null) {
                        l.onMapClick(map.getProjection().fromScreenLocation(new Point(Math.round(event.getX()), Math.round(event.getY()))));
                    }
                    performClick();
                }
                dragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    void destroy() {
        map.destroy();
    }
}
