package yo.activity;

import yo.host.location.GoogleGeoLocationMonitor;

/**
 * Holds the main fragment as the receiver of geolocation monitor callbacks and adds no behaviour
 * of its own.
 */
final class ActivityCallback implements GoogleGeoLocationMonitor.MonitorListener {
    private final MainFragment activity;

    ActivityCallback(MainFragment activity) {
        this.activity = activity;
    }
}
