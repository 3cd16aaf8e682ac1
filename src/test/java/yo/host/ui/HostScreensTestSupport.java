/*
 * Shared helpers for the screen tests, built around waitFor, which keeps running the Robolectric
 * main looper until a condition holds or a real-time deadline passes. The GL helpers post work to
 * a GlThreadController and wait on flags set there, so the main looper keeps running while the GL
 * thread works. Results and exceptions cross back through one-element arrays. loadHost and
 * ensureSelectedLocationInfo put the host and the selected location into the state the screens
 * need. Tests that use startServer call it before loadHost.
 */
package yo.host.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.GlThread;
import rs.lib.script.Script;
import rs.lib.script.ScriptGroup;
import rs.lib.thread.GlThreadController;

import yo.host.Host;
import yo.lib.gl.animals.horse.Horse;
import yo.lib.model.ModelTestEnvironment;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.stub.server.StubServer;

/**
 * What the screen tests share: the app's host loaded as the app loads it, the server stand-in on
 * a copy of the sample documents with the app's server URLs pointed at it, and waiting on the
 * main looper.
 */
public final class HostScreensTestSupport {
    private HostScreensTestSupport() {
    }

    /** Lets the main looper run until the condition holds; fails after 30 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is real time, not looper time. idle() runs only tasks already due and never
        // advances the looper clock, so progress here comes from due tasks or from work that other
        // threads post.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // The short sleep gives the GL, loader and server threads time to run between
                // polls.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A final idle runs whatever the satisfying event posted, so callers return with the main
        // thread caught up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The GL thread of the controller still draws: it is alive and its frames go on (a throw there
     * ends it, as it would on a device).
     */
    public static void assertGlThreadDraws(GlThreadController controller) {
        GlThread gl = (GlThread) controller.getThread();
        // Frames are counted from this baseline: if it reads 100, the wait ends at frame 104 or
        // earlier if the thread records an error or dies. The two assertions then tell which of
        // these happened.
        long frames = gl.getFrameCount();
        waitFor(() -> gl.getError() != null || !gl.isAlive() || gl.getFrameCount() > frames + 3);
        assertNull(gl.getError());
        assertTrue(gl.isAlive());
    }

    /** Runs r on the controller's GL thread and waits for it; what it throws is thrown here. */
    public static void onGlThread(GlThreadController gl, Runnable r) {
        // One-element arrays let the lambda, which can capture only effectively final locals,
        // report back. The GL thread writes them and the test thread reads them once done is seen.
        boolean[] done = {false};
        RuntimeException[] thrown = {null};
        gl.post(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                thrown[0] = e;
            }
            done[0] = true;
        });
        waitFor(() -> done[0]);
        // Rethrowing on the test thread makes the test itself fail with the GL thread's exception.
        if (thrown[0] != null) throw thrown[0];
    }

    /**
     * Waits until a horse on the stage runs a script that holds a finished one of its own, as the
     * village's horse does once it has walked in and starts to graze (its start has finished).
     */
    public static void waitForHorseWithFinishedScript(GlThreadController gl, DisplayObject stage) {
        boolean[] holds = {false};
        waitFor(() -> {
            // Each poll walks the stage on the GL thread rather than the test thread. onGlThread
            // itself calls waitFor, so the main looper keeps running inside every poll.
            onGlThread(gl, () -> holds[0] = holdsFinishedHorseScript(stage));
            return holds[0];
        });
    }

    private static boolean holdsFinishedHorseScript(DisplayObject d) {
        // Searches depth first through containers and stops at the first horse whose script
        // qualifies.
        if (d instanceof Horse && holdsFinishedScript(((Horse) d).getScript())) return true;
        if (d instanceof DisplayObjectContainer) {
            for (DisplayObject child : ((DisplayObjectContainer) d).getChildren()) {
                if (holdsFinishedHorseScript(child)) return true;
            }
        }
        return false;
    }

    private static boolean holdsFinishedScript(Script s) {
        // Only a running script counts, so a null or stopped script ends this branch of the
        // search.
        if (s == null || !s.isRunning()) return false;
        if (s instanceof ScriptGroup) {
            for (int i = 0; i < ((ScriptGroup) s).size(); i++) {
                Script child = ((ScriptGroup) s).get(i);
                // In a group, a finished direct child is enough; otherwise each child's nested
                // scripts are searched.
                if (child.isFinished() || holdsFinishedScript(child)) return true;
            }
        }
        // When no group child matches, the search follows the sub-script chain, which ends at a
        // null sub-script.
        return holdsFinishedScript(s.getSubScript());
    }

    /** Copies the sample documents to dir, serves them and points the app's servers at them. */
    public static StubServer startServer(File dir) throws Exception {
        return ModelTestEnvironment.startServer(dir);
    }

    /**
     * Makes sure the selected location has its info (as the server describes a place), so the
     * screens of the location can open; returns the location's id.
     */
    public static String ensureSelectedLocationInfo() throws Exception {
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        // Home is selected when nothing is, so resolveId and resolveCityId below have an id to
        // work on.
        if (manager.getSelectedId() == null) {
            manager.selectLocation(Location.ID_HOME, true);
        }
        String selected = manager.getSelectedId();
        // Both the resolved id and the city id get info. When they are the same id, the second
        // putInfo call returns early.
        putInfo(manager.resolveId(selected));
        String cityId = manager.resolveCityId(selected);
        putInfo(cityId);
        return cityId;
    }

    private static void putInfo(String id) throws Exception {
        // A null id, or an id that already has info, is left alone, so info that is already
        // present is never replaced by the sample.
        if (id == null || LocationInfoCollection.geti().get(id) != null) return;
        // The "l" node of one sample document is reused for every id with only its id field
        // changed, so each location filled here carries that document's place data.
        File doc = new File(HostScreensTestSupport.class.getResource("/server/world/id/gn_2640729.json").toURI());
        JSONObject node = new JSONObject(new String(Files.readAllBytes(doc.toPath()), "UTF-8")).getJSONObject("l");
        node.put("id", id);
        LocationInfoCollection.geti().put(new LocationInfo(new ServerLocationInfo(node)));
    }

    /** Loads the host (the application made it) and waits until it is ready. */
    public static void loadHost() {
        boolean[] loaded = {false};
        // The callback passed to requestLoad sets the flag, and waitFor drives the main looper
        // until it is set, failing after 30 s.
        Host.getInstance().requestLoad(() -> loaded[0] = true);
        waitFor(() -> loaded[0]);
    }
}
