/*
 * Image button that toggles between play and pause on each click. In state 0 it fires playSignal
 * and moves to state 1, and in state 1 it fires pauseSignal and moves back to 0, swapping the icon
 * each time. Listeners subscribe through the two public signals.
 */
package yo.radar.tile.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import app.R;

import rs.lib.event.EventDispatcher;

public class RadarPlayButton extends AppCompatImageButton {

    public EventDispatcher playSignal = new EventDispatcher();
    public EventDispatcher pauseSignal = new EventDispatcher();

    // 0 shows the play icon, 1 shows the pause icon
    private int actionState = 0;

    public RadarPlayButton(Context context) {
        this(context, null, 0);
    }

    public RadarPlayButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadarPlayButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // actionState is read at click time, so a state set from outside through setActionState
        // decides which signal fires next.
        setOnClickListener(v -> dispatchAction(actionState));
        setActionState(0);
    }

    private void dispatchAction(int action) {
        switch (action) {
            case 0:
                playSignal.dispatch(null);
                setActionState(1);
                break;
            case 1:
                pauseSignal.dispatch(null);
                setActionState(0);
                break;
        }
    }

    public void setActionState(int actionCode) {
        this.actionState = actionCode;
        int iconResId = 0;
        switch (actionCode){
            case 0:
                iconResId = R.drawable.ic_play_circle_outline_white_v;
                break;
            case 1:
                iconResId = R.drawable.ic_pause_circle_outline_white_v;
                break;
            // Any other code is stored but keeps the old icon, and clicks then fire neither signal
            // because dispatchAction has no case for it.
            default:
                return;
        }
        setImageResource(iconResId);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        playSignal.removeAll();
        pauseSignal.removeAll();
    }
}
