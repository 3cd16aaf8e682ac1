/*
 * Provides shared helpers for the location organizer tests. place() turns a sample server document
 * into a LocationInfo and registers it in LocationInfoCollection, so the organizer can resolve its
 * id. openOrganizer() opens the organizer, optionally after fixing a Home, and waits until its
 * view sits in the search container. closeOrganizer() presses back and waits until the container
 * is empty. Tests open before they query rows and close before they check what the manager kept.
 */
package yo.host.ui.location;

import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

import app.R;
import yo.activity.MainScreenJobSetup;
import yo.host.Host;
import yo.host.ui.HostScreensTestSupport;
import yo.host.ui.location.organizer.LocationItem;
import yo.host.ui.location.organizer.LocationSearchView;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;

/**
 * What the tests of the location organizer's jobs share: the main screen open (MainScreenJobSetup),
 * places of the sample documents known to the app, and the organizer opened as the main screen
 * opens it.
 */
public abstract class LocationOrganizerJobSetup extends MainScreenJobSetup {

    /**
     * This is read fresh each time from the host's model.
     */
    protected LocationManager manager() {
        return Host.getInstance().getModel().getLocationManager();
    }

    /** The place of the server's document world/id/{name}.json, as its info download stores it. */
    protected LocationInfo place(String name) throws Exception {
        return place(name, null);
    }

    /** The same document for another place id. */
    protected LocationInfo place(String name, String id) throws Exception {
        // The document is a test resource; for example "gn_2643743" resolves to
        // /server/world/id/gn_2643743.json.
        File doc = new File(getClass().getResource("/server/world/id/" + name + ".json").toURI());
        // Only the "l" object of the document is used as the server record.
        JSONObject node = new JSONObject(new String(Files.readAllBytes(doc.toPath()), "UTF-8")).getJSONObject("l");
        // Overriding the id lets one document yield a second, distinct place. For example,
        // place("gn_2640729", "gn:4520760") gives the Oxford record under another id.
        if (id != null) node.put("id", id);
        LocationInfo info = new LocationInfo(new ServerLocationInfo(node));
        // Registering the info lets the organizer find the place by its id.
        LocationInfoCollection.geti().put(info);
        return info;
    }

    /** Opens the organizer as the main screen's location button does, once a Home is picked; returns its view. */
    protected LocationSearchView openOrganizer(LocationInfo home) {
        // The fixed Home is set before opening, so the organizer's Home row shows this place.
        manager().setFixedHomeId(home.getId());
        return openOrganizer();
    }

    /** Leaves the organizer as the back button does. */
    protected void closeOrganizer() {
        // The container is taken before back is pressed, so the wait can watch it empty.
        ViewGroup container = fragment.getActivity().findViewById(R.id.search_container);
        fragment.getActivity().onBackPressed();
        HostScreensTestSupport.waitFor(() -> container.getChildCount() == 0);
    }

    /** Opens the organizer as the main screen's location button does; returns its view. */
    protected LocationSearchView openOrganizer() {
        fragment.openLocationOrganizer();
        ViewGroup container = fragment.getActivity().findViewById(R.id.search_container);
        // The organizer's view is the container's first child once it has one and is visible.
        HostScreensTestSupport.waitFor(() -> container.getChildCount() > 0 && container.getVisibility() == View.VISIBLE);
        return (LocationSearchView) container.getChildAt(0);
    }

    /**
     * Returns the first non-Home row with the given id, or null when there is none. Home rows are
     * skipped, so a Home sharing the id is not returned.
     */
    protected static LocationItem row(LocationSearchView view, String locationId) {
        for (LocationItem item : view.getItems()) {
            if (locationId.equals(item.locationId) && !item.home) return item;
        }
        return null;
    }
}
