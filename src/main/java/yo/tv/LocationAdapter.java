/*
 * A RecyclerView adapter that keeps a reference to the caller's list of Item rather than a copy;
 * each item is either a location id or a fixed title. Rows are plain LocationNavigationTextViews
 * built in code. Binding sets the title and sends click and focus events to the
 * TvNavigationFragment. insert, move and remove change the list and then send the matching notify
 * call, so rows stay in step only when the list changes through them or a notify follows.
 */
package yo.tv;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rs.lib.locale.LocaleManager;
import rs.lib.util.ObjectUtils;

import app.R;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * Rows of the TV location list; the fragment hears clicks and focus changes of each row.
 */
public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.ViewHolder> {

	/**
	 * One row's data: locationId cannot change, while title and home can be set after
	 * construction.
	 */
	public static class Item {
		public final String locationId;
		/**
		 * A fixed title, for entries that are not locations.
		 */
		public String title;
		/**
		 * When set, the translated "Home" is added in brackets after the location's name.
		 */
		public boolean home;

		public Item(String locationId) {
			this.locationId = locationId;
		}

		/**
		 * formatTitle allows this to be null and then falls back to the raw id.
		 */
		public LocationInfo getLocationInfo() {
			return LocationInfoCollection.geti().get(locationId);
		}

		/**
		 * The item is the location the app shows now.
		 */
		public boolean isSelected() {
			LocationManager lm = Host.getInstance().getModel().getLocationManager();
			// Both ids pass through resolveId before they are compared, so two different ids that
			// resolve to the same location still count as selected.
			return ObjectUtils.equal(lm.resolveId(lm.getSelectedId()), lm.resolveId(locationId));
		}

		/**
		 * A fixed title wins and home is then ignored; otherwise the result is the location's
		 * title, or the id when there is no info, e.g. "Paris (Home)" for the home item.
		 */
		public String formatTitle() {
			if (title != null) return title;
			LocationInfo info = getLocationInfo();
			String name = info != null ? info.formatTitle() : locationId;
			return home ? name + " (" + LocaleManager.translate("Home") + ")" : name;
		}
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public final LocationNavigationTextView label;

		public ViewHolder(LocationNavigationTextView label) {
			super(label);
			this.label = label;
		}
	}

	private final TvNavigationFragment fragment;
	private final List<Item> items;

	public LocationAdapter(TvNavigationFragment fragment, List<Item> items) {
		this.fragment = fragment;
		this.items = items;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LocationNavigationTextView label = new LocationNavigationTextView(parent.getContext(), null);
		label.setId(R.id.location_label);
		label.setFocusable(true);
		label.setClickable(true);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		// 12 dp converted to pixels and cut to an int, e.g. 24 px at density 2.0.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, parent.getResources().getDisplayMetrics());
		label.setPadding(pad, pad, pad, pad);
		label.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return new ViewHolder(label);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		final Item item = items.get(position);
		holder.label.setText(item.formatTitle());
		// Listeners are set again on every bind, replacing those left from the item this recycled
		// row showed before.
		holder.label.setOnClickListener(v -> fragment.onItemClicked(item));
		holder.label.setOnFocusChangeListener((View v, boolean hasFocus) -> fragment.onFocusChanged(v, hasFocus));
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public List<Item> getItems() {
		return items;
	}

	public Item getItem(int position) {
		return items.get(position);
	}

	/**
	 * A linear search that returns -1 when the id is absent. Unlike isSelected, it compares ids as
	 * given, without resolving them.
	 */
	public int indexOf(String locationId) {
		for (int i = 0; i < items.size(); i++) {
			if (ObjectUtils.equal(items.get(i).locationId, locationId)) return i;
		}
		return -1;
	}

	public void insert(Item item, int position) {
		items.add(position, item);
		notifyItemInserted(position);
	}

	public void move(int from, int to) {
		// Removing first and then inserting at to leaves the item at index to, e.g. move(0, 2)
		// turns [A,B,C] into [B,C,A], which matches notifyItemMoved(0, 2).
		items.add(to, items.remove(from));
		notifyItemMoved(from, to);
	}

	public void remove(int position) {
		items.remove(position);
		notifyItemRemoved(position);
	}
}
