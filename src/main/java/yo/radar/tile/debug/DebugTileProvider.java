/*
 * Serves map tiles for debugging: each requested tile is drawn once as a translucent white square
 * with a black border and its "x, y, zoom" text in red, then PNG-encoded and kept in a map keyed
 * by that text, so later requests reuse the bytes until clear() empties it.
 */
package yo.radar.tile.debug;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import yo.radar.common.AppConstants;

/**
 * Debug image tile provider for testing of display
 */
public class DebugTileProvider implements TileProvider {
    private Map<String, Tile> tileCache = new ConcurrentHashMap<String, Tile>();

    @Override
    public Tile getTile(int x, int y, int zoom) {
        String desc = describeTile(x, y, zoom);
        // get and put are separate steps, so two threads asking for the same new tile may both
        // draw it; the later put replaces the earlier, and both callers still get a complete tile.
        Tile getTile = tileCache.get(desc);
        if (getTile == null) {
            getTile = drawTile(x, y, zoom);
            tileCache.put(desc, getTile);
        }
        return getTile;
    }

    private Tile drawTile(int x, int y, int zoom) {
        Bitmap bmp = Bitmap.createBitmap(AppConstants.TILE_SIZE, AppConstants.TILE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        bmp.eraseColor(0x88FFFFFF);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAlpha(0xFF);
        paint.setTextSize(20);
        canvas.drawText(describeTile(x, y, zoom), 100, 100, paint);

        paint.setColor(Color.BLACK);
        paint.setAlpha(0xFF);
        paint.setStrokeWidth(2f);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0,0, AppConstants.TILE_SIZE, AppConstants.TILE_SIZE, paint);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality 70 is ignored; the bitmap is recycled only after
        // toByteArray has copied its encoded bytes out.
        bmp.compress(Bitmap.CompressFormat.PNG, 70, bos);

        byte[] bitmapdata = bos.toByteArray();
        bmp.recycle();
        return new Tile(x, y, bitmapdata);
    }

    private static final String describeTile(int x, int y, int zoom) {
        return String.format("%d, %d, %d", x, y, zoom);
    }

    public void clear() {
        // Each tile is redrawn on its next request.
        tileCache.clear();
    }
}
