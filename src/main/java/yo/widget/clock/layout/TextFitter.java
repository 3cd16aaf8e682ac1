/*
 * Computes a clock text size that changes with widget size in 10dp steps and, at 145dp and above,
 * may shrink it so that a sample time fits the maximum width. A single offscreen TextView, created
 * once, is reused to measure the sample. fitTextSize reads every setter's value, so they must be
 * set before it is called. When widthPx is zero or negative, the size is returned unchanged.
 */
package yo.widget.clock.layout;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import rs.lib.android.util.ViewMatrixUtil;
import app.R;

public class TextFitter {
	private final TextView textView;
	private int widthPx;
	private int maxWidth;
	private final Context context;
	private boolean showAmPm;
	private boolean fixedThreshold;
	private boolean bigView;

	public TextFitter(Context context) {
		this.context = context;
		textView = new TextView(this.context);
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * textMargin is the size added per 10dp step.
	 */
	public int fitTextSize(int textSize, int textMargin) {
		if(widthPx > 0) {
			int widthDp = ViewMatrixUtil.pxToDp(context, widthPx);
			// Grow the text by one step for every 10dp of size
			if(widthDp < 145) {
				// Example: 130dp gives (130 - 110) / 10 = 2 steps, so textMargin 4 adds 8, capped
				// at 3 steps (12). Below 110dp the step count is negative and shrinks the text;
				// 105dp truncates to 0.
				int widgetMinlargement = (int) ((widthDp - 110) / (float) 10);
				textSize = Math.min(textSize + widgetMinlargement * textMargin, textSize + 3 * textMargin);
			} else {
				int maxWidthDp = 145;
				// Unless fixedThreshold is set, the threshold is lowered by the date text height
				// in dp, so the extra room is spent on the date line.
				if(!fixedThreshold) {
					if(bigView) maxWidthDp -= ViewMatrixUtil.pxToDp(context, context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size));
					else maxWidthDp -= ViewMatrixUtil.pxToDp(context, context.getResources().getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size));
				}
				int widgetMinlargement = (int) ((widthDp - maxWidthDp) / (float) 10);
				// With the threshold at 145, the cap is (205 - 145) / 10 = 6 steps, e.g. at most
				// +24 with textMargin 4.
				int widgetMaxlargement = (int) (((205 - maxWidthDp) / (float) 10));
				textSize = Math.min(textSize + widgetMinlargement * textMargin, textSize + widgetMaxlargement * textMargin);
				// Measure a widest-case sample time to make sure it fits horizontally
				SpannableStringBuilder s = new SpannableStringBuilder();
				// "AM" is placed both before and after the digits so the measurement covers either
				// position.
				if(showAmPm) s.append("AM");
				s.append("44:44");
				if(showAmPm) {
					s.append("AM");
					// Offsets 0-2 and 7-9 are the two "AM"s in the 9-character string, drawn at a
					// third of the size in dip; these spans are set only when the string has that
					// length.
					s.setSpan(new AbsoluteSizeSpan(textSize / 3, true), 0, 2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					s.setSpan(new AbsoluteSizeSpan(textSize / 3, true), 7, 9, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				this.textView.setText(s);
				this.textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
				this.textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int contentWidth = ViewMatrixUtil.pxToDp(context, this.textView.getMeasuredWidth()) + ViewMatrixUtil.pxToDp(context, context.getResources().getDimensionPixelSize(R.dimen.base_content_margin));
				maxWidthDp = ViewMatrixUtil.pxToDp(context, maxWidth);
				// Proportional shrink, e.g. maxWidthDp 200, contentWidth 250, size 40 gives
				// round(0.8 * 40) = 32.
				if(maxWidthDp <= contentWidth) textSize = Math.round(((float) maxWidthDp / contentWidth) * textSize);
			}
		}
		return textSize;
	}

	public void setWidthPx(int widthPx) {
		this.widthPx = widthPx;
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	public void setShowAmPm(boolean showAmPm) {
		this.showAmPm = showAmPm;
	}

	public void setFixedThreshold(boolean fixedThreshold) {
		this.fixedThreshold = fixedThreshold;
	}

	public void setBigView(boolean bigView) {
		this.bigView = bigView;
	}
}
