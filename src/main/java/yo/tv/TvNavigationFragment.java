/*
 * Shows a Leanback side panel listing the home location and recent locations, with a floating menu
 * beside the focused row to move or remove it. onCreateView wires the orbs, the list, its item
 * animator and the menu buttons, and loadLocations fills the adapter from the LocationManager.
 * From then on, focus changes update selectedView and selectedPosition and reposition the menu.
 * Edits change the adapter and are written back through saveLocations, and clicks switch the app's
 * location on its thread controller. selectedView and selectedPosition must stay in step with
 * adapter indices, because saveLocations and the move handlers read them directly.
 */
package yo.tv;

import app.ScreenshotController;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;

import java.util.ArrayList;
import java.util.List;

import rs.lib.AppLog;
import rs.lib.android.util.DeviceInfo;
import rs.lib.core.BuildFlags;
import rs.lib.util.ObjectUtils;

import app.AppController;
import app.R;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class TvNavigationFragment extends androidx.fragment.app.Fragment {
	private String homeId;
	/**
	 * Focusing the search or settings orb clears the row selection, which makes updateMenuPosition
	 * fade the menu out.
	 */
	private View.OnFocusChangeListener searchFocusListener = (v, hasFocus) -> {
		if (hasFocus) {
			setSelectedView(null);
			updateMenuPosition();
		}
	};
	private View.OnFocusChangeListener settingsFocusListener = (v, hasFocus) -> {
		if (hasFocus) {
			setSelectedView(null);
			updateMenuPosition();
		}
	};
	private NavigationContentLayout.OnFocusSearchListener focusSearchListener = new NavigationContentLayout.OnFocusSearchListener() {
		@Override
		public View onFocusSearch(View focused, int direction) {
			// Only direct children of the list redirect focus, and only upward, to the search orb.
			// Returning null leaves every other focus search to the default behaviour.
			return focused.getParent() == locationList && direction == View.FOCUS_UP ? searchOrb : null;
		}
	};
	/**
	 * Adapter index of the selected row, or -1 when none. saveLocations turns this into the
	 * location to select.
	 */
	private int selectedPosition = -1;
	private boolean loaded;
	private NavigationContentLayout contentLayout;
	private VerticalGridView locationList;
	private LocationAdapter adapter;
	private LocationMenuView locationMenu;
	private View.OnClickListener removeClickListener = v -> removeSelectedLocation();
	/**
	 * Row 0 is the home location. Moving another row into index 0 makes it the new home and
	 * re-marks the home flags on every item.
	 */
	private View.OnClickListener moveUpListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LocationAdapter adapter = (LocationAdapter) locationList.getAdapter();
			int position = locationList.getChildAdapterPosition(selectedView);

			if (position == 0) return;

			int toPosition = position - 1;
			// Follows the moved row, for example from 3 to 2, so that saveLocations selects the
			// same location.
			selectedPosition--;
			adapter.move(position, toPosition);
			if (toPosition == 0) {
				LocationAdapter.Item item = adapter.getItem(toPosition);
				markHomeLocation(item.locationId);
				// At index 0 the up button becomes hidden, so focus is put back on the moved row.
				// This is requested after the full refresh that markHomeLocation triggers.
				selectedView.requestFocus();
			}

			updateMenuButtons(toPosition);
			saveLocations();
		}
	};
	private View.OnClickListener moveDownListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LocationAdapter adapter = (LocationAdapter) locationList.getAdapter();
			int position = locationList.getChildAdapterPosition(selectedView);

			if (position == adapter.getItemCount() - 1) return;

			int toPosition = position + 1;
			// Buttons are set for the target index. For example, moving from 2 to 3 in a four-item
			// list hides the down button.
			updateMenuButtons(toPosition);
			selectedPosition++;
			adapter.move(position, toPosition);
			if (toPosition == adapter.getItemCount() - 1) {
				// The down button is hidden at the last position, so focus returns to the moved
				// row.
				selectedView.requestFocus();
			}
			saveLocations();
		}
	};
	private View.OnClickListener emptyClickListener = v -> {
	};
	private View selectedView;
	private SearchOrbView searchOrb;
	private SearchOrbView settingsOrb;
	private Handler handler = new Handler();
	/**
	 * Counts menu animations started by the item animator. While it is nonzero, onScrolled leaves
	 * the menu alone so the two positioning paths don't fight.
	 */
	private int animationCount;
	/**
	 * True while the fade-out is running. It prevents restarting the fade and lets the show path
	 * cancel the pending GONE.
	 */
	private boolean menuHiding;
	private RecyclerView.OnScrollListener scrollListener;
	private boolean childrenVisible;
	/**
	 * Set by unfreezeList after a transition and applied by applyPendingLocation.
	 */
	private String pendingLocationId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		NavigationView result = (NavigationView) inflater.inflate(R.layout.navigation_fragment, container, false);
		result.navigationFragment = this;
		searchOrb = result.findViewById(R.id.search_orb_view);
		searchOrb.setOrbColors(new SearchOrbView.Colors(0xff2b6794));
		searchOrb.setOnFocusChangeListener(searchFocusListener);
		searchOrb.setOnOrbClickedListener(orbView -> getRootFragment().openSearch());
		settingsOrb = result.findViewById(R.id.settings_button);
		settingsOrb.setOrbIcon(result.getResources().getDrawable(R.drawable.ic_settings_white_24dp));
		settingsOrb.setOrbColors(new SearchOrbView.Colors(0xff2b6794));
		settingsOrb.setOnFocusChangeListener(settingsFocusListener);
		settingsOrb.setOnOrbClickedListener(orbView -> getRootFragment().openSettings());
		contentLayout = result.findViewById(R.id.navigation_frame_layout);
		contentLayout.setOnFocusSearchListener(focusSearchListener);
		locationList = result.findViewById(R.id.location_list);
		scrollListener = new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				if (animationCount != 0) return;
				updateMenuPosition();
			}
		};
		locationList.addOnScrollListener(scrollListener);

		locationList.setItemAnimator(new DefaultItemAnimator() {
			@Override
			public void onMoveStarting(RecyclerView.ViewHolder viewHolder) {
			}

			@Override
			public boolean animateMove(RecyclerView.ViewHolder viewHolder, int left, int top, int right, int bottom) {
				LocationAdapter.ViewHolder vh = (LocationAdapter.ViewHolder) viewHolder;
				if (vh.itemView == selectedView) {
					View parent = (View) locationList.getParent();
					float listY = parent.getY() + locationList.getY();
					float viewY = listY + bottom;
					int y = (int) (viewY + vh.itemView.getHeight() / 2 - locationMenu.getHeight() / 2);


					animationCount++;
					ViewPropertyAnimator a = locationMenu.animate();
					a.translationY(y);
					a.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							// A ViewPropertyAnimator keeps its listener for later animations on
							// the same view. Clearing it stops later animations from decrementing
							// the count again.
							a.setListener(null);
							animationCount--;
						}
					});
				}
				return super.animateMove(viewHolder, left, top, right, bottom);
			}
		});

		locationMenu = result.findViewById(R.id.navigation_location_menu);
		locationMenu.deleteBetaButton.setOnClickListener(removeClickListener);
		locationMenu.upButton.setOnClickListener(moveUpListener);
		locationMenu.downButton.setOnClickListener(moveDownListener);
		locationMenu.deleteButton.setOnClickListener(emptyClickListener);
		setListBackground(result, 0xff17568b);
		return result;
	}

	@Override
	public void onDestroy() {
		// onDestroy can run when no view was created, which leaves the list null.
		if (locationList != null) {
			locationList.removeOnScrollListener(scrollListener);
		}
		super.onDestroy();
	}

	/**
	 * The first call creates the adapter around a new list. Later calls rebuild the adapter's own
	 * list in place and refresh it.
	 */
	public void loadLocations() {
		loaded = true;
		if (adapter == null) {
			List<LocationAdapter.Item> items = new ArrayList<>();
			buildItems(items);
			adapter = new LocationAdapter(this, items);
			locationList.setAdapter(adapter);
		} else {
			buildItems(adapter.getItems());
			adapter.notifyDataSetChanged();
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void freezeList(boolean animate) {
		locationList.setAnimateChildLayout(false);
		locationList.setScrollEnabled(false);
	}

	public void prepareForTransition() {
		locationList.setPruneChild(false);
		locationList.setFocusSearchDisabled(true);
	}

	public void unfreezeList(boolean transitioned) {
		locationList.setAnimateChildLayout(true);
		locationList.setPruneChild(true);
		locationList.setFocusSearchDisabled(false);
		locationList.setScrollEnabled(true);
		if (transitioned) {
			LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
			// Remembers the location that is current after the transition, with its id resolved.
			// One of the confirm methods applies it later.
			pendingLocationId = locationManager.resolveId(locationManager.getSelectedId());
		}
	}

	public void confirmSelection() {
		applyPendingLocation();
	}

	public void confirmSelectionOnExit() {
		applyPendingLocation();
	}

	/**
	 * Clears the row selection. It then changes and applies the location only when the pending id
	 * differs from the resolved current one. After that, the app re-resolves location and
	 * landscape on its thread.
	 */
	private void applyPendingLocation() {
		setSelectedView(null);
		if (pendingLocationId == null) return;
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		if (!ObjectUtils.equal(locationManager.resolveId(locationManager.getSelectedId()), pendingLocationId)) {
			locationManager.selectLocation(pendingLocationId);
			locationManager.apply();
			AppController app = getRootFragment().getContentFragment().getScreen();
			app.getThreadController().callSoon(() -> {
				app.resolveCurrentLocationAndLandscape(false);
				return null;
			});
		}
	}

	public void setChildrenVisible(boolean visible) {
		if (childrenVisible == visible) return;
		childrenVisible = visible;
		// INVISIBLE keeps the children's layout space, unlike GONE.
		locationList.setChildrenVisibility(childrenVisible ? View.VISIBLE : View.INVISIBLE);
	}

	@SuppressWarnings("unused")
	public void onFocusChanged(View v, boolean hasFocus) {
		// Ignores focus loss and repeated focus on the row that is already selected.
		if (hasFocus && selectedView != v) {
			setSelectedView(v);
			updateMenuPosition();
		}
	}

	private int computeMenuY(View v) {
		Rect r = new Rect();
		r.left = 0;
		r.top = 0;
		r.right = v.getWidth();
		r.bottom = v.getHeight();
		v.getGlobalVisibleRect(r);
		// Centers the menu vertically on the row using its on-screen top. Example: top 300, row 80
		// and menu 120 give 280.
		return r.top + v.getHeight() / 2 - locationMenu.getHeight() / 2;
	}

	/**
	 * Shows the location menu next to the selected item, or hides it when nothing or the first item is selected.
	 */
	private void updateMenuPosition() {
		boolean isSelection = selectedView != null;
		//noinspection ConstantConditions
		if (isSelection) {
			int position = locationList.getChildAdapterPosition(selectedView);
			// The home row at index 0 never gets a menu.
			isSelection &= position != 0;
		}
		//noinspection ConstantConditions
		if (isSelection) {
			int y = computeMenuY(selectedView);
			// A hidden menu jumps straight to place, while a visible one glides there.
			if (locationMenu.getVisibility() != View.VISIBLE) {
				locationMenu.setY(y);
			} else {
				ViewPropertyAnimator animator = locationMenu.animate();
				animator.translationY(y);
			}
		}

		if (!isSelection) {
			if (!menuHiding) {
				ViewPropertyAnimator animator = locationMenu.animate();
				animator.cancel();
				animator.alpha(0f)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								// Clears the listener so that later alpha or translation
								// animations do not hide the menu again when they end.
								animator.setListener(null);
								locationMenu.setVisibility(View.GONE);
								menuHiding = false;
							}
						});
				menuHiding = true;
			}

		} else {
			if (menuHiding) {
				// Drops the pending end listener so that a menu which is reappearing mid-fade is
				// not set to GONE.
				locationMenu.animate().setListener(null);
				menuHiding = false;
			}
			locationMenu.setVisibility(View.VISIBLE);
			ViewPropertyAnimator animator = locationMenu.animate();
			animator.alpha(1f);
		}
	}

	/**
	 * Example with four items: index 0 hides up, delete and down; index 3 hides only down; indices
	 * 1 and 2 show all three.
	 */
	private void updateMenuButtons(int selectedPosition) {
		locationMenu.upButton.setHidden(selectedPosition == 0);
		locationMenu.deleteBetaButton.setHidden(selectedPosition == 0);
		locationMenu.downButton.setHidden(selectedPosition == 0 || selectedPosition == locationList.getAdapter().getItemCount() - 1);
	}

	public View getSelectedView() {
		return selectedView;
	}

	private void markHomeLocation(String locationId) {
		// Returns early when the home is unchanged. Otherwise it flags exactly the matching items
		// and refreshes every row.
		if (ObjectUtils.equal(homeId, locationId)) return;
		homeId = locationId;
		LocationAdapter adapter = ((LocationAdapter) locationList.getAdapter());
		int n = adapter.getItemCount();
		for (int i = 0; i < n; i++) {
			LocationAdapter.Item item = adapter.getItem(i);
			item.home = ObjectUtils.equal(item.locationId, locationId);
		}
		locationList.getAdapter().notifyDataSetChanged();
	}

	@SuppressWarnings("unused")
	public void selectLocation(String locationId, String caption) {
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		LocationAdapter adapter = ((LocationAdapter) locationList.getAdapter());
		int position;
		if (homeId == null) {
			position = adapter.indexOf(locationId);
			if (position == -1) {
				info.setName(caption);
				adapter.insert(new LocationAdapter.Item(locationId), 0);
			} else {
				adapter.move(position, 0);
			}
			markHomeLocation(locationId);
			position = 0;
			selectedPosition = position;
			saveLocations();
			locationList.scrollToPosition(position);
		} else {
			position = adapter.indexOf(locationId);
			if (position == -1) {
				// looking for insert position
				int size = adapter.getItemCount();
				for (position = 0; position < size; position++) {
					LocationAdapter.Item item = adapter.getItem(position);
					LocationInfo itemInfo = item.getLocationInfo();
					if (itemInfo == null) {
						// Rows without info are logged and skipped, so they neither stop the
						// search nor count as demo.
						AppLog.assertFailed("info missing for " + item.locationId);
						continue;
					}

					if (itemInfo.isDemo()) {
						break;
					}
				}
				info.setName(caption);
				adapter.insert(new LocationAdapter.Item(locationId), position);
				adapter.notifyDataSetChanged();
			}
			selectedPosition = position;
			saveLocations();
			locationList.scrollToPosition(position);
		}
	}

	public void getSelectedLocation() {
		LocationAdapter adapter = (LocationAdapter) locationList.getAdapter();
		LocationAdapter.Item item = adapter.getItem(selectedPosition);
		// Acts only when the item is not already the selected one.
		if (!item.isSelected()) {
			getRootFragment().getContentFragment().getSceneLoader().selectLocation(item.locationId, item.home);
			switchLocation(item.locationId);
		}
	}

	private void removeSelectedLocation() {
		LocationAdapter adapter = (LocationAdapter) locationList.getAdapter();
		// The only remaining row is never removed.
		if (adapter.getItemCount() == 1) return;
		int position = locationList.getChildAdapterPosition(selectedView);
		// Selection moves to a neighbour before removal. When the last row is removed, the
		// previous row takes the selection and the menu is animated to it; otherwise the next row
		// does.
		if (position == adapter.getItemCount() - 1) {
			View view = locationList.getLayoutManager().findViewByPosition(position - 1);
			int y = computeMenuY(view);
			locationMenu.animate().translationY(y);
			setSelectedView(view);
		} else {
			setSelectedView(locationList.getLayoutManager().findViewByPosition(position + 1));
		}
		// Example with four items: removing index 1 selects old index 2, which becomes 1 after the
		// decrement. Removing index 3 selects index 2, which keeps its index.
		adapter.remove(position);
		// Position 0 stays 0 because an earlier row cannot be removed ahead of it. The previous
		// row keeps its index when the last row is removed.
		if (selectedPosition != 0 && position != adapter.getItemCount()) {
			selectedPosition--;
		}
		saveLocations();
	}

	public boolean isMenuFocused() {
		// The home row has no menu, so having it selected while the menu is hidden counts as being
		// on the menu.
		return settingsOrb.isFocused() ||
				(locationMenu.getVisibility() != View.VISIBLE && selectedPosition == 0) ||
				(locationMenu.getVisibility() == View.VISIBLE && (locationMenu.downButton.isFocused() ||
						locationMenu.upButton.isFocused() || locationMenu.deleteBetaButton.isFocused() ||
						locationMenu.deleteButton.isFocused()));
	}

	private void setSelectedView(View newSelectedView) {
		// A null view maps to NO_POSITION (-1), which clears selectedPosition.
		int pos = locationList.getChildAdapterPosition(newSelectedView);
		LocationAdapter.Item item;
		if (pos != RecyclerView.NO_POSITION) {
			item = adapter.getItem(pos);
		} else {
			item = null;
		}
		if (selectedView != newSelectedView) {
			if (selectedView != null) {
				LocationNavigationTextView name = selectedView.findViewById(R.id.location_label);
				name.setSelected(false);
			}
			selectedView = newSelectedView;
			selectedPosition = pos;
			updateMenuButtons(pos);
			if (newSelectedView != null) {
				LocationNavigationTextView name = newSelectedView.findViewById(R.id.location_label);
				name.setSelected(true);
				if (item != null && item.isSelected()) {
				}
			}
		}
	}

	private void switchLocation(String locationId) {
		AppController app = getRootFragment().getContentFragment().getScreen();
		// Selects and applies the location only when the id differs from the resolved current one.
		// Location and landscape are re-resolved in either case.
		app.getThreadController().callSoon(() -> {
			LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
			if (!ObjectUtils.equal(locationId, locationManager.resolveId(locationManager.getSelectedId()))) {
				locationManager.selectLocation(locationId);
				locationManager.apply();
			}

			app.resolveCurrentLocationAndLandscape(false);
			return null;
		});

	}

	public void onItemClicked(LocationAdapter.Item item) {
		// Ids starting with '#' are special rows. Any other row selects its location and closes
		// the navigation.
		if (item.locationId.equals("#storeShots")) {
			new ScreenshotController(getRootFragment().getContentFragment().getScreen()).takeScreenshot("storeShots");
		} else if (item.locationId.equals("#debug")) {
			AppLog.log("debug");
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity");
			getActivity().startActivity(intent);
			DeviceInfo.openIntent(getActivity(), intent);
		} else {
			getSelectedLocation();
			getRootFragment().hideNavigation();
		}
	}

	/**
	 * Clears and refills the list it is given, which may be the adapter's own list. An optional
	 * store-shots row comes first, then the flagged home, then the recents without the home.
	 * Example: home H and recents [A, H, B] give [H, A, B].
	 */
	private void buildItems(List<LocationAdapter.Item> items) {
		LocationManager lm = Host.getInstance().getModel().getLocationManager();
		homeId = lm.getFixedHomeId();
		ArrayList<String> ids = new ArrayList<>(lm.getRecentLocations());

        items.clear();

        if (BuildFlags.debugMode) {
        }

        if (AppLog.fileLogging) {
            LocationAdapter.Item item = new LocationAdapter.Item("#storeShots");
            item.title = "Store shots";
            items.add(item);
        }

        if (homeId != null) {
            LocationAdapter.Item item = new LocationAdapter.Item(homeId);
            item.home = true;
            items.add(item);
        }
		for (String id : ids) {
			if (ObjectUtils.equal(id, homeId)) continue;
			items.add(new LocationAdapter.Item(id));
		}
	}

	private void saveLocations() {
		LocationManager lm = Host.getInstance().getModel().getLocationManager();
		// Nothing is saved while there is no home.
		if (homeId == null) {
			return;
		}
		lm.setFixedHomeId(homeId);
		String selectedLocationId = selectedPosition != -1 ? adapter.getItem(selectedPosition).locationId : null;
		List<LocationAdapter.Item> items = adapter.getItems();
		int i = 0;
		int n = items.size();
		for (; i < n; i++) {
			LocationAdapter.Item item = items.get(i);
			// Only leading ids that start with '#' are skipped, so the home row is saved as the
			// first recent; buildItems removes that duplicate on load.
			if (item.locationId.indexOf("#") != 0) {
				break;
			}
		}
		lm.clearRecents();
		List<String> ids = new ArrayList<>();
		for (; i < n; i++) {
			LocationAdapter.Item item = items.get(i);
			ids.add(item.locationId);
		}
		lm.putToRecents(ids);
		// A selectedPosition of -1 selects null.
		lm.selectLocation(selectedLocationId);
		lm.apply();
	}

	public TvRootFragment getRootFragment() {
		// Assumes the parent fragment is a TvRootFragment; the cast fails otherwise.
		return (TvRootFragment) getParentFragment();
	}

	void setListBackground(View contentView, int background) {
		locationList.setBackgroundColor(background);
	}

	public VerticalGridView getLocationList() {
		return locationList;
	}
}
