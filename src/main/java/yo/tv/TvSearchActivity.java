/*
 * Hosts a LocationSearchFragment in main_dock, reusing the one the fragment manager restores after
 * recreation, and routes the search key to that fragment's voice recognition.
 */
package yo.tv;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import app.R;

public class TvSearchActivity extends Activity {
	private LocationSearchFragment searchFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tv_search_activity);

		// A new fragment is added only when the dock is empty; otherwise the restored one is kept.
		if (getFragmentManager().findFragmentById(R.id.main_dock) == null) {
			searchFragment = new LocationSearchFragment();
			getFragmentManager().beginTransaction().replace(R.id.main_dock, searchFragment).commit();
		}
		else {
			searchFragment = (LocationSearchFragment)getFragmentManager().findFragmentById(R.id.main_dock);
		}
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	@Override
	public boolean onSearchRequested() {
		// Returning true reports the search request as handled after starting recognition.
		searchFragment.startRecognition();
		return true;
	}
}
