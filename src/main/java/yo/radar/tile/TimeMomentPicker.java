/*
 * Turns the time strings a capabilities listing reports for an image layer into an oldest-first
 * list of TilePeriod frames for animation, with the entry at the "current" index marked isNow. The
 * two public collectFrames overloads dispatch on the RadarLayer to private builders that keep no
 * state between calls. The radar builders prepend earlier half-hour-aligned scans and then append
 * later ones under growing caps on the total count and spacing rules. The precipitation builder
 * appends full-hour scans with widening spacing, and the default builder takes a plain index
 * window around the current entry.
 */
package yo.radar.tile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;

import yo.radar.common.AppConstants;
import yo.radar.common.DebugLog;
import yo.radar.foreca.model.CapabilitiesData;
import yo.radar.foreca.model.ImageData;
import yo.radar.foreca.model.TimesData;

/**
 * Utility responsible for selection of time image moments from the available image times. From
 * available moments picker is constructing a list of moments of interest to be used as frames.
 */
public class TimeMomentPicker {

    private static final String TAG = AppConstants.APP_TAG + "::TimeMomentPicker";

    /**
     * Layers outside the six listed cases fall through the switch and get null, so callers must
     * handle a null list. Radar layers use the capabilities-wide builder, which also appends
     * precipitation forecast frames. The two precipitation layers delegate to the TimesData
     * overload, where FORECA_PRECIP_FORECAST lands in buildDefaultFrames and
     * FORECA_PRECIP_FORECAST_15MIN in buildPrecipFrames.
     */
    public static List<TilePeriod> collectFrames(RadarLayer layer, CapabilitiesData capabilities) {
        List<TilePeriod> frames = null;

        switch (layer) {
            case FORECA_JAPAN_RADAR:
            case FORECA_AUSTRALIA_RADAR:
            case FORECA_EU_RADAR:
            case FORECA_NA_RADAR:
                frames = buildRadarFrames(layer, capabilities);
            break;
            case FORECA_PRECIP_FORECAST:
            case FORECA_PRECIP_FORECAST_15MIN:
                // The capabilities are expected to list an image for this layer id, since its
                // times are read without a check.
                ImageData cloudImage = capabilities.findImageById(layer.getLayerId());
                frames = collectFrames(layer, cloudImage.times);
            break;
        }

        return (frames);
    }

    /**
     * Builds up to 31 frames that mix two layers: up to 7 radar frames ending at the current radar
     * scan, then frames from the FORECA_PRECIP_FORECAST_15MIN image going forward in time, so a
     * caller must read each frame's layer to know which image to load.
     */
    private static List<TilePeriod> buildRadarFrames(RadarLayer layer, CapabilitiesData capabilities) {
        ArrayList<TilePeriod> frames = new ArrayList<TilePeriod>();

        ImageData imageData = capabilities.findImageById(layer.getLayerId());
        final List<String> av = imageData.times.available;
        // current must be a valid index into available, because av.get is called with it directly.
        int cPos = imageData.times.current;
        Date firstDate = TimesData.parseDate(av.get(cPos));
        TilePeriod fp = new TilePeriod(firstDate.getTime());
        fp.layer = layer;
        fp.isNow = true;
        frames.add(fp);

        // Walks backwards from the entry before current, keeping only scans at :00 or :30 with
        // zero seconds and inserting each at the front so the list stays oldest-first; it stops at
        // 7 frames (6 past plus now), e.g. scans 11:45, 11:30, 11:15, 11:00 before a 12:00 current
        // give 11:00, 11:30, 12:00.
        int i = cPos - 1;
        for (; i >= 0 && frames.size() < 7; i--) {
            Date date = TimesData.parseDate(av.get(i));
            boolean fitsDelay = ((TimeUtils.getMinute(date.getTime()) == 0) || (TimeUtils.getMinute(date.getTime()) == 30));
            if (fitsDelay && (TimeUtils.getSecond(date.getTime()) == 0)) {
                TilePeriod fph = new TilePeriod(date.getTime());
                fph.layer = layer;
                frames.add(0, fph);
            }
        }

        // The forecast part reads the precipitation layer's own current index, so the first
        // forecast scan considered is the one right after that index, not one matched to the radar
        // time.
        RadarLayer precipLayer = RadarLayer.FORECA_PRECIP_FORECAST_15MIN;
        ImageData precipImageData = capabilities.findImageById(precipLayer.getLayerId());
        List<String> precipAv = precipImageData.times.available;

        // first we follow consecutive scans at most 15 minutes apart, taking the full-hour ones
        i = precipImageData.times.current + 1;
        // lpDate starts at the radar now time, so a first forecast scan more than 15 whole minutes
        // later ends this phase at once; after that each scan is compared with the previous scan,
        // not the last frame, so steps 12:15, 12:30, 12:45, 13:00 keep the chain going and add
        // only 13:00, while i remembers where the hourly phase resumes.
        Date lpDate = new Date(frames.get(frames.size() - 1).getTimestamp());
        for (int j = precipImageData.times.current + 1; (j < precipAv.size()) && (frames.size() < 19); j++ ) {
            Date date = TimesData.parseDate(precipAv.get(j));
            if (TimeUnit.MILLISECONDS.toMinutes(date.getTime() - lpDate.getTime()) > 15) break;
            if (TimeUtils.getMinute(date.getTime()) == 0) {
                TilePeriod fp1 = new TilePeriod(date.getTime());
                fp1.layer = precipLayer;
                frames.add(fp1);
            }
            lpDate = date;
            i = j;
        }

        // and then we are selecting items on hourly basis (max 24 hours)...
        for ( ; (i < precipAv.size()) && (frames.size() < 31); i++ ) {
            // The hourly phase stops at 31 frames or once the newest frame is more than 24 whole
            // hours after the radar now frame; the check runs before adding, so the last frame
            // added can lie beyond 24 hours.
            Date endDate = new Date(frames.get(frames.size() - 1).getTimestamp());
            if (TimeUnit.MILLISECONDS.toHours(endDate.getTime() - fp.getTimestamp()) > 24) break;

            Date date = TimesData.parseDate(precipAv.get(i));
            if (TimeUtils.getMinute(date.getTime()) != 0) continue;
            Date pDate = new Date(frames.get(frames.size() - 1).getTimestamp());
            // Only full-hour scans at least 2 whole hours after the newest frame get in, e.g.
            // after a 13:00 frame, 14:00 is skipped and 15:00 is taken.
            if (TimeUnit.MILLISECONDS.toHours(date.getTime() - pDate.getTime()) < 2) continue;

            TilePeriod fp1 = new TilePeriod(date.getTime());
            fp1.layer = precipLayer;
            frames.add(fp1);
        }

        return (frames);
    }

