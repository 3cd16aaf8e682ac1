/*
 * Holds the main fragment for the geo-location monitor; the fragment is fixed at construction and
 * handed out by getFragment, and there is no other state.
 */
package yo.activity;

import yo.host.location.GoogleGeoLocationMonitor;

/**
 * The main screen as the geo-location monitor's listener: it ties the monitor to the fragment
 * that shows its location and its settings problems.
 */
public class MainGeoLocationListener implements GoogleGeoLocationMonitor.MonitorListener {
    private final MainFragment fragment;

    public MainGeoLocationListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    public MainFragment getFragment() {
        return fragment;
    }
}
