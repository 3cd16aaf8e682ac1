/*
 * Overlay panel that inflates view_progress and shows a message and an optional cancel button. It
 * consumes every touch except those on that button, so the views below can't be used while it is
 * shown. A tap on cancel dispatches cancelSignal, and listeners on that signal are dropped when
 * the view is detached.
 */
package yo.skyeraser.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import rs.lib.event.EventDispatcher;
import rs.lib.locale.LocaleManager;

import app.R;

public class ProgressView extends FrameLayout implements View.OnTouchListener {
    /**
     * Created in each constructor before initViews, which attaches the click handler that
     * dispatches it.
     */
    public EventDispatcher cancelSignal;

    private TextView progressText;

    private Button cancelButton;

    private Rect rect;

    public ProgressView(Context context) {
        super(context);
        this.cancelSignal = new EventDispatcher();
        this.rect = new Rect();
        initViews();
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.cancelSignal = new EventDispatcher();
        this.rect = new Rect();
        initViews();
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.cancelSignal = new EventDispatcher();
        this.rect = new Rect();
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_progress, this, true);

        setOnTouchListener(this);

        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.radar_grey_transparent));

        progressText = (TextView) findViewById(R.id.progress_text);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setText(LocaleManager.translate("Cancel"));

        cancelButton.setClickable(true);
        cancelButton.setOnClickListener(view -> cancelSignal.dispatch(null));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Compares the touch's raw screen position with the button's on-screen rectangle. Touches
        // inside go to the button. All others are intercepted and consumed by onTouchEvent.
        cancelButton.getGlobalVisibleRect(rect);
        return !rect.contains((int) ev.getRawX(), (int) ev.getRawY());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Don't propagate event to parent
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Don't propagate event to parent
        return true;
    }

    public void setText(String text) {
        progressText.setText(text);
    }

    public void setCancelable(boolean cancelable) {
        // GONE removes the button from the layout, so touches in its former area are intercepted
        // as well.
        cancelButton.setVisibility(cancelable ? View.VISIBLE : View.GONE);
        cancelButton.setOnClickListener(view -> cancelSignal.dispatch(null));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Listeners are removed on detach, so after re-attaching, callers must register again.
        cancelSignal.removeAll();
    }
}