    /**
     * The default case catches every layer not listed, so the switch itself never leaves frames
     * null, though buildDefaultFrames can still return null.
     */
    public static List<TilePeriod> collectFrames(RadarLayer layer, TimesData capabilities) {
        List<TilePeriod> frames = null;

        switch (layer) {
            case FORECA_JAPAN_RADAR:
                frames = buildJapanRadarFrames(layer, capabilities);
            break;
            case FORECA_AUSTRALIA_RADAR:
            case FORECA_EU_RADAR:
            case FORECA_NA_RADAR:
                frames = buildRadarFrames(layer, capabilities);
            break;
            case FORECA_PRECIP_FORECAST_15MIN:
                frames = buildPrecipFrames(layer, capabilities);
            break;
            default:
                frames = buildDefaultFrames(layer, capabilities);
            break;
        }

        return (frames);
    }

    /**
     * Single-layer radar: up to 7 frames ending at now, then up to 10 by adding half-hour-aligned
     * scans after now, then up to 17 by adding full-hour scans spaced at least two hours apart.
     */
    private static List<TilePeriod> buildRadarFrames(RadarLayer layer, TimesData imageData) {
        ArrayList<TilePeriod> frames = new ArrayList<TilePeriod>();

        final List<String> av = imageData.available;
        int cPos = imageData.current;
        Date firstDate = TimesData.parseDate(av.get(cPos));
        TilePeriod fp = new TilePeriod(firstDate.getTime());
        fp.layer = layer;
        fp.isNow = true;
        frames.add(fp);

        // we select earlier timestamps which have half-hour resolution...
        int i = cPos - 1;
        for (; (i >= 0) && (frames.size() < 7); i-- ) {
            Date date = TimesData.parseDate(av.get(i));
            boolean fitsDelay = ((TimeUtils.getMinute(date.getTime()) == 0) || (TimeUtils.getMinute(date.getTime()) == 30));
            if (fitsDelay && (TimeUtils.getSecond(date.getTime()) == 0)) {
                TilePeriod fph = new TilePeriod(date.getTime());
                fph.layer = layer;
                frames.add(0, fph);
            }
        }

        // ...Next we take following timestamps of 30-min resolution
        i = cPos + 1;
        for (; (i < av.size()) && (frames.size() < 10); i++) {
            final Date date = TimesData.parseDate(av.get(i));
            final boolean fitsDelay = ((TimeUtils.getMinute(date.getTime()) == 0) || (TimeUtils.getMinute(date.getTime()) == 30));
            final TilePeriod pfp = frames.get(frames.size() - 1);
            // An entry more than 30 whole minutes after the newest frame is skipped rather than
            // ending the loop; e.g. now 12:00 with entries 12:10, 12:30, 13:00 adds 12:30 (12:10
            // is not aligned) and then 13:00, which is 30 minutes after 12:30.
            if (TimeUnit.MILLISECONDS.toMinutes(date.getTime() - pfp.getTimestamp()) > 30) continue;

            if (fitsDelay && (TimeUtils.getSecond(date.getTime()) == 0)) {
                TilePeriod fph = new TilePeriod(date.getTime());
                fph.layer = layer;
                frames.add(fph);
            }
        }

        // ...Last we take full-hour images lying at least two hours after the previous frame
        i = cPos + 1 + 3;
        for (; (i < av.size()) && (frames.size() < 17); i++) {
            final Date date = TimesData.parseDate(av.get(i));
            final boolean fitsDelay = (TimeUtils.getMinute(date.getTime()) == 0);
            final TilePeriod pfp = frames.get(frames.size() - 1);
            if (TimeUnit.MILLISECONDS.toHours(date.getTime() - pfp.getTimestamp()) <= 1) continue;

            if (fitsDelay && (TimeUtils.getSecond(date.getTime()) == 0)) {
                TilePeriod fph = new TilePeriod(date.getTime());
                fph.layer = layer;
                frames.add(fph);
            }
        }

        return (frames);
    }

