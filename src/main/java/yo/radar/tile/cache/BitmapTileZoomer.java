/*
 * Derives a tile at a deeper zoom from a cached coarser ancestor. parentOf maps a tile to its
 * ancestor's coordinates, and zoomTile decodes the ancestor image, crops the square the target
 * covers, scales it to TILE_SIZE and re-encodes it as PNG, returning null if decoding or encoding
 * fails.
 */
package yo.radar.tile.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import yo.radar.tile.RadarTile;

public class BitmapTileZoomer implements TileZoomer {
    @Override
    public RadarTile parentOf(RadarTile tile, int zoom) {
        // Each zoom step halves coordinates; for example, tile (13,6) at zoom 6 taken to zoom 4
        // gives ds=4 and parent (3,1).
        int ds = 1 << (tile.getZoom()-zoom);
        int tx = tile.getX()/ds;
        int ty = tile.getY()/ds;
        return new RadarTile(tx,ty,zoom,tile.getPeriod(),tile.getLayer());
    }


    @Override
    public TileEntry zoomTile(RadarTile tile, TileEntry entry) {
        TileEntry result = null;
        int tz = entry.tile.getZoom();
        int z = tile.getZoom();
        if(z < tz || z<1)
            throw new RuntimeException("Invalid target zoom level");
        byte[] data = entry.data;
        Bitmap bm = BitmapFactory.decodeByteArray(data,0,data.length,null);
        if(bm!=null) {
            int ds = 1 << (z-tz);
            int dw =  256 / ds;
            // The offset is the target's position inside its ancestor times the crop width; for
            // example, ds=4, dw=64 and x=13 gives (13-12)*64=64.
            int x = (tile.getX()-(tile.getX()/ds)*ds) * dw;
            int y = (tile.getY()-(tile.getY()/ds)*ds) * dw;
            Bitmap bmClip = Bitmap.createBitmap(bm,x,y,dw, dw);
            Bitmap bmResult = Bitmap.createScaledBitmap(bmClip,
                    TileEntry.TILE_SIZE, TileEntry.TILE_SIZE, true);
            bmClip.recycle();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            if(bmResult.compress(Bitmap.CompressFormat.PNG,100,os)) {
                result = new TileEntry(tile,os.toByteArray());
            }
            bmResult.recycle();
        }
        return result;
    }
}
