/*
 * Fetches one NWS radar tile image with AndroidNetworking on the request's executor, using the URL
 * buildUrl derives from the tile's x, y, zoom and period bounds. A decoded bitmap is re-encoded to
 * PNG bytes and stored as a success, while an error marks failure; either way the request is
 * marked finished before callbacks are dispatched.
 */
package yo.radar.nws;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import yo.radar.common.AppConstants;
import yo.radar.common.DebugLog;
import yo.radar.tile.RadarTile;
import yo.radar.tile.cache2.BaseRequest;
import yo.radar.tile.cache2.TileRequest;
import yo.radar.tile.geo.TileUrlBuilder;

public class NwsTileRequest extends TileRequest {

    public static final String TAG = AppConstants.LOG_PREFIX + "::NWSTileRequest";

    public NwsTileRequest(RadarTile tile) {
        super(tile);
    }

    @Override
    public void load() {
        DebugLog.verbose(TAG, "execute: %s", tile);

		com.androidnetworking.AndroidNetworking.get(buildUrl())
			.setExecutor(getExecutor())
			.build()
			.getAsBitmap(new com.androidnetworking.interfaces.BitmapRequestListener() {
				@Override
				public void onResponse(Bitmap bitmap) {
					byte[] data = null;
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value 70 is ignored.
					bitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
					data = out.toByteArray();

					setData(data);
					setSuccess(true);
					setFinished(true);
					// Only successful loads are counted, as in ForecaTileRequest.
					BaseRequest.instanceCount.incrementAndGet();
					callbacks.dispatch(null);
				}

				@Override
				public void onError(com.androidnetworking.error.ANError error) {
					DebugLog.verbose(TAG, "onError: response code=%d, request=%s", error.getErrorCode(), getTile());
					setSuccess(false);
					setFinished(true);
					callbacks.dispatch(null);
				}
			});
    }

    public String buildUrl() {
        return TileUrlBuilder.buildUrl(tile.getX(), tile.getY(), tile.getZoom(), tile.getPeriod().getTimestamp(), tile.getPeriod().getEndMillis());
    }
}
