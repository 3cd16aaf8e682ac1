/*
 * Binds PropertyItem objects into list rows. Each row is inflated from the layout resource given
 * to the constructor, or a recycled view passed back by Android is reused. The title is set as
 * plain text and the summary is parsed as HTML. The item is stored as the row's tag, so code
 * holding only the row view can read it back.
 */
package yo.host.ui.location.properties;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import rs.lib.ui.PropertyItem;
import app.R;

public class LocationItemAdapter extends ArrayAdapter<PropertyItem> {

	private int layoutResId;
	private LayoutInflater inflater;

	public LocationItemAdapter(Context context, int resource, List<PropertyItem> objects) {
		super(context, resource, objects);
		
		this.layoutResId = resource;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = this.inflater.inflate(this.layoutResId, parent, false);
		}
		
		PropertyItem item = this.getItem(position);
		
		TextView titleView = (TextView)convertView.findViewById(R.id.title);
		titleView.setText(item.title);
		
		// A null summary becomes an empty string, so Html.fromHtml never receives null.
		String html = item.summary != null ? item.summary : "";
		
		TextView summaryView = (TextView)convertView.findViewById(R.id.summary);
		summaryView.setText(Html.fromHtml(html));
		
		convertView.setTag(item);
		return convertView;
	}

}
