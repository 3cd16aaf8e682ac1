// Stand-in for the showcase-view library (uk.co.deanwild:materialshowcaseview, an AAR): a mask over
// the whole window that points at a target view; a touch (or a touch on the target) dismisses it.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MaterialShowcaseView extends FrameLayout {
    private View target;
    private int maskColour = 0xdd000000;
    private boolean dismissOnTouch;
    private boolean dismissOnTargetTouch;
    private IShowcaseListener listener;
    private boolean shown;
    private final Paint erase = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        erase.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /** Adds the mask to the activity's window; false when it is already showing. */
    public boolean show(Activity activity) {
        if (shown) return false;
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        // The mask is added and the listener told at once, with no delay or fade-in, unlike the
        // library, which by default fades the mask in after its delay.
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        shown = true;
        if (listener != null) listener.onShowcaseDisplayed(this);
        return true;
    }

    public void hide() {
        if (!shown) return;
        shown = false;
        // Removal and the dismiss callback happen at once, with no fade-out, unlike the library,
        // which by default animates the mask out before removing it.
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        if (listener != null) listener.onShowcaseDismissed(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(maskColour);
        if (target != null && target.getWidth() > 0) {
            int[] t = new int[2];
            int[] me = new int[2];
            target.getLocationInWindow(t);
            getLocationInWindow(me);
            float cx = t[0] - me[0] + target.getWidth() / 2f;
            float cy = t[1] - me[1] + target.getHeight() / 2f;
            canvas.drawCircle(cx, cy, Math.max(target.getWidth(), target.getHeight()) * 0.75f, erase);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean onTarget = false;
            if (target != null) {
                int[] t = new int[2];
                target.getLocationOnScreen(t);
                onTarget = event.getRawX() >= t[0] && event.getRawX() <= t[0] + target.getWidth()
                        && event.getRawY() >= t[1] && event.getRawY() <= t[1] + target.getHeight();
            }
            if (dismissOnTouch || (onTarget && dismissOnTargetTouch)) {
                hide();
            }
        }
        return true;
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            this.activity = activity;
            this.view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setMaskColour(int colour) {
            view.maskColour = colour;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setDismissOnTargetTouch(boolean dismissOnTargetTouch) {
            view.dismissOnTargetTouch = dismissOnTargetTouch;
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            view.listener = listener;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }

        public MaterialShowcaseView show() {
            build().show(activity);
            return view;
        }
    }
}
