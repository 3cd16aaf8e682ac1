/*
 * Radar behaviour is tested with Robolectric and native graphics against a local StubServer. One
 * test builds a server document tree with an access token, a capabilities document and a single
 * tile per image, using times laid out around a rounded "now". It then opens RadarActivity, drags
 * the time line, plays, pauses and plays again, checking tile requests and seek-bar progress along
 * the way. The other tests drive single parts directly: shared capabilities loading, child tiles
 * zoomed per layer, touch slop on the map, and the serial executor after cancelAll. Waiting is
 * done by pumping the main looper in small steps, because the screen's timers and callbacks run on
 * it.
 */
package yo.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;

import app.R;
import rs.lib.Engine;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.server.YoServer;
import yo.radar.foreca.model.CapabilitiesData;
import yo.radar.tile.RadarLayer;
import yo.radar.tile.RadarTile;
import yo.radar.tile.TileOverlayController;
import yo.radar.tile.TilePeriod;
import yo.radar.tile.cache.BitmapTileZoomer;
import yo.radar.tile.cache.CapabilitiesCallback;
import yo.radar.tile.cache.TileCacheImpl;
import yo.radar.tile.cache.TileDownloadListener;
import yo.radar.tile.cache.TileDownloader;
import yo.radar.tile.cache.TileDownloaderImpl;
import yo.radar.tile.cache.TileEntry;
import yo.radar.tile.cache.TileLoadListener;
import yo.radar.tile.cache.TileRepository;
import yo.radar.tile.cache2.RequestManager;
import yo.radar.tile.cache2.TileRequest;
import yo.radar.tile.cache2.TileRequestFactory;
import yo.radar.tile.view.MapTouchInterceptView;
import yo.radar.tile.view.RadarPlayButton;
import yo.radar.tile.view.RadarTimeControlBar;
import yo.radar.tile.view.TileMapView;
import yo.radar.tile.view.TimeLineSeekBar;
import yo.stub.server.StubServer;

