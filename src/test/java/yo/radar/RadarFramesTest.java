/*
 * Builds Foreca capabilities data in memory, with no server or Android runtime, and checks
 * TimeMomentPicker.collectFrames on it. Image 10 supplies past scans and image 22 the forecast.
 * The result must hold exactly one now frame, half-hour scans before it and hourly forecast frames
 * after it, all strictly increasing in time.
 */
package yo.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import yo.radar.foreca.model.CapabilitiesData;
import yo.radar.foreca.model.ImageData;
import yo.radar.foreca.model.TimesData;
import yo.radar.tile.RadarLayer;
import yo.radar.tile.TilePeriod;
import yo.radar.tile.TimeMomentPicker;

/**
 * The frames of a radar animation: past scans on the half hour up to now, then the precipitation
 * forecast on full hours, in time order.
 */
public class RadarFramesTest {
    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);

    /**
     * Fills available with count UTC ISO times, first + i * step, and sets current to the index
     * marked as the present.
     */
    private static ImageData image(int id, long first, long step, int count, int current) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        ImageData data = new ImageData();
        data.id = id;
        data.times = new TimesData();
        data.times.available = new ArrayList<>();
        for (int i = 0; i < count; i++) data.times.available.add(f.format(first + i * step));
        data.times.current = current;
        return data;
    }

    @Test
    public void pastScansThenHourlyForecastInTimeOrder() {
        // Integer division and then multiplication floor the value to a whole hour, so :00 and :30
        // scans and hourly forecast times line up exactly with now.
        long now = 1765700000000L / (60 * MINUTE) * (60 * MINUTE); // a full hour
        CapabilitiesData caps = new CapabilitiesData();
        caps.images = new ArrayList<>();
        // scans every 10 minutes for the last 4 hours; only :00 and :30 ones are frames
        caps.images.add(image(10, now - 240 * MINUTE, 10 * MINUTE, 25, 24));
        // forecast every 15 minutes for 6 hours from now
        caps.images.add(image(22, now, 15 * MINUTE, 25, 0));

        List<TilePeriod> frames = TimeMomentPicker.collectFrames(RadarLayer.FORECA_NA_RADAR, caps);

        int nowIndex = -1;
        for (int i = 0; i < frames.size(); i++) {
            if (frames.get(i).isNow) {
                assertEquals("one frame is now", -1, nowIndex);
                nowIndex = i;
            }
            if (i > 0) assertTrue("time order", frames.get(i).getTimestamp() > frames.get(i - 1).getTimestamp());
        }
        // Frames 0 to 5 are the scans at now - 180, -150, -120, -90, -60 and -30 min, so the now
        // scan sits at index 6; earlier :00 and :30 scans are left out.
        assertEquals(6, nowIndex);
        assertEquals(now, frames.get(nowIndex).getTimestamp());
        assertEquals(now - 180 * MINUTE, frames.get(0).getTimestamp());
        for (int i = 0; i < nowIndex; i++) {
            assertEquals(0, frames.get(i).getTimestamp() % (30 * MINUTE));
            assertEquals(RadarLayer.FORECA_NA_RADAR, frames.get(i).layer);
        }
        List<Long> forecast = new ArrayList<>();
        for (int i = nowIndex + 1; i < frames.size(); i++) {
            assertEquals(RadarLayer.FORECA_PRECIP_FORECAST_15MIN, frames.get(i).layer);
            // Only whole hours after now remain: of the quarter-hour entries, +60 to +360 min, six
            // frames. The forecast entry at now is not repeated after the now scan.
            forecast.add(frames.get(i).getTimestamp() - now);
        }
        List<Long> hours = new ArrayList<>();
        for (int h = 1; h <= 6; h++) hours.add(h * 60 * MINUTE);
        assertEquals(hours, forecast);
    }
}
