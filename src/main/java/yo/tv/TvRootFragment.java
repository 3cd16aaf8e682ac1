/*
 * Hosts a TV screen that splits TvRootFragmentLayout into a navigation dock (TvNavigationFragment)
 * and a content dock (TvFragment) and lets two listeners steer focus between them. When focus
 * enters the navigation dock the panel expands; when focus returns to the content dock the panel
 * confirms its selection and collapses. contentFocused holds true while the panel is shown. Each
 * change runs as a leanback scene transition when one loads and is applied directly otherwise,
 * while focus stays put as long as transitionSet is set. Search and settings start for result with
 * codes 0 and 1, and a returned location is passed to the navigation fragment.
 */
package yo.tv;

import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.transition.TransitionHelper;
import androidx.leanback.transition.TransitionListener;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.locale.LocaleManager;
import yo.activity.BaseFragment;
import app.AppController;
import app.R;
import yo.host.Host;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.tv.settings.TvSettingsActivity;

public class TvRootFragment extends BaseFragment {
	private TvFragment contentFragment;

	private TvNavigationFragment navigationFragment;
	private TvRootFragmentLayout rootLayout;

	/**
	 * Non-null only while a navigation transition runs; onTransitionEnd clears it.
	 */
	private Object transitionSet;
	/**
	 * Both scenes only set the navigation's expanded state; TransitionHelper animates the change
	 * between them.
	 */
	private Object navigationEnterScene;
	private Object navigationExitScene;
	private int navigationWidth;
	private final TvRootFragmentLayout.FocusSearchListener focusSearchListener = new TvRootFragmentLayout.FocusSearchListener() {
		@Override
		public View onFocusSearch(View focused, int direction) {
			// Focus stays where it is while the navigation transition runs
			if (isNavigationTransitioning()) {
				return focused;
			}

			View next = null;
			// Right from the navigation menu jumps to the content view; a null result lets the
			// layout fall back to the default focus search.
			if (direction == View.FOCUS_RIGHT && navigationFragment.isMenuFocused()) {
				next = contentFragment.getView();
			}
			return next;
		}
	};
	private final TvRootFragmentLayout.ChildFocusListener childFocusListener = new TvRootFragmentLayout.ChildFocusListener() {
		@Override
		public boolean requestFocusInChildren(int direction, Rect previouslyFocusedRect) {
			// Once child state is saved, the request counts as handled without moving focus;
			// otherwise the navigation view gets first try while the panel is shown, then the
			// content view.
			return getChildFragmentManager().isStateSaved()
					|| (contentFocused && navigationFragment.getView() != null && navigationFragment.getView().requestFocus(direction, previouslyFocusedRect))
					|| (contentFragment.getView() != null && contentFragment.getView().requestFocus(direction, previouslyFocusedRect));
		}

		@Override
		public void onChildFocus(View child, View focused) {
			if (getChildFragmentManager().isStateSaved() || isNavigationTransitioning()) {
				return;
			}
			int id = child.getId();
			// Focus reaching the content dock while the panel is shown confirms the selection and
			// collapses the panel; focus reaching the navigation dock while it is hidden expands
			// it.
			if (id == R.id.tv_content_dock && contentFocused) {
				contentFragment.getView().requestFocus();
				navigationFragment.confirmSelection();
				setNavigationShown(false);
			}
			else if (id == R.id.tv_navigation_dock && !contentFocused) {
				setNavigationShown(true);
			}
		}
	};
	private boolean firstStart = true;
	private boolean contentFocused = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		navigationWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.navigation_width);
		Engine.getInstance().firebaseAnalytics.logEvent("tv_launch", null);
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Child fragments restored by the child fragment manager are reused; new ones are added
		// only when the content dock is empty.
		if (getChildFragmentManager().findFragmentById(R.id.tv_content_dock) == null) {
			navigationFragment = new TvNavigationFragment();
			contentFragment = new TvFragment();
			getChildFragmentManager().beginTransaction().add(R.id.tv_navigation_dock, navigationFragment).add(R.id.tv_content_dock, contentFragment).commit();
		} else {
			navigationFragment = (TvNavigationFragment)getChildFragmentManager().findFragmentById(R.id.tv_navigation_dock);
			contentFragment = (TvFragment)getChildFragmentManager().findFragmentById(R.id.tv_content_dock);
		}

		rootLayout = (TvRootFragmentLayout)inflater.inflate(R.layout.tv_root_fragment, container, false);
		rootLayout.setOnChildFocusListener(childFocusListener);
		rootLayout.setOnFocusSearchListener(focusSearchListener);

		navigationEnterScene = TransitionHelper.createScene(rootLayout, () -> {
			setNavigationExpanded(true);
		});

		navigationExitScene = TransitionHelper.createScene(rootLayout, () -> {
			setNavigationExpanded(false);
		});

		return rootLayout;
	}

	@Override
	public void onStart() {
		super.onStart();

		// On the first start only, the panel starts collapsed, since contentFocused is still
		// false, and focus goes to the content.
		if(firstStart) {
			firstStart = false;
			setNavigationExpanded(contentFocused);
			contentFragment.getView().requestFocus();
		}
	}

	public void openSearch() {
		contentFragment.pauseScreen();

		Intent intent = new Intent(getActivity(), TvSearchActivity.class);
		// These extras are the ones LocationSearchFragment reads in onCreate.
		intent.putExtra("extraLocationServerUrl", YoServer.geti().locationServerUrl);
		intent.putExtra("extraLanguage", LocaleManager.normalizeLocale(LocaleManager.getLocale()));
		startActivityForResult(intent, 0);
	}

	public void openSettings() {
		contentFragment.pauseScreen();

		Intent intent = new Intent(getActivity(), TvSettingsActivity.class);
		startActivityForResult(intent, 1);
	}

	@Override
	public void onActivityResult(int code, int result, Intent data) {
		// Content is paused before each launch and resumed here. With code 0 a returned location
		// goes to the navigation, and when data is present the call then also reaches the base
		// implementation, as any code other than 1 does.
		if(code == 0) {
			contentFragment.resumeScreen();
			if (data == null) return;
			String locationId = data.getStringExtra("extraLocationId");
			String name = data.getStringExtra("extraName");
			onLocationSelected(locationId, name);
		}

		if(code == 1) {
			contentFragment.resumeScreen();
			onSettingsResult(result, data);
		}
		else {
			super.onActivityResult(code, result, data);
		}
	}

	private void onSettingsResult(int result, Intent data) {
		applySettingsResult(result);
	}

	/**
	 * Applies settings result to UI.
	 */
	private void applySettingsResult(int result) {
		// Result 1 makes the screen handle command 0; any other result changes nothing.
		if(result == 1) {
			contentFragment.getScreen().handleCommand(0);
		}
	}

	public void showCurrentLocation() {
		// Locations load on demand before the list is scrolled to the selected one.
		if (!navigationFragment.isLoaded()) {
			navigationFragment.loadLocations();
		}

		navigationFragment.getView().setVisibility(View.VISIBLE);
		LocationManager lm = Host.getInstance().getModel().getLocationManager();
		String id = lm.getSelectedId();
		// The selected id is resolved before lookup, and a missing entry is only logged.
		id = lm.resolveId(id);
		LocationAdapter adapter = (LocationAdapter)navigationFragment.getLocationList().getAdapter();
		int position = adapter.indexOf(id);
		if (position != -1) {
			navigationFragment.getLocationList().scrollToPosition(position);
		} else {
			AppLog.logSevere("location not found, id=" + id);
		}
		navigationFragment.getLocationList().requestFocus(17);
	}

	private void onLocationSelected(String locationId, String name) {
		if (!navigationFragment.isLoaded()) {
			navigationFragment.loadLocations();
		}

		navigationFragment.selectLocation(locationId, name);
		navigationFragment.getSelectedLocation();
		hideNavigation();
	}

	private void setNavigationShown(boolean value) {
		// Ignored once the fragment manager's state is saved.
		if (getFragmentManager().isStateSaved()) return;

		contentFocused = value;

		if(value) {
			navigationFragment.getView().setVisibility(View.VISIBLE);
		}

		// The list stays frozen during the change and is unfrozen either directly below or in
		// onTransitionEnd.
		navigationFragment.freezeList(value);
		navigationFragment.prepareForTransition();

		animateNavigationTransition(contentFocused);

		// transitionSet stays null below Lollipop or when the transition fails to load, and then
		// the state is applied at once.
		if(transitionSet == null) {
			setNavigationExpanded(value);
			navigationFragment.getView().setVisibility(value ? View.VISIBLE : View.GONE);
			if(!value) {
				contentFragment.getView().requestFocus();
			}

			navigationFragment.unfreezeList(value);
		} else {
			TransitionHelper.runTransition(value ? navigationEnterScene : navigationExitScene, transitionSet);
		}
	}

	public void hideNavigation() {
		if(contentFocused) {
			setNavigationShown(false);
		}
	}

	private void animateNavigationTransition(final boolean value) {
		transitionSet = null;

		int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		try {
			transitionSet = TransitionHelper.loadTransition(getActivity(), value ? R.transition.tv_navigation_in : R.transition.tv_navigation_out);
		}
		catch (Exception e) {
			// When loading fails while hiding, the panel is hidden and focus returns to the
			// content before the immediate path in setNavigationShown runs.
			if(!value) {
				navigationFragment.getView().setVisibility(View.GONE);
				contentFragment.getView().requestFocus();
			}

			Crashlytics.logException(e);
			return;
		}

		TransitionHelper.addTransitionListener(transitionSet, new TransitionListener() {
				@Override
				public void onTransitionStart(Object transition) {
				}

				@Override
				public void onTransitionEnd(Object transition) {
					// Clearing transitionSet ends isNavigationTransitioning, so focus moves and
					// child-focus events work again.
					transitionSet = null;
					navigationFragment.unfreezeList(value);
					if(!value) {
						navigationFragment.getView().setVisibility(View.GONE);
						contentFragment.getView().requestFocus();
					}
				}
		});
	}

	private void setNavigationExpanded(boolean value) {
		navigationFragment.setChildrenVisible(value);
		updateNavigationMargin(value);
	}

	private void updateNavigationMargin(boolean value) {
		View view = navigationFragment.getView();
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		// When collapsed, the panel shifts left by its width minus one pixel, leaving one pixel
		// inside the layout; e.g. width 300 gives margin -299.
		int margin = value ? 0 : -navigationWidth + 1;
		params.setMarginStart(margin);

		view.setLayoutParams(params);
	}

	private boolean isNavigationTransitioning() {
		return transitionSet != null;
	}

	@Override
	public void handleNewIntent(Intent intent) {
		contentFragment.handleIntent(intent);
	}

	public TvFragment getContentFragment() {
		return contentFragment;
	}

	@Override
	public void handleWindowFocus(boolean hasFocus) {

	}

	@Override
	public void handlePostResume() {

	}

	@Override
	public boolean handleBackPress() {
		// With file logging on, Back shows the last 100 log lines in a dialog posted through the
		// screen's thread controller and is consumed.
		if(AppLog.fileLogging) {
			AppController controller = contentFragment.getScreen();
			controller.getThreadController().callSoon(() -> {
				new android.app.AlertDialog.Builder(getActivity()).setTitle("Log").setMessage(AppLog.getRecentLogTail(100)).show();
				return null;
			});
			return true;
		}

		// Back while the panel is shown confirms the selection and collapses the panel.
		if(contentFocused) {
			navigationFragment.confirmSelectionOnExit();
			hideNavigation();
			return true;
		}
		// Otherwise the content may consume Back; false leaves it to the activity.
		if(contentFragment != null && contentFragment.isBackHandled()) return true;
		return false;
	}
}
