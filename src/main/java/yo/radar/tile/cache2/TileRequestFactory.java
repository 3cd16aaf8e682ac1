/*
 * Builds requests for a radar layer. A tile request is a ForecaTileRequest or an NwsTileRequest,
 * chosen by the layer's provider. A capabilities request fetches CapabilitiesData through the one
 * shared ForecaWebClient. setRequestManager and setHandler must be called before
 * createCapabilitiesRequest, because its request uses the manager's serial executor and posts its
 * callbacks through the handler.
 */
package yo.radar.tile.cache2;

import android.os.Handler;

import rs.lib.core.BuildFlags;
import yo.radar.foreca.ForecaTileRequest;
import yo.radar.foreca.api.ForecaWebClient;
import yo.radar.foreca.model.CapabilitiesData;
import yo.radar.nws.NwsTileRequest;
import yo.radar.tile.RadarLayer;
import yo.radar.tile.RadarTile;

public class TileRequestFactory {
    private final ForecaWebClient capabilitiesSource = new ForecaWebClient();
    private RequestManager requestManager;
    private Handler handler;

    public TileRequest createRequest(RadarTile tile) {
        TileRequest r;

        RadarLayer tileSource = tile.getLayer();

        // The request gets a new RadarTile built from the caller's tile, not the caller's object
        // itself.
        RadarTile tile1 = new RadarTile(tile);
        // provider 1 is served by Foreca
        if (tileSource.getProvider() == 1) {
            ForecaTileRequest fr = new ForecaTileRequest(tile1);
            fr.setWebClient(capabilitiesSource);
            fr.setTileId(tileSource.getLayerId());
            r = fr;
        } else {
            r = new NwsTileRequest(tile1);
        }

        r.setTileSource(tileSource);

        return r;
    }

    public BaseRequest createCapabilitiesRequest(RadarLayer tileSource) {
        if (tileSource.getProvider() == 1) {
            // The work runs on the serial executor, so capability fetches never overlap. success
            // is true only when data is non-null, and the callbacks are dispatched on the
            // handler's thread.
            BaseRequest r = new BaseRequest() {
                @Override
                public void load() {
                    getExecutor().execute(() -> {
                        if (BuildFlags.debugMode) {
                        }
                        CapabilitiesData data = capabilitiesSource.getCapabilities();
                        setData(data);
                        setSuccess(data != null);

                        setFinished(true);
                        handler.post(CallbackRunnable.wrap(callbacks));
                    });
                }
            };
            r.setExecutor(requestManager.getSerialExecutor());
            return r;
        } else {
            // Only provider 1 has a capabilities request; any other provider throws.
            throw new RuntimeException("Not implemented " + tileSource);
        }
    }

    public void setRequestManager(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