/**
 * The radar map for a location, with radar frames served by the server stand-in on localhost.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarTest {
    /**
     * Half an hour in milliseconds: 30 × 60,000 = 1,800,000.
     */
    private static final long HALF_HOUR = TimeUnit.MINUTES.toMillis(30);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only tests that start a server set this field, so tearDown checks for null.
     */
    private StubServer server;

    @After
    public void tearDown() {
        // Stops the server after each test, so the next one can start its own.
        if (server != null) server.stop();
    }

    /**
     * A new formatter on each call, in UTC with US locale, so times are written as ASCII
     * "yyyy-MM-ddTHH:mm:ssZ" whatever the test machine's zone.
     */
    private static SimpleDateFormat utc() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /**
     * Writes a 256 × 256 PNG of one flat colour, creating parent folders first.
     */
    private static void writeTile(File file, int color) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            tile.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Builds the times object of one image; for instance, (["t0","t1"], 1) gives
     * {"updated":"t1","current":1,"available":["t0","t1"]}.
     */
    private static String times(List<String> available, int current) {
        StringBuilder b = new StringBuilder("{\"updated\":\"").append(available.get(current)).append("\",\"current\":").append(current).append(",\"available\":[");
        for (int i = 0; i < available.size(); i++) {
            if (i > 0) b.append(',');
            b.append('"').append(available.get(i)).append('"');
        }
        return b.append("]}").toString();
    }

    /**
     * North American radar scans every half hour up to now, and the precipitation forecast every
     * quarter hour for six hours from now.
     */
    private File radarDocuments(long now) throws Exception {
        File root = tmp.newFolder("server");
        // The weather and place documents of the server stand-in, for the weather under the map.
        Path samples = new File(RadarTest.class.getResource("/server").toURI()).toPath();
        try (Stream<Path> files = Files.walk(samples)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // The path is resolved as a string because the resource tree and the temporary
                // folder may sit on different file systems.
                Path to = root.toPath().resolve(samples.relativize(f).toString());
                // Files.walk visits each folder before its contents, so the folder exists before
                // its files are copied.
                if (Files.isDirectory(f)) Files.createDirectories(to);
                else Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        File radar = new File(root, "radar");
        radar.mkdirs();
        Files.write(new File(radar, "token.json").toPath(), "{\"access_token\":\"abc\",\"expires_in\":3600}".getBytes(StandardCharsets.UTF_8));
        SimpleDateFormat f = utc();
        List<String> scans = new ArrayList<>();
        // i runs from 6 down to 0, so there are seven scan times from now − 3 h up to now, oldest
        // first; times(scans, 6) marks now as current.
        for (int i = 6; i >= 0; i--) scans.add(f.format(now - i * HALF_HOUR));
        List<String> forecast = new ArrayList<>();
        // HALF_HOUR / 2 is 15 minutes, so i = 0…24 gives 25 forecast times from now to now + 6 h,
        // with the first one current.
        for (int i = 0; i <= 24; i++) forecast.add(f.format(now + i * HALF_HOUR / 2));
        String extent = "{\"maxZoom\":9,\"minZoom\":2,\"maxLat\":70,\"minLat\":10,\"maxLon\":-50,\"minLon\":-170}";
        // Two images share one extent: id 10 holds the scans and id 22 the forecast.
        String caps = "{\"images\":["
                + "{\"id\":10,\"title\":\"radar\",\"extent\":" + extent + ",\"times\":" + times(scans, 6) + "},"
                + "{\"id\":22,\"title\":\"precipitation\",\"extent\":" + extent + ",\"times\":" + times(forecast, 0) + "}]}";
        Files.write(new File(radar, "capabilities.json").toPath(), caps.getBytes(StandardCharsets.UTF_8));
        // Each image id has one tile file, served for every tile of that image.
        writeTile(new File(radar, "tiles/10/tile.png"), 0x8800e182);
        writeTile(new File(radar, "tiles/22/tile.png"), 0x883cf0fa);
        return root;
    }

    /**
     * Gives up after 30 s of wall time. Each pass advances the main looper by 50 ms of its own
     * clock, then sleeps 10 ms of real time so background threads can move on.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Drags the time line to the given fraction of its length, as a finger on the control bar.
     */
    private static void dragTimeLineTo(View touchInterceptor, TimeLineSeekBar timeLine, float fraction) {
        // The inner Android SeekBar, whose screen position and padding place the touch.
        SeekBar bar = timeLine.getSeekBar().getSeekBar();
        int[] at = new int[2];
        bar.getLocationOnScreen(at);
        // x is the bar's screen left, plus its left padding, plus the fraction of the axis width;
        // fraction 0 lands at the start of the axis.
        float x = at[0] + bar.getPaddingLeft() + fraction * timeLine.getSeekBar().getAxisWidth();
        float y = at[1];
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        // Down and up are sent at the same point 50 ms apart through the interceptor view, the way
        // the screen's touches reach the control bar.
        touchInterceptor.dispatchTouchEvent(down);
        touchInterceptor.dispatchTouchEvent(up);
    }

    @Test
    public void radarForALocationPlaysFramesFromTilesServedOnLocalhost() throws Exception {
        // Rounds down to a whole half hour: now = t − (t mod 1,800,000), so every scan and
        // forecast time falls on a quarter-hour mark.
        long now = System.currentTimeMillis() / HALF_HOUR * HALF_HOUR;
        server = StubServer.start(radarDocuments(now));
        // YoServer is a process-wide instance that an earlier test may already have made, so it is
        // either created or pointed at this server.
        if (YoServer.geti() == null) YoServer.instantiate(server.getUrl());
        else YoServer.geti().setServerUrl(server.getUrl());
        YoServer.geti().locationServerUrl = server.getUrl();
        JSONObject place = new JSONObject(new String(Files.readAllBytes(
                new File(server.getDocumentRoot(), "world/id/gn_2640729.json").toPath()), StandardCharsets.UTF_8));
        // Registers the place whose id the intent passes as the resolved location.
        LocationInfoCollection.geti().put(new LocationInfo(new ServerLocationInfo(place.getJSONObject("l"))));
        // Radar requests go to the local server; the trailing slash is added after the server's
        // URL.
        yo.radar.tile.RadarConfig.defaultHost = server.getUrl() + "/";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadarActivity.class)
                .putExtra("extra_api", 1)
                .putExtra("extra_loc_cat", "usa")
                // as the main screen hands it on: the remote config's base URL, empty here
                .putExtra("extra_base_url", "")
                .putExtra("extra_lat", 40.7)
                .putExtra("extra_long", -74.0)
                .putExtra("extra_resolved_location_id", "gn:2640729");
        // setup() takes the activity through create, start and resume.
        ActivityController<RadarActivity> controller = Robolectric.buildActivity(RadarActivity.class, intent).setup();
        RadarActivity activity = controller.get();
        // the screen is made once the host has loaded (BaseActivity.onInitialize)
        waitFor(() -> activity.findViewById(R.id.control_bar) != null);
        RadarTimeControlBar controlBar = activity.findViewById(R.id.control_bar);
        TimeLineSeekBar timeLine = controlBar.getSeekBar();
        // The time line gets one step per frame once the capabilities and the first tiles are in.
        waitFor(() -> timeLine.getSeekBar().getSeekBar().getMax() > 6 && server.countRequests("/api/v1/image/tile/") > 0);
        // The capabilities were fetched exactly once, and a token was obtained at least once.
        assertEquals(1, server.countRequests("/api/v1/capabilities"));
        assertTrue(server.countRequests("/authorize/token") >= 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_section).getVisibility());

        // The oldest frame, three hours ago, is asked for when the user moves the time line back.
        String oldest = utc().format(now - 6 * HALF_HOUR).substring(0, 13);
        // Before the drag, nothing has asked for the oldest frame.
        assertEquals(0, countTileRequests(oldest));
        dragTimeLineTo(activity.findViewById(R.id.touch_interceptor), timeLine, 0f);
        waitFor(() -> countTileRequests(oldest) > 0);
        // The drag to fraction 0 put the seek bar at its first step.
        assertEquals(0, timeLine.getSeekBar().getSeekBar().getProgress());

        // play: the frames follow one another on the time line. It is tapped while no loading is
        // under way: the controller tells a loading's start (which shows "play") only for the first
        // tile asked for after the last loading finished, so the tiles that play asks for would go
        // on a loading still under way (the oldest frame's) and never show "play" again.
        RadarPlayButton play = activity.findViewById(R.id.top_button);
        SeekBar line = timeLine.getSeekBar().getSeekBar();
        // The fragment's private tile controller, read by reflection so its loading state can be
        // polled.
        TileOverlayController tiles = ReflectionHelpers.getField(activity.getFragment(), "tileController");
        // Polls the controller's private idleNotified flag until it reads false, and only then
        // taps play.
        waitFor(() -> !ReflectionHelpers.<Boolean>getField(tiles, "idleNotified"));
        play.performClick();
        assertFramesPlay(line);
        // the tiles loading while it plays show "play" again: a tap on it plays on and shows "pause"
        // (it threw "Already playing"), and the next tap pauses: the time line stands
        waitFor(() -> showsPlay(play));
        play.performClick();
        // The second tap played on, so the button no longer shows the play icon.
        assertFalse(showsPlay(play));
        play.performClick();
        // The third tap paused; the progress at that moment is the reference for the check below.
        int paused = line.getProgress();
        // four frame steps (350 ms each) on the main looper's clock, which times the frames
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        // No frame step happened while paused.
        assertEquals(paused, line.getProgress());
        // play again: the frames move on
        play.performClick();
        assertFramesPlay(line);

        // Takes the activity through pause, stop and destroy in lifecycle order before the
        // leftover idle pass is run.
        controller.pause().stop().destroy();
        // an idle pass the seek bar asked for runs after the screen is gone
        tiles.resumeIdle();
        // Runs the queued work, including the idle pass resumed above.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void capabilitiesAskedAgainWhileLoadingReachTheLastCaller() throws Exception {
        // Uses the unrounded current time, since only the capabilities document is read in this
        // test.
        server = StubServer.start(radarDocuments(System.currentTimeMillis()));
        if (!Engine.hasInstance()) Engine.init(RuntimeEnvironment.getApplication());
        yo.radar.tile.RadarConfig.defaultHost = server.getUrl() + "/";
        // The factory posts results through the main looper, which waitFor pumps.
        TileRequestFactory factory = new TileRequestFactory();
        factory.setHandler(new Handler(Looper.getMainLooper()));
        factory.setRequestManager(new RequestManager());
        TileDownloaderImpl downloader = new TileDownloaderImpl();
        downloader.setCapsLoader(factory);
        AtomicReference<CapabilitiesData> caps = new AtomicReference<>();
        // The second call is made while the first is still loading; the first callback does
        // nothing.
        downloader.loadCapabilities(data -> {});
        downloader.loadCapabilities(caps::set);
        waitFor(() -> caps.get() != null);
        // One capabilities request: the second caller was answered by the load already under way.
        assertEquals(1, server.countRequests("/api/v1/capabilities"));
    }

    @Test
    public void childTileIsZoomedOnlyFromTheParentOfItsOwnLayer() {
        List<RadarTile> downloads = new ArrayList<>();
        // Captures the listener the repository registers on the downloader, so the test can report
        // a finished download itself.
        AtomicReference<TileDownloadListener> downloader = new AtomicReference<>();
        List<TileEntry> loaded = new ArrayList<>();
        TileRepository repository = new TileRepository();
        repository.setCache(TileCacheImpl.getInstance());
        // The zoomer builds the child straight from the parent's bytes, so any child that comes
        // out shows which parent it was made from.
        repository.setZoomer(new BitmapTileZoomer() {
            @Override
            public TileEntry zoomTile(RadarTile tile, TileEntry parent) {
                return new TileEntry(tile, parent.data);
            }
        });
        repository.setDownloader(new TileDownloader() {
            public void loadCapabilities(CapabilitiesCallback callback) {}
            public void setListener(TileDownloadListener listener) { downloader.set(listener); }
            public void download(RadarTile tile) { downloads.add(tile); }
            // Nothing counts as cached, so every tile the repository needs goes through download
            // and is recorded.
            public boolean isCached(RadarTile tile) { return false; }
        });
        repository.setListener(new TileLoadListener() {
            public void onTileLoaded(TileEntry tile) { loaded.add(tile); }
            public void onTileRequested(RadarTile tile) {}
        });
        // two zoom-5 tiles of one zoom-4 parent, on two layers: each waits on its own layer's parent
        TilePeriod period = new TilePeriod(System.currentTimeMillis());
        repository.getTile(new RadarTile(20, 12, 5, period, RadarLayer.FORECA_EU_RADAR));
        repository.getTile(new RadarTile(21, 13, 5, period, RadarLayer.FORECA_NA_RADAR));
        // The first tile sent to download is taken as the EU layer's parent. Its load does
        // nothing, because the result is set by hand.
        TileRequest euParent = new TileRequest(downloads.get(0)) {
            public void load() {}
        };
        // One byte and a success flag are enough for the repository to treat the parent as loaded.
        euParent.setData(new byte[]{1});
        euParent.setSuccess(true);
        downloader.get().onTileFinished(euParent);
        // Every tile built after the EU parent finished must be on the EU layer, none on the NA
        // layer.
        for (TileEntry entry : loaded) assertEquals(RadarLayer.FORECA_EU_RADAR, entry.tile.getLayer());
    }

    @Test
    public void slowDragFromATileDoesNotClickIt() {
        MapTouchInterceptView view = new MapTouchInterceptView(RuntimeEnvironment.getApplication());
        List<MotionEvent> clicks = new ArrayList<>();
        // Every touch counts as over a tile, and each touch passed on is recorded as a click.
        view.setMapTouchInterceptionListener(new TileMapView() {
            public boolean hasInterceptingTile(MotionEvent event) { return true; }
            public boolean onTouch(MotionEvent event) { return clicks.add(event); }
        });
        // ten moves right, each half the touch slop
        float step = ViewConfiguration.get(view.getContext()).getScaledTouchSlop() / 2f;
        long t = SystemClock.uptimeMillis();
        view.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 1; i <= 10; i++) {
            view.onInterceptTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 100 + i * step, 100, 0));
        }
        view.onInterceptTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, 100 + 10 * step, 100, 0));
        // No event reached the tile, so the slow drag was not taken as a click.
        assertTrue(clicks.isEmpty());
    }

    @Test
    public void serialTasksStillRunAfterCancelAllDropsAQueuedOne() throws Exception {
        RequestManager manager = new RequestManager();
        CountDownLatch release = new CountDownLatch(1);
        // six loads hold every pool thread, so the serial task waits in the pool queue
        for (int i = 0; i < 6; i++) {
            // Each load parks a task on the request's executor until the latch is released.
            manager.submit(new TileRequest(null) {
                public void load() {
                    getExecutor().execute(() -> {
                        try { release.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
                    });
                }
            });
        }
        Executor serial = manager.getSerialExecutor();
        // This serial task is still queued behind the blocked pool when cancelAll runs.
        serial.execute(() -> {});
        manager.cancelAll();
        // Releasing the latch frees the pool threads, so any later task can run.
        release.countDown();
        CountDownLatch ran = new CountDownLatch(1);
        serial.execute(ran::countDown);
        // A serial task submitted after the cancel must still run within five seconds.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    private static boolean showsPlay(RadarPlayButton button) {
        // Compares the resource the button's current drawable was created from with the play icon.
        return shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.ic_play_circle_outline_white_v;
    }

    private static void assertFramesPlay(SeekBar line) {
        Set<Integer> seen = new HashSet<>();
        // add returns false for a progress value already seen, so the wait ends only after four
        // different positions have been seen.
        waitFor(() -> seen.add(line.getProgress()) && seen.size() >= 4);
    }

    private int countTileRequests(String timePrefix) {
        int n = 0;
        for (String r : server.getRequests()) {
            // Matches tile requests whose URL holds the time prefix either as written or with ':'
            // percent-encoded as %3A.
            if (r.contains("/api/v1/image/tile/") && (r.contains(timePrefix) || r.contains(timePrefix.replace(":", "%3A")))) n++;
        }
        return n;
    }
}
