/*
 * Writes one PNG as the export image under the StubServer root, points TileUrlBuilder at that
 * server with the UNITED_STATES provider, and wires a TileDownloaderImpl to a RequestManager and a
 * TileRequestFactory whose handler posts to the main looper. Downloading one tile then depends on
 * that looper, which the test idles by hand until the listener hands back the finished
 * TileRequest. The asserts check that the returned bytes decode to a 256-pixel-wide image. They
 * also check that the first request the server saw was a MapServer export whose bbox starts at the
 * tile's west edge.
 */
package yo.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import rs.lib.Engine;
import yo.radar.tile.RadarLayer;
import yo.radar.tile.RadarTile;
import yo.radar.tile.TilePeriod;
import yo.radar.tile.cache.TileDownloaderImpl;
import yo.radar.tile.cache2.RequestManager;
import yo.radar.tile.cache2.TileRequest;
import yo.radar.tile.cache2.TileRequestFactory;
import yo.radar.tile.geo.TileUrlBuilder;
import yo.stub.server.StubServer;

/**
 * The NWS radar path: a tile is the map export image of the tile's box, fetched from the server
 * stand-in on localhost.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class NwsTileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StubServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Returns the server root; the image lies at radar/nws/export.png under it, 256 by 256 pixels
     * like a tile.
     */
    private File exportImage() throws Exception {
        File root = tmp.newFolder("server");
        File file = new File(root, "radar/nws/export.png");
        file.getParentFile().mkdirs();
        Bitmap image = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        image.eraseColor(0x88f56400);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return root;
    }

    @Test
    public void nwsTileIsTheMapExportImageOfTheTileBox() throws Exception {
        server = StubServer.start(exportImage());
        // With the plain Application from @Config, nothing else creates the Engine; the guard
        // skips init when an earlier test in this process already did.
        if (!Engine.hasInstance()) Engine.init(RuntimeEnvironment.getApplication());
        // Both hosts are the local server, so every request the NWS path makes lands there and is
        // recorded.
        TileUrlBuilder.setHosts(server.getUrl(), server.getUrl());
        TileUrlBuilder.setProvider(TileUrlBuilder.Region.UNITED_STATES);

        RequestManager requests = new RequestManager();
        TileRequestFactory factory = new TileRequestFactory();
        // Callbacks go to the main looper, which under Robolectric runs only when the test idles
        // it, hence the loop below.
        factory.setHandler(new Handler(Looper.getMainLooper()));
        factory.setRequestManager(requests);
        TileDownloaderImpl downloader = new TileDownloaderImpl();
        downloader.setLoader(requests);
        downloader.setCapsLoader(factory);
        downloader.setLayer(RadarLayer.NWS_RADAR);
        AtomicReference<TileRequest> finished = new AtomicReference<>();
        // The AtomicReference carries the finished request from the callback to the test thread.
        downloader.setListener(finished::set);

        TilePeriod period = new TilePeriod(System.currentTimeMillis());
        period.layer = RadarLayer.NWS_RADAR;
        RadarTile tile = new RadarTile(4, 5, 4, period, RadarLayer.NWS_RADAR);
        downloader.download(tile);
        long end = System.currentTimeMillis() + 30000;
        // Each round idles the main looper by 50 ms to run posted callbacks, then sleeps 10 ms so
        // background work can progress; it fails after 30 s of real time.
        while (finished.get() == null) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }

        TileRequest request = finished.get();
        assertTrue(request.isSuccess());
        Bitmap image = BitmapFactory.decodeByteArray(request.getData(), 0, request.getData().length);
        assertNotNull(image);
        assertEquals(256, image.getWidth());
        // Tile (4, 5) at zoom 4 spans x from -10018754 to -7514065 m in Web Mercator.
        String export = server.getRequests().get(0);
        // get(0) must be the export call itself, so no other request may come before it; the
        // message prints the URL when it fails.
        assertTrue(export, export.contains("/MapServer/export") && export.contains("bbox=-1.0018754E7"));
        downloader.dispose();
    }
}
