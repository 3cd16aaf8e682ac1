/*
 * Builds a two-line setting row in code rather than from a layout. init stacks a 16sp title over a
 * 14sp summary and pads the row. Every constructor calls init, so both children exist before any
 * setter runs. Callers set the title and summary and attach a click listener to the row itself.
 */
package yo.lib.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A clickable setting row: a title and, below it, a summary of the current value. The summary is
 * hidden while it is empty.
 */
public class PropertyView extends LinearLayout {
	private TextView myTitleView;
	private TextView mySummaryView;

	public PropertyView(Context context) {
		super(context);
		init(context);
	}

	public PropertyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PropertyView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		setClickable(true);
		myTitleView = new TextView(context);
		myTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		addView(myTitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mySummaryView = new TextView(context);
		mySummaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mySummaryView.setVisibility(View.GONE);
		addView(mySummaryView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// 16dp converted to pixels for the current density and rounded, e.g. 42 px at a density of
		// 2.625. The sides get the full amount, and the top and bottom half of it.
		int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		setPadding(padding, padding / 2, padding, padding / 2);
	}

	public void setTitle(CharSequence title) {
		myTitleView.setText(title);
	}

	public CharSequence getTitle() {
		return myTitleView.getText();
	}

	public void setSummary(CharSequence summary) {
		mySummaryView.setText(summary);
		// Null and empty both hide the summary, so clearing it removes the second line from the
		// layout rather than leaving a blank one.
		mySummaryView.setVisibility(summary == null || summary.length() == 0 ? View.GONE : View.VISIBLE);
	}

	public CharSequence getSummary() {
		return mySummaryView.getText();
	}

	/**
	 * Sets the top and bottom padding, in pixels, keeping the sides.
	 */
	public void setTopBottomPadding(int padding) {
		// Left and right stay as init set them, 16dp unless they were changed.
		setPadding(getPaddingLeft(), padding, getPaddingRight(), padding);
	}
}
