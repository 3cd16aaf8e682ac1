/*
 * Lists the radar layers the app can show. Each layer carries a provider number, a layer id, flags
 * for animation, timing and high resolution, and a source name. NWS_RADAR is the only layer with
 * provider 0 and all flags false. The six Foreca layers share provider 1 and the source name
 * radar_foreca, and differ only by layer id.
 */
package yo.radar.tile;

public enum RadarLayer {
    /**
     * Arguments follow the constructor order: provider, layer id, animated, timed, high-res,
     * source name. Note that the source name comes after the three flags.
     */
    NWS_RADAR(0, 0, false, false, false, "radar_nws"),
    FORECA_PRECIP_FORECAST(1, 1, true, true, true, "radar_foreca"),
    FORECA_PRECIP_FORECAST_15MIN(1, 22, true, true, true, "radar_foreca"),
    FORECA_EU_RADAR(1, 5, true, true, true, "radar_foreca"),
    FORECA_NA_RADAR(1, 10, true, true, true, "radar_foreca"),
    FORECA_JAPAN_RADAR(1, 20, true, true, true, "radar_foreca"),
    FORECA_AUSTRALIA_RADAR(1, 21, true, true, true, "radar_foreca");

    private int provider;
    private int layerId;
    private boolean animated = false;
    private boolean timed = false;
    private String sourceName;
    private boolean highRes;

    RadarLayer(int provider, int layerId, boolean animated, boolean timed, boolean highRes,
               String sourceName) {
        this.provider = provider;
        this.layerId = layerId;
        this.animated = animated;
        this.timed = timed;
        this.highRes = highRes;
        this.sourceName = sourceName;
    }

    public String getSourceName() {
        return sourceName;
    }

    public boolean isHighRes() {
        return highRes;
    }

    public int getProvider() {
        return provider;
    }

    public int getLayerId() {
        return layerId;
    }

    public boolean isAnimated() {
        return animated;
    }
}
