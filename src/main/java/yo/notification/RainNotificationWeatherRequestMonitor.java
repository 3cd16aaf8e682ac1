/*
 * Watches app downloads and counts weather requests tagged citem=rainWarning, separately for
 * current and forecast requests, per local day of the assigned location. A second request of one
 * kind on the same local day is logged as severe and, in builds without logging, reported with its
 * count through Crashlytics. setLocation must be called before events are counted, and each call
 * to startMonitoring attaches one more listener.
 */
package yo.notification;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Listener;
import rs.lib.event.EventDispatcher;
import rs.lib.download.DownloadsMonitor;
import rs.lib.time.TimeUtils;
import rs.lib.util.PathUtil;

import yo.lib.model.location.Location;

public final class RainNotificationWeatherRequestMonitor {
    /**
     * Current requests seen so far on the local day of the most recent one.
     */
    private int currentRequestCount;
    /**
     * GMT time of the last current request; 0 means none yet.
     */
    private long lastCurrentRequestGmt;
    private int forecastRequestCount;
    private long lastForecastRequestGmt;
    private Location location;

    public final void startMonitoring() {
        DownloadsMonitor monitor = DownloadsMonitor.getInstance();
        // Both the monitor instance and its dispatcher may be null, and then nothing is tracked.
        if (monitor != null) {
            EventDispatcher<DownloadsMonitor.DownloadEvent> downloads = monitor.getDownloads();
            if (downloads != null) {
                downloads.add(new Listener() {
                    @Override
                    public void onEvent(Object event) {
                        onDownloadEvent((DownloadsMonitor.DownloadEvent)event);
                    }

                    public void onDownloadEvent(DownloadsMonitor.DownloadEvent event) {
                        RainNotificationWeatherRequestMonitor.this.onDownloadMonitorEvent(event);
                    }
                });
            }
        }
    }

    private final void onDownloadMonitorEvent(DownloadsMonitor.DownloadEvent event) {
        if (event != null) {
            String url = event.getUrl();
            Object citem = PathUtil.getParameter(url, "citem");
            // Only downloads whose URL carries citem=rainWarning are counted.
            if (!"rainWarning".equals(citem)) return;

            AppLog.logFormattedIfDebug("RainNotificationWeatherRequestMonitor", "onDownloadMonitorEvent: %s", url);
            Location location = this.location;
            if (location != null) {
                float thisTimeZone = location.getInfo().getTimeZone();
                long nowTimeGmt = System.currentTimeMillis();
                long nowTimeLocal = TimeUtils.gmtToLocal(nowTimeGmt, thisTimeZone);
                if ("current".equals(PathUtil.getParameter(url, "request"))) {
                    this.currentRequestCount++;
                    // Holds the local time of the previous request; it is 0 when there was none,
                    // which fails the > 0 test, so the first request starts a fresh count. E.g.
                    // requests at 08:00 and 10:30 on one local day give count 2 and a report, and
                    // a request the next morning resets the count to 1.
                    long timeZone = this.lastCurrentRequestGmt == 0
                        ? 0
                        : TimeUtils.gmtToLocal(this.lastCurrentRequestGmt, thisTimeZone);
                    if (timeZone > 0 && TimeUtils.getDayNumber(timeZone) == TimeUtils.getDayNumber(nowTimeLocal)) {
                        AppLog.logSevereTagged("RainNotificationWeatherRequestMonitor", "onDownloadMonitorEvent: More than one request for current weather per day, count=" + this.currentRequestCount);
                        if (!BuildFlags.loggingEnabled) {
                            Crashlytics.setInt("currentRequestCount", this.currentRequestCount);
                            AppLog.recordException(new IllegalStateException("More than one request for current weather per day"));
                        }
                    } else {
                        this.currentRequestCount = 1;
                    }

                    // Updated on every counted request, whether or not it was reported.
                    this.lastCurrentRequestGmt = nowTimeGmt;
                } else if ("forecast".equals(PathUtil.getParameter(url, "request"))) {
                    this.forecastRequestCount++;

                    // Uses the same same-day comparison as for current requests, on the forecast
                    // counters.
                    long timeZone = (this.lastForecastRequestGmt == 0L)
                        ? 0
                        : TimeUtils.gmtToLocal(this.lastForecastRequestGmt, thisTimeZone);
                    if (timeZone > 0 && TimeUtils.getDayNumber(timeZone) == TimeUtils.getDayNumber(nowTimeLocal)) {
                        AppLog.logSevereTagged("RainNotificationWeatherRequestMonitor", "onDownloadMonitorEvent: More than one request for forecast weather per day, count=" + this.forecastRequestCount);
                        if (!BuildFlags.loggingEnabled) {
                            Crashlytics.setInt("forecastRequestCount", this.forecastRequestCount);
                            AppLog.recordException(new IllegalStateException());
                        }
                    } else {
                        this.forecastRequestCount = 1;
                    }

                    this.lastForecastRequestGmt = nowTimeGmt;
                }

            }
        }
    }

    public final void setLocation(Location location) {
        this.location = location;
    }
}
