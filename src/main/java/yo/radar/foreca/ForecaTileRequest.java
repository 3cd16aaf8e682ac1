/*
 * Loads one radar tile from the Foreca service: load runs ForecaWebClient.getTile on the request's
 * executor with the tile's coordinates, zoom, period timestamp and tile id, then records the bytes
 * and outcome and dispatches callbacks. setWebClient must be called before load.
 */
package yo.radar.foreca;

import yo.radar.common.AppConstants;
import yo.radar.foreca.api.ForecaWebClient;
import yo.radar.tile.RadarTile;
import yo.radar.tile.cache2.TileRequest;

public class ForecaTileRequest extends TileRequest {

  /**
   * Static, so the throttled alternation counts requests across all tiles rather than per request.
   */
  private static volatile int requestCounter = 0;

  public static final String TAG = AppConstants.LOG_PREFIX + "::ForecaTileRequest";

  private ForecaWebClient webClient;
  private int tileId = 1;
  private boolean throttle = false;

  public ForecaTileRequest(RadarTile tile) {
    super(tile);
  }

  @Override
  public void load() {

    if (throttle) {
      requestCounter++;
      // every second request fails after a delay
      if (requestCounter % 2 == 0) {
        getExecutor().execute(() -> {
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          setSuccess(false);
          setFinished(true);
          callbacks.dispatch(null);
        });
        return;
      }
    }

    getExecutor().execute(() -> {
      byte[] data = webClient.getTile(tile.getX(), tile.getY(), tile.getZoom(), tileId, tile.getPeriod().getTimestamp());
      setData(data);
      // An empty array, which the client returns for HTTP 400, counts as a failure just like null.
      setSuccess(data != null && data.length > 0);
      if (isSuccess()) {
        instanceCount.incrementAndGet();
      }
      setFinished(true);
      callbacks.dispatch(null);
    });
  }

  public void setWebClient(ForecaWebClient webClient) {
    this.webClient = webClient;
  }

  public void setTileId(int tileId) {
    this.tileId = tileId;
  }
}
