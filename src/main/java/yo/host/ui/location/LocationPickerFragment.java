/*
 * Shows a LocationSearchController over the activity's fragment placeholder and turns its
 * selection into the activity result. The controller is created in onCreate, opened on resume when
 * not already visible, and disposed in onReleaseResources. A chosen location is added to recents
 * unless it is home, then returned as the locationId extra before the activity finishes. Back
 * presses and activity results are forwarded to the controller and its result handler.
 */
package yo.host.ui.location;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import app.ActivityResultController;
import app.R;
import yo.host.Host;
import yo.host.ui.location.organizer.LocationSearchController;
import yo.host.ui.location.organizer.LocationSearchView;
import yo.lib.android.BaseFragment;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;

public class LocationPickerFragment extends BaseFragment {

    public LocationPickerFragment() {
        setLogTag("LocationPickerFragment");
    }
    private ViewGroup container;
    private LocationSearchController controller;
    private ActivityResultController activityResultHandler;
    private LocationSearchView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityResultHandler = new ActivityResultController(17);

        controller = new LocationSearchController(this);
        controller.setSuppressExtras(true);

        controller.setActivityLauncher(activityResultHandler);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.location_picker_fragment, container, false);

        searchView = rootView.findViewById(R.id.search_view_root);
        searchView.init();

        // The controller is opened into the activity's placeholder, not into this fragment's own
        // root view.
        this.container =  getActivity().findViewById(R.id.fragment_placeholder);

        controller.selectedSignal.add((Listener<Event>) event -> {
            LocationSearchController.SearchResult r = (LocationSearchController.SearchResult)event;
            saveRecent(r.locationId, r.isHome);

            Intent resultData = new Intent();
            // A home pick returns Location.ID_HOME instead of the raw id.
            resultData.putExtra("locationId", r.isHome ? Location.ID_HOME : r.locationId);
            getActivity().setResult(Activity.RESULT_OK, resultData);
            // An empty id overrides the result with RESULT_CANCELED and no data, so the caller
            // receives no locationId.
            if (TextUtils.isEmpty(r.locationId)) {
                getActivity().setResult(Activity.RESULT_CANCELED);
            }
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
        });

        return rootView;
    }

    private void saveRecent(String id, boolean isHome) {
        if (!TextUtils.isEmpty(id) && !isHome) {
            LocationManager lm = Host.getInstance().getModel().getLocationManager();
            // Ids already in recents are left untouched; new ones are inserted, older entries
            // purged, and the change applied.
            if (!lm.hasRecent(id)) {
                lm.putToRecentsAndPurgeOld(id);
                lm.apply();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the listener added in createContentView, so a recreated view does not leave two
        // listeners finishing the activity.
        controller.selectedSignal.clear();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the search from being opened again each time the fragment resumes while it is
        // still shown.
        if (!controller.isVisible()) {
            controller.open(searchView, container);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResultHandler.handleActivityResult(requestCode, resultCode, data)) {
        }
    }

    @Override
    public void onReleaseResources() {
        controller.dispose();
    }

    @Override
    public boolean consumeBackPressed() {
        // A false result lets LocationPickerActivity fall back to the default back behaviour.
        return controller.handleBack();
    }
}
