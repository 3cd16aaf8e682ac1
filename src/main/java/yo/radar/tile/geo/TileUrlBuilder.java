/*
 * Builds the request URL for one radar tile image from its column, row and zoom. getTileExtent
 * gives the tile's Web Mercator bounding box. buildUrl then formats either an image export request
 * on the NWS host for the United States or a WMS GetMap request on the Canadian host for every
 * other region. setProvider picks the region, and setHosts can redirect both hosts.
 */
package yo.radar.tile.geo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import yo.radar.common.AppConstants;

public class TileUrlBuilder {
    /**
     * The west/east and south/north limits of the Web Mercator plane, in metres; the world width
     * 4.0075e7 used in getTileExtent is twice this value.
     */
    private static final double[] MERCATOR_EXTENT = {-20037508.34789244, 20037508.34789244};
    private static SimpleDateFormat timeFormat;
    private static Region provider = Region.UNITED_STATES;

    /**
     * Servers of the NWS and Canadian WMS tiles; a run without network points them at a local
     * server through setHosts.
     */
    private static String nwsHost = "http://nowcoast.noaa.gov";
    private static String canadaHost = "http://geo.weather.gc.ca";

    public static void setHosts(String nws, String canada) {
        nwsHost = nws;
        canadaHost = canada;
    }

    protected static float[] getTileExtent(int column, int row, int zoom) {
        // build bounding box
        float tileMapSize = (float) (4.007501669578488E7D / Math.pow(2.0D, zoom));
        float tile_x_min = (float) (MERCATOR_EXTENT[0] + tileMapSize * column);
        float tile_x_max = (float) (MERCATOR_EXTENT[0] + tileMapSize * (column + 1));
        float tile_y_max = (float) (MERCATOR_EXTENT[1] - tileMapSize * row);
        float tile_y_min = (float) (MERCATOR_EXTENT[1] - tileMapSize * (row + 1));

        return new float[] {tile_x_min, tile_x_max, tile_y_min, tile_y_max};
    }


    public static String buildUrl(int column, int row, int zoom, long startTimestamp, long endTimestamp) {
        float[] bbox_extent = getTileExtent(column, row, zoom);

        switch (provider) {
            case UNITED_STATES: {
                // The extent array is ordered xmin, xmax, ymin, ymax, so indices 0, 2, 1, 3 yield
                // the xmin,ymin,xmax,ymax order of bbox.
                String bboxString = Float.toString(bbox_extent[0]) + "," + Float.toString(bbox_extent[2]) + "," +
                        Float.toString(bbox_extent[1]) + "," + Float.toString(bbox_extent[3]);

                // Both timestamps are sent as the time range, joined by an encoded comma.
                String request = nwsHost + "/arcgis/rest/services/nowcoast/radar_meteo_imagery_nexrad_time/MapServer/export?dpi="
                        + Integer.toString(AppConstants.DPI) + "&transparent=true&format=png32&bbox=" +
                        bboxString + "&bboxSR=102100&imageSR=102100&size=" + Integer.toString(AppConstants.TILE_SIZE) +
                        "%2C" + Integer.toString(AppConstants.TILE_SIZE) + "&layers=show%3A3&f=image&time=" + startTimestamp + "%2C" + endTimestamp;

                return request;
            }

            default: {
                // timeFormat is set by setProvider for every non-US region.
                String timeStamp = timeFormat.format(new Date(startTimestamp));

                String layerId = "GDPS.ETA_RT";

                // Only startTimestamp is used here, formatted in UTC to the minute with its colons
                // escaped as %3A, and the layer id is always the same.
                String request = canadaHost + "/geomet/?service=WMS&LAYERS="
                        + layerId +
                        "&FORMAT=image%2Fpng" +
                        "&SRS=EPSG%3A900913&TRANSPARENT=TRUE&SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&STYLES=" +
                        "&BBOX=" + Float.toString(bbox_extent[0]) + "," + Float.toString(bbox_extent[2]) + "," +
                        Float.toString(bbox_extent[1]) + "," + Float.toString(bbox_extent[3]) +
                        "&WIDTH=" + Integer.toString(AppConstants.TILE_SIZE) + "&HEIGHT=" + Integer.toString(AppConstants.TILE_SIZE) +
                        "&TIME=" + timeStamp.replace(":", "%3A");

                return request;
            }
        }
    }

    public static void setProvider(Region provider) {
        TileUrlBuilder.provider = provider;
        // The time format is created only for non-US regions; switching back to UNITED_STATES
        // keeps the previous format, which the US branch does not read.
        if (provider != Region.UNITED_STATES) {
            timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", new Locale("en"));
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }


    public enum Region {
        CANADA("canada"), UNITED_STATES("usa"), OTHER("other"), EU("eu"), JAPAN("jp"), AUSTRALIA("au");

        private String code;

        Region(String code) {
            this.code = code;
        }

        /**
         * Matches codes without regard to case, so "USA" gives UNITED_STATES; an unknown or null
         * code returns null.
         */
        public static Region fromCode(String code) {
            for (Region r : Region.values()) {
                if (r.code.equalsIgnoreCase(code)) {
                    return r;
                }
            }
            return null;
        }

        public String getCode() {
            return code;
        }
    }


}
