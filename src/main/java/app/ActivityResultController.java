/*
 * Starts an activity from a fragment under one request code and turns the matching result into an
 * ActivityResult event on onResult. startForResult launches the activity. The host must pass its
 * activity-result callback to handleActivityResult, which filters by code and posts the event to
 * listeners.
 */
package app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import rs.lib.AppLog;
import rs.lib.locale.LocaleManager;
import rs.lib.event.EventDispatcher;

public class ActivityResultController {
	public EventDispatcher<ActivityResult> onResult = new EventDispatcher<ActivityResult>();
	/**
	 * This is the default code when the no-argument constructor is used; handleActivityResult
	 * ignores results that carry any other code.
	 */
	private int requestCode = 17;


	public static class ActivityResult {
		public Intent data;
		public Object[] extras;
		public int resultCode;
		public boolean ok;
	}

	public ActivityResultController() {

	}

	public ActivityResultController(int requestCode) {
		this.requestCode = requestCode;
	}
	
	/** Drops the listeners; results that arrive later are not delivered. */
	public void dispose() {
		onResult.removeAll();
	}

	public void dispatchResult() {
		onResult.dispatchQueued();
	}

	public void startForResult(Fragment androidFragment, Intent intent) {
		AppLog.logFormattedIfDebug("ActivityResultController", "start: code=%d, %s", requestCode, intent);
		try {
			androidFragment.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			AppLog.logException(e);
			// When no activity can handle the intent, the exception is logged and a short
			// translated error toast is shown in place of the launch.
			Toast.makeText(androidFragment.getActivity(), LocaleManager.translate("Error"), Toast.LENGTH_SHORT).show();
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data, Object... extras) {
		AppLog.logFormattedIfDebug("ActivityResultController", "onActivityResult: code=%d, result=%d, data=%s", requestCode, resultCode,
				data);
		// Returning false for a foreign code lets the caller offer the result to other handlers.
		if (requestCode == this.requestCode) {
			postResult(resultCode, data, extras);
			return true;
		}

		return false;
	}

	private void postResult(int resultCode, Intent data, Object... extras) {
        ActivityResult e = new ActivityResult();
        e.data = data;
        // ok is true only for RESULT_OK, so a cancelled activity yields ok false while resultCode
        // keeps the raw value.
        e.ok = Activity.RESULT_OK == resultCode;
        e.extras = extras;
        e.resultCode = resultCode;

        this.onResult.queueEvent(e);
        this.onResult.dispatchQueued();
    }
}