    /**
     * Same first two phases as the single-layer radar builder without the hourly phase, so Japan
     * radar yields at most 10 frames, all on the half hour or full hour.
     */
    private static List<TilePeriod> buildJapanRadarFrames(RadarLayer layer, TimesData imageData) {
        final List<String> av = imageData.available;

        int cPos = imageData.current;
        final ArrayList<TilePeriod> frames = new ArrayList<TilePeriod>();

        Date firstDate = TimesData.parseDate(av.get(cPos));
        TilePeriod fp = new TilePeriod(firstDate.getTime());
        fp.layer = layer;
        fp.isNow = true;
        frames.add(fp);

        // we select earlier timestamps which have half-hour resolution...
        int i = cPos - 1;
        for (; (i >= 0) && (frames.size() < 7); i-- ) {
            Date date = TimesData.parseDate(av.get(i));
            boolean fitsDelay = ((TimeUtils.getMinute(date.getTime()) == 0) || (TimeUtils.getMinute(date.getTime()) == 30));
            if (fitsDelay && (TimeUtils.getSecond(date.getTime()) == 0)) {
                TilePeriod fph = new TilePeriod(date.getTime());
                fph.layer = layer;
                frames.add(0, fph);
            }
        }

        // ...Next we take following timestamps of 30-min resolution
        i = cPos + 1;
        for (; (i < av.size()) && (frames.size() < 10); i++) {
            final Date date = TimesData.parseDate(av.get(i));
            final boolean fitsDelay = ((TimeUtils.getMinute(date.getTime()) == 0) || (TimeUtils.getMinute(date.getTime()) == 30));
            final TilePeriod pfp = frames.get(frames.size() - 1);
            if (TimeUnit.MILLISECONDS.toMinutes(date.getTime() - pfp.getTimestamp()) > 30) continue;

            if (fitsDelay && (TimeUtils.getSecond(date.getTime()) == 0)) {
                TilePeriod fph = new TilePeriod(date.getTime());
                fph.layer = layer;
                frames.add(fph);
            }
        }

        return frames;
    }

    /**
     * Takes every entry in a contiguous index window around current, whatever its minute: normally
     * from two before to four after, clamped to the list ends, so current=1 with 10 entries gives
     * indices 0 through 5 with index 1 marked isNow.
     */
    private static List<TilePeriod> buildDefaultFrames(RadarLayer layer, TimesData imageData) {
        final List<TilePeriod> frames = new ArrayList<TilePeriod>();
        final int currentPos = imageData.current;

        int pos = 4;
        int start = Math.max(currentPos - 2, 0);

        // radar layers get a wider range of positions before the current one
        if ((layer == RadarLayer.FORECA_EU_RADAR) || (layer == RadarLayer.FORECA_NA_RADAR) ||
                        (layer == RadarLayer.FORECA_AUSTRALIA_RADAR) || (layer == RadarLayer.FORECA_JAPAN_RADAR)) {
            pos = 6;
            start = Math.max(currentPos - 6, 0);
        }

        if ((start == currentPos) && (currentPos > 0)) start = currentPos - 1;
        int end = Math.min(currentPos + pos, imageData.available.size() - 1);

        if (start < 0) {
            int step = pos;
            while (start < 0) {
                step >>= 1;
                start = currentPos - step;
            }

            end = Math.min(currentPos + pos + (currentPos-start), imageData.available.size() - 1);
        }

        for (int i = start; i <= end; i++) {
            Date date = imageData.getDate(i);
            // A null date is reported, and the check below gives up.
            ObjectUtils.assertNotNull(date, "date null for " + imageData.available.get(i));
            if (date == null) {
                DebugLog.error(TAG, "onCapabilitiesLoaded: imageData date null for %s, position=%d", date, i);
                // Frames already built are discarded and the whole result becomes null on the
                // first unreadable date.
                return null;
            }

            TilePeriod fp = new TilePeriod(date.getTime());
            fp.layer = layer;
            if (i == currentPos) fp.isNow = true;
            frames.add(fp);

        }

        return frames;
    }

