/*
 * Runs LandscapeShowcaseRepository against the stub server and a cleared database. update starts
 * the repository's update task, drives the main looper until the task finishes, and returns the
 * repository's showcase. Tests count the server's requests by URL fragment to tell a full download
 * from a version-only check. Setting versionCheckTimestamp to 0 makes the next update check the
 * version at once.
 */
package yo.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static yo.lib.model.ModelTestEnvironment.runOffMainThread;
import static yo.lib.model.ModelTestEnvironment.waitFor;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.task2.ThreadTask;

import yo.lib.model.landscape.CheckShowcaseVersionTask;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.landscape.api.model.ServerLandscapeInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.ShowcaseWithGroups;
import yo.stub.server.StubServer;

/**
 * The landscape showcase is read from the server, kept in the database, and downloaded again only
 * when the server's version changes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShowcaseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		ModelTestEnvironment.initEngine();
		server = ModelTestEnvironment.startServer(tmp.newFolder("server"));
		ModelTestEnvironment.initDatabase();
		// installed with a version that had the showcase (the host sets both codes when it loads)
		CheckShowcaseVersionTask.ourInstallVersionCode = CheckShowcaseVersionTask.ourShowcaseIntroductionVersionCode;
	}

	@After
	public void tearDown() throws Exception {
		ModelTestEnvironment.tearDown();
		server.stop();
	}

	/**
	 * Fails the test when the task ended with an error, so callers get a showcase only from a
	 * successful run.
	 */
	private static ShowcaseWithGroups update(LandscapeShowcaseRepository repository) {
		ThreadTask<ShowcaseWithGroups> task = repository.requestUpdateTask();
		task.start();
		waitFor(task::isFinished);
		assertNull(task.getError());
		return repository.getShowcase();
	}

	/**
	 * Linear search by groupId; returns null when the showcase has no such group.
	 */
	private static GroupEntity group(ShowcaseWithGroups showcase, long id) {
		for (GroupEntity group : showcase.groups) {
			if (group.groupId == id) return group;
		}
		return null;
	}

	@Test
	public void showcaseIsReadFromServerAndKeptInTheDatabase() {
		ShowcaseWithGroups showcase = update(new LandscapeShowcaseRepository());
		// The "/api/showcase" fragment matches every showcase request, version-only ones included;
		// on a fresh database one full download is the only request.
		assertEquals(1, server.countRequests("/api/showcase"));
		assertEquals(2, showcase.groups.size());
		assertEquals(2, showcase.showcase.groupCount);
		assertEquals("2026-12-01T10:00:00Z", showcase.showcase.versionTimestamp);
		GroupEntity mountains = group(showcase, 11);
		assertEquals("Mountains", mountains.serverInfo.name);
		assertEquals(2, mountains.serverInfo.landscapes.size());

		// A second repository starts with no showcase in memory, so what it shows can come only
		// from the database.
		LandscapeShowcaseRepository next = new LandscapeShowcaseRepository();
		// The database read runs on its own thread, as the app's database work does.
		runOffMainThread(next::readFromDatabase);
		ShowcaseWithGroups stored = next.getShowcase();
		assertNotNull(stored);
		assertEquals(2, stored.groups.size());
		assertEquals("2026-12-01T10:00:00Z", stored.showcase.versionTimestamp);
		assertTrue(group(stored, 12).serverInfo.isPremium);
		ServerLandscapeInfo ridge = next.getLandscapeInfo("1002");
		assertEquals("Snowy ridge", ridge.name);
		assertEquals(Boolean.TRUE, ridge.isPremium);
		// a landscape without its own flag takes the group's
		assertNull(next.getLandscapeInfo("1001").isPremium);
		assertEquals("Harbour", next.getLandscapeInfo("1003").name);
	}

	@Test
	public void showcaseIsDownloadedAgainOnlyWhenItsVersionChanges() throws Exception {
		LandscapeShowcaseRepository repository = new LandscapeShowcaseRepository();
		update(repository);

		// same version: only the version is asked for
		repository.getShowcase().showcase.versionCheckTimestamp = 0;
		// The version matches the stored one, so the totals become 1 version-only request and 2
		// showcase requests: the earlier download plus this check.
		update(repository);
		assertEquals(1, server.countRequests("version_only=true"));
		assertEquals(2, server.countRequests("/api/showcase"));

		// a new version with a new group
		File dir = new File(server.getDocumentRoot(), "showcase");
		// Both the full document and the version document are rewritten in the server's copy, so
		// they agree on the new version and the group count of 3.
		JSONObject doc = new JSONObject(new String(Files.readAllBytes(new File(dir, "showcase.json").toPath()), StandardCharsets.UTF_8));
		doc.put("version_timestamp", "2026-12-10T10:00:00Z");
		doc.put("total_group_count", 3);
		doc.getJSONArray("groups").put(new JSONObject("{\"id\": 13, \"name\": \"Forest\", \"landscapes\": [{\"id\": 1004, \"name\": \"Pines\"}]}"));
		Files.write(new File(dir, "showcase.json").toPath(), doc.toString().getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "version.json").toPath(), "{\"version_timestamp\": \"2026-12-10T10:00:00Z\", \"total_group_count\": 3}".getBytes(StandardCharsets.UTF_8));

		repository.getShowcase().showcase.versionCheckTimestamp = 0;
		ShowcaseWithGroups showcase = update(repository);
		// The third update makes one version check and one full download, moving the totals from 1
		// and 2 to 2 and 4.
		assertEquals(2, server.countRequests("version_only=true"));
		assertEquals(4, server.countRequests("/api/showcase"));
		assertEquals(3, showcase.groups.size());
		// Only the group that arrived with the new version is flagged as new; group 11, kept from
		// before, is not.
		assertTrue(group(showcase, 13).localInfo.isNew);
		assertFalse(group(showcase, 11).localInfo.isNew);
		assertEquals("2026-12-10T10:00:00Z", showcase.showcase.versionTimestamp);
	}

	@Test
	public void aRunBeforeTheCheckIsDueLeavesTheCheckTimeAsItWas() {
		LandscapeShowcaseRepository repository = new LandscapeShowcaseRepository();
		update(repository);

		// checked an hour ago: this run asks nothing and does not put the next check off
		long checked = System.currentTimeMillis() - 3600000L;
		repository.getShowcase().showcase.versionCheckTimestamp = checked;
		update(repository);
		assertEquals(0, server.countRequests("version_only=true"));
		// Compared exactly: a run that finds no check due must leave the stored time untouched.
		assertEquals(checked, repository.getShowcase().showcase.versionCheckTimestamp);
	}
}
