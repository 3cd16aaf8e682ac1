/*
 * A plain Switch with the three usual view constructors, so it can be inflated from layouts;
 * isSwitchedOn simply reports the checked state.
 */
package yo.lib.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The app's on/off switch.
 */
public class YoSwitch extends Switch {
	public YoSwitch(Context context) {
		super(context);
	}

	public YoSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YoSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public boolean isSwitchedOn() {
		return isChecked();
	}
}
