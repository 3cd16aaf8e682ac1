/*
 * Runs Options against a file in a temporary folder. setUp makes a fresh, empty, loaded Options
 * with modifications enabled, and tearDown puts back the instance that existed before. Each test
 * changes the JSON through getWrite, calls invalidate to schedule a save, and then polls the file
 * with waitFor until the file shows the change.
 */
package yo.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static yo.lib.model.ModelTestEnvironment.waitFor;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import yo.lib.model.repository.Options;
import yo.lib.model.weather.WeatherManager;

/**
 * The options are written to their file after a change and read back from it; after several
 * changes in a row the file holds the latest state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OptionsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File myFile;
	private Options myEarlierOptions;

	@Before
	public void setUp() throws Exception {
		ModelTestEnvironment.initEngine();
		// Remembered so that tearDown can restore it through its ourInstance field.
		myEarlierOptions = Options.getToLoad();
		myFile = new File(tmp.getRoot(), "options.json");
		Options options = Options.instantiate(myFile.getPath());
		// Starts from an empty object marked as loaded, so the tests need no options file to exist
		// beforehand.
		options.setJson(new JSONObject());
		options.setLoaded(true);
		options.enableModifications();
	}

	@After
	public void tearDown() throws Exception {
		ModelTestEnvironment.tearDown();
		ModelTestEnvironment.singleton(Options.class).set(null, myEarlierOptions);
	}

	private JSONObject readFile() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(myFile.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void optionsAreSavedAndReadBack() throws Exception {
		JSONObject weather = new JSONObject();
		// The provider id is written by WeatherManager's own writeJson, so the checks below cover
		// a round trip through the options file.
		WeatherManager.geti().setProviderId("forecast", "foreca");
		WeatherManager.geti().writeJson(weather);
		Options.getWrite().getJson().put("weather", weather);
		Options.getWrite().getJson().put("units", "metric");
		Options.getWrite().invalidate();
		// The file may exist but be only half written; a parse failure counts as not yet saved.
		waitFor(() -> {
			try {
				return myFile.isFile() && readFile().has("units");
			} catch (Exception e) {
				return false; // being written
			}
		});

		JSONObject read = readFile();
		assertEquals("metric", read.getString("units"));
		// Cleared before readJson, so the assert below can pass only if the value came back from
		// the file.
		WeatherManager.geti().setProviderId("forecast", null);
		WeatherManager.geti().readJson(read.getJSONObject("weather"));
		assertEquals("foreca", WeatherManager.geti().getProviderId("forecast"));
	}

	@Test
	public void changesInARowEndWithTheLatestStateOnDisk() throws Exception {
		AtomicInteger launches = new AtomicInteger();
		// Counts the save tasks launched; three invalidations may be merged into fewer saves, but
		// there are never more than three.
		Options.getWrite().onSaveTaskLaunch.add(e -> launches.incrementAndGet());
		Options.getWrite().getJson().put("step", 1);
		Options.getWrite().invalidate();
		waitFor(() -> stepInFile() == 1);

		// the second save may still run when the third change comes: that one waits for it
		Options.getWrite().getJson().put("step", 2);
		Options.getWrite().invalidate();
		Options.getWrite().getJson().put("step", 3);
		Options.getWrite().invalidate();
		waitFor(() -> stepInFile() == 3);
		// Settling lets any save still in flight finish, so a late write of an older step would
		// show up in the assert below.
		ModelTestEnvironment.settle();
		assertEquals(3, stepInFile());
		assertTrue(launches.get() <= 3);
	}

	private int stepInFile() {
		try {
			// 0 covers three cases: no file yet, a file that cannot be parsed yet, and a file with
			// no step in it.
			return myFile.isFile() ? readFile().optInt("step") : 0;
		} catch (Exception e) {
			return 0; // being written
		}
	}
}
