/*
 * Holds a ten-minute interval in milliseconds (600000), named as the refresh interval.
 */
package yo.radar.tile;

import java.util.concurrent.TimeUnit;

public interface TileTimings {
    long REFRESH_INTERVAL_MS = TimeUnit.MINUTES.toMillis(10);
}
