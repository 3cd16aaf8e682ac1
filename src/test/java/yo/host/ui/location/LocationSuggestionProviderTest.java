/*
 * Queries the global suggestion provider for "oxford" against a stub location server. The test
 * copies the /server resource tree into a temporary folder and serves it from there. It points
 * YoServer and LocationServer at the stub, then checks the rows, the first row's text and JSON
 * data, and that one autocomplete request was made.
 */
package yo.host.ui.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import rs.lib.Engine;
import rs.lib.locale.LocaleManager;
import yo.host.ui.location.organizer.GlobalLocationSuggestionProvider;
import yo.lib.model.server.LocationServer;
import yo.lib.model.server.YoServer;
import yo.stub.server.StubServer;

/**
 * System search suggestions: typing a place name asks the location server, and each place it
 * knows comes back as a suggestion row whose data is the place's server record.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationSuggestionProviderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The server is kept in a field so tearDown can stop it.
     */
    private StubServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void suggestsPlacesFromTheLocationServer() throws Exception {
        // Clearing the instance makes init set up the engine again for this test's application.
        Engine.instance = null;
        Engine.init(RuntimeEnvironment.getApplication());
        // System and app locale are both fixed to English, so the result does not depend on the
        // machine's locale.
        LocaleManager.setSystemLocale("en");
        LocaleManager.setLocale("en");
        File source = new File(getClass().getResource("/server").toURI());
        File root = tmp.newFolder("server");
        // Files.walk yields each directory before its contents, so directories exist before files
        // are copied into them. Each path is rebuilt from its part relative to the source.
        try (Stream<Path> paths = Files.walk(source.toPath())) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = root.toPath().resolve(source.toPath().relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        server = StubServer.start(root);
        // An existing YoServer instance is kept, but its location url is always set to this stub.
        if (YoServer.geti() == null) YoServer.instantiate(server.getUrl());
        YoServer.geti().locationServerUrl = server.getUrl();
        // The supplier gives the client id that LocationServer uses.
        LocationServer.init(RuntimeEnvironment.getApplication(), () -> "test-client");

        // The provider is registered under the authority that the query uri uses.
        GlobalLocationSuggestionProvider provider = Robolectric.setupContentProvider(GlobalLocationSuggestionProvider.class, "yo.app.GlobalLocationSuggestionProvider");
        Cursor c = provider.query(Uri.parse("content://yo.app.GlobalLocationSuggestionProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/oxford"), null, null, null, null);

        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertTrue(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)).startsWith("Oxford"));
        // Each row's intent data holds the place's server record as JSON.
        JSONObject data = new JSONObject(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
        assertEquals("2640729", data.getString("geoname_id"));
        // Exactly one autocomplete request shows that the query reached the server once.
        assertEquals(1, server.countRequests("autocomplete"));
        c.close();
    }
}
