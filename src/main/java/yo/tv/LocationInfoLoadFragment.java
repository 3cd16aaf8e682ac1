/*
 * The caller sets locationId and locationName before the fragment is shown. onStart starts one
 * LocationInfoDownloadTask, whose finish signal leads to onInfoFinished. That method detaches the
 * listener, clears the task and publishes the result. onDestroy detaches the listener and cancels
 * a running task, so no result reaches a destroyed fragment.
 */
package yo.tv;

import android.app.Fragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.core.event.Signal;
import rs.lib.locale.LocaleManager;

import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * Downloads the info of one location while it shows a loading text. When the download ends, info
 * holds the location info (null after an error or a cancel) and onFinishSignal is dispatched.
 */
public class LocationInfoLoadFragment extends Fragment {
	public String locationId;
	public String locationName;
	public LocationInfo info;
	public final Signal<Event> onFinishSignal = new Signal<>();
	private LocationInfoDownloadTask task;
	private TextView messageView;

	private final Listener infoListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			onInfoFinished();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		messageView = new TextView(inflater.getContext());
		messageView.setGravity(Gravity.CENTER);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		// locationName is read only here, so it has to be set before the view is created.
		messageView.setText(LocaleManager.translate("Loading") + "... " + (locationName != null ? locationName : ""));
		return messageView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Skips starting when a download is running or already finished, e.g. when the fragment
		// stops and starts again.
		if (task != null || info != null) return;
		ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);
		request.clientItem = "LocationInfoLoadFragment";
		task = new LocationInfoDownloadTask(request, Host.getInstance().getModel().getLocationManager());
		task.getOnFinishSignal().add(infoListener);
		task.start();
	}

	@Override
	public void onDestroy() {
		if (task != null) {
			// The listener is removed before cancel, so even if cancelling dispatches finish,
			// onInfoFinished does not run.
			task.getOnFinishSignal().remove(infoListener);
			if (!task.isFinished()) task.cancel();
			task = null;
		}
		super.onDestroy();
	}

	private void onInfoFinished() {
		LocationInfoDownloadTask t = task;
		t.getOnFinishSignal().remove(infoListener);
		// The field is cleared before the signal is dispatched, so listeners already see the
		// fragment as no longer downloading.
		task = null;
		// A cancel or any error gives null; only a finished download without error keeps the info.
		info = t.isCancelled() || t.getError() != null ? null : t.getInfo();
		// messageView is null when the view was never created, and then no error text is shown.
		if (info == null && messageView != null) {
			messageView.setText(LocaleManager.translate("Error"));
		}
		onFinishSignal.dispatch(new Event("finish"));
	}
}
