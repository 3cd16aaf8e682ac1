package yo.radar.tile;

/**
 * Lazily created process-wide holder; getInstance is unsynchronized, so first use is expected on
 * one thread.
 */
public class RadarConfig {
    private static RadarConfig instance;

    /**
     * Base URL of the radar tile server when the screen is opened without one; a run without
     * network points it at a local server.
     */
    public static String defaultHost = "https://radar.example/";

    private String host;
    private String path;
    private String key;

    private RadarConfig() {
    }

    public static RadarConfig getInstance() {
        if (instance == null) {
            instance = new RadarConfig();
        }
        return instance;
    }

    /**
     * All three values are replaced together; getters return null until this is called.
     */
    public void setConfig(String host, String path, String key) {
        this.host = host;
        this.path = path;
        this.key = key;
    }

    public String getHost() {
        // the remote config's base URL is empty until the config names one
        return host != null && !host.isEmpty() ? host : defaultHost;
    }

    public String getPath() {
        return path;
    }

    public String getKey() {
        return key;
    }
}
