/*
 * Keeps a rolling one-hour log of download URLs and tags, fed by download events once subscribe()
 * registers the listener with DownloadsMonitor. Entries are recorded only in debug mode when the
 * log is not muted. Every non-background event trims expired entries. When at least four entries
 * remain and DeviceInfo.isDebug is set, they are formatted into a text block.
 */
package yo.host;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.android.util.DeviceInfo;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.download.DownloadsMonitor;

public class EventLog {

    private ArrayList<LogEntry> entries = new ArrayList();
    /**
     * Casts every incoming event to DownloadsMonitor.DownloadEvent, so the listener must only be
     * registered where such events are dispatched.
     */
    private Listener listener =
            new Listener() {
                @Override
                public void onEvent(Object e) { handleEvent((Event) e); }
                public void handleEvent(Event e) {
                    DownloadsMonitor.DownloadEvent event = ((DownloadsMonitor.DownloadEvent) e);
                    boolean log = Host.getInstance().getEnvironment().isDebugMode();

                    String url = event.getUrl();

                    // Background downloads return here, before both recording and the expiry pass,
                    // so they never touch the list.
                    if ((url != null && url.contains("&background&"))) return;

                    FeatureFlags preferences = Host.getInstance().getPreferences();
                    Date now = new Date();

                    if (log && !preferences.isLogMuted()) {
                        LogEntry logEntry = new LogEntry(now, url);
                        logEntry.tag = event.getTag();
                        entries.add(logEntry);
                    }

                    // Drop entries older than one hour
                    int count = entries.size();
                    for (int i = 0; i < count; i++) {
                        LogEntry logEntry = entries.get(i);
                        // 3600000 ms is one hour, so an entry stamped 10:00:00 counts as expired
                        // once now passes 11:00:00.
                        boolean expired = (logEntry.time.getTime() + 3600000 < now.getTime());
                        if (expired) {
                            entries.remove(0);
                            i--;
                            count--;
                        }
                    }

                    // Both conditions are needed: four or more live entries and the
                    // DeviceInfo.isDebug flag.
                    if (entries.size() >= 4 && DeviceInfo.isDebug) {
                        String textLog = "";
                        count = entries.size();
                        for (int i = 0; i < count; i++) {
                            LogEntry e1 = entries.get(i);
                            // Fields are joined without zero padding, so 09:05:07 prints as 9:5:7.
                            String time = e1.time.getHours() + ":" + e1.time.getMinutes() + ":" + e1.time.getSeconds();
                            textLog += e1.text + ", time=" + time;
                            if (e1.tag != null) {
                                textLog += ", tag=" + e1.tag;
                            }
                            textLog += "\n";
                        }
                    }
                }
            };

    public void subscribe() {
        DownloadsMonitor.getInstance().getDownloads().add(listener);
    }

    /**
     * Entries are appended in arrival order, so the oldest is at index 0.
     */
    private static class LogEntry {
        public Date time;
        public String text;
        public String tag;

        public LogEntry(Date time, String text) {
            this.time = time;
            this.text = text;
        }
    }
}
