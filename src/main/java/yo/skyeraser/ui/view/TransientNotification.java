/*
 * Toast-like vertical panel inflated from transient_notification. It builds two tinted copies of
 * one frame drawable and swaps between them with showNormal and showHighlight. All touches are
 * intercepted before they reach the inflated children.
 */
package yo.skyeraser.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import app.R;

public class TransientNotification extends LinearLayout implements View.OnTouchListener {

	public TransientNotification(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TransientNotification(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TransientNotification(Context context) {
		super(context);
		init();
	}

	private void init()
	{
		setOrientation(VERTICAL);
		android.view.LayoutInflater inflater =  (android.view.LayoutInflater) getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.transient_notification, this, true);
		setOnTouchListener(this);

		Drawable toastFrame = ContextCompat.getDrawable(getContext(), R.drawable.toast_frame_no_color);
        // Each background is a new drawable from the shared constant state, so tinting one does
        // not change the other or other uses of the resource.
        normalBackground = DrawableCompat.wrap(toastFrame.getConstantState().newDrawable());
        DrawableCompat.setTint(normalBackground, ContextCompat.getColor(getContext(), R.color.transient_notification_grey_color));

        highlightBackground = DrawableCompat.wrap(toastFrame.getConstantState().newDrawable());
        // Fixed literal tint for the highlighted state.
        DrawableCompat.setTint(highlightBackground, 0xFF4E0C14);

		ViewCompat.setBackground(TransientNotification.this, normalBackground);
	}

    private Drawable highlightBackground;
    private Drawable normalBackground;

	public void showHighlight() {
        ViewCompat.setBackground(TransientNotification.this, highlightBackground);
    }

    public void showNormal() {
        ViewCompat.setBackground(TransientNotification.this, normalBackground);
    }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Always true, so no child receives touch events.
		return true;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returning false leaves the event to the view's own onTouchEvent handling.
		return false;
	}

}