    /**
     * 15-minute precipitation: the now frame, then full-hour scans after it while neighbouring
     * entries stay within an hour, up to 13 frames, then roughly three-hourly full-hour scans up
     * to 17.
     */
    private static List<TilePeriod> buildPrecipFrames(RadarLayer layer, TimesData imageData) {
        ArrayList<TilePeriod> frames = new ArrayList<TilePeriod>();

        final List<String> av = imageData.available;
        int cPos = imageData.current;
        Date firstDate = TimesData.parseDate(av.get(cPos));
        TilePeriod fp = new TilePeriod(firstDate.getTime());
        fp.layer = layer;
        fp.isNow = true;
        frames.add(fp);

        // full-hour scans before the current one
        int i = cPos;
        for (; (i >= 0) && (frames.size() < 1); i-- ) {
            Date date = TimesData.parseDate(av.get(i));
            if ((date.getTime() < fp.getTimestamp()) && (TimeUtils.getMinute(date.getTime()) == 0) &&
                            (TimeUtils.getSecond(date.getTime()) == 0)) {
                TilePeriod fph = new TilePeriod(date.getTime());
                fph.layer = layer;
                frames.add(0, fph);
            }
        }

        // then full-hour scans following each other at most an hour apart
        Date pDate = new Date(fp.getTimestamp());
        // Entries at or before now are skipped, and pDate moves to every entry, not only added
        // ones, so the one-hour limit holds between neighbouring entries and a larger gap skips
        // just that entry; e.g. now 12:20 with 12:40, 13:00, 14:00 adds 13:00 and 14:00, and i
        // keeps the index of the last added scan.
        i = cPos;
        for (int j = cPos; (j < av.size()) && (frames.size() < 13); j++) {
            Date date = TimesData.parseDate(av.get(j));
            if ((date.getTime() > fp.getTimestamp()) && (TimeUnit.MILLISECONDS.toHours(date.getTime() -
                            pDate.getTime()) <= 1)) {
                if (TimeUtils.getSecond(date.getTime()) == 0) {
                    if (TimeUtils.getMinute(date.getTime()) == 0) {
                        TilePeriod fph = new TilePeriod(date.getTime());
                        fph.layer = layer;
                        frames.add(fph);
                        i = j;
                    }
                }
            }
            pDate = date;
        }

        // pDate anchors the three-hour spacing at the last added frame, while pDate1 tracks the
        // most recent full-hour entry seen.
        pDate = new Date(frames.get(frames.size() - 1).getTimestamp());
        Date pDate1 = new Date(pDate.getTime());

        // then we take 1 scan for each 3 hours...
        for (; (i < av.size()) && (frames.size() < 17); i++ ) {
            Date date = TimesData.parseDate(av.get(i));
            boolean isHour = TimeUtils.getMinute(date.getTime()) == 0;
            // Exactly 3 whole hours past the anchor adds the scan; more than 3 also adds the
            // previous full-hour entry from pDate1 first, e.g. anchor 12:00 and entries 13:00,
            // 14:00, 19:00 add 14:00 and 19:00, and 19:00 becomes the anchor. As two frames can be
            // added in one step, the cap of 17 can end at 18.
            if (isHour && (TimeUnit.MILLISECONDS.toHours(date.getTime() - pDate.getTime()) == 3)) {
                TilePeriod fph = new TilePeriod(date.getTime());
                fph.layer = layer;
                frames.add(fph);

                pDate = date;
            } else if (isHour && (TimeUnit.MILLISECONDS.toHours(date.getTime() - pDate.getTime()) > 3)) {
                TilePeriod fph = new TilePeriod(pDate1.getTime());
                fph.layer = layer;
                frames.add(fph);

                fph = new TilePeriod(date.getTime());
                fph.layer = layer;
                frames.add(fph);

                pDate = date;
            }
            if (isHour) {
                pDate1 = date;
            }
        }

        return (frames);
    }


}
