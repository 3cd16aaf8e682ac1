/*
 * Queries TvLocationSuggestionProvider directly through its content URI against a stub location
 * server. It queries first as a phone and then with the process marked as a TV.
 */
package yo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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

import rs.lib.DisplayConfig;
import yo.host.ui.HostScreensTestSupport;
import yo.stub.server.StubServer;

/**
 * The TV's global search asks the TV suggestion provider for places: on a TV it answers from the
 * location server (each row carries the place for TvActivity to open), with no error rows; on a
 * phone it gives nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class TvSearchSuggestionsTest {
    /**
     * Must match the authority passed to setupContentProvider below, or the provider would not be
     * reached at this URI.
     */
    private static final String AUTHORITY = "yo.app.tv.LocationSuggestionProvider";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;

    @After
    public void tearDown() {
        DisplayConfig.isSpecialDevice = false;
        if (server != null) server.stop();
    }

    private static Uri query(String text) {
        return Uri.parse("content://" + AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + text);
    }

    @Test
    public void tvSuggestsPlacesWithoutErrorRows() throws Exception {
        server = HostScreensTestSupport.startServer(tmp.newFolder("server"));
        // Server and host are both up before the provider is created, so only the device flag
        // differs between the two queries.
        HostScreensTestSupport.loadHost();
        TvLocationSuggestionProvider provider = Robolectric.setupContentProvider(TvLocationSuggestionProvider.class, AUTHORITY);

        // isSpecialDevice is still false here, so this is the phone case, which gives null rather
        // than an empty cursor.
        assertNull(provider.query(query("oxford"), null, null, null, null));

        DisplayConfig.isSpecialDevice = true;
        Cursor c = provider.query(query("oxford"), null, null, null, null);
        // Exactly two rows for this term, so no error row is mixed in with the places.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // The intent data column holds the place as JSON text.
        JSONObject place = new JSONObject(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
        assertEquals("2640729", place.getString("geoname_id"));
        c.close();
        // a term the server has no places for: an empty list, no error row
        assertEquals(0, provider.query(query("zzzqx"), null, null, null, null).getCount());
    }
}
