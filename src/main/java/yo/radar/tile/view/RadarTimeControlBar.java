/*
 * Horizontal bar holding a RadarPlayButton and a TimeLineSeekBar inflated from a layout; it can
 * take over touches that land near the seek bar's axis but not on it. When interceptEnabled is
 * set, onInterceptTouchEvent claims an ACTION_DOWN inside the zones found by isTouchOnSeekBar and
 * sets touchCaptured. The rest of that gesture reaches handleTouch through the touch listener,
 * which drives the seek bar with seekToEvent and finishes with updateSeekBar on release. Touches
 * on the axis itself, and anywhere else, stay with the child views.
 */
package yo.radar.tile.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import app.R;
import yo.radar.common.AppConstants;
import yo.radar.common.DebugLog;

public class RadarTimeControlBar extends LinearLayout {

    public static final String TAG = AppConstants.TAG_PREFIX + "::RadarTimeControlBar";

    private RadarPlayButton playButton;
    private ViewGroup seekBarSection;
    private TimeLineSeekBar seekBar;
    private boolean touchCaptured = false;
    private boolean interceptEnabled = false;

    public RadarTimeControlBar(Context context) {
        super(context);
    }

    public RadarTimeControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public RadarTimeControlBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TimeLineSeekBar getSeekBar(){
        return seekBar;
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        LayoutInflater.from(getContext()).inflate(R.layout.view_radar_time_control_bar, this, true);
        playButton = (RadarPlayButton) findViewById(R.id.btn_action);
        seekBar = (TimeLineSeekBar) findViewById(R.id.sb_current_time);
        seekBarSection = (ViewGroup) findViewById(R.id.seek_bar_section);

        setOnTouchListener((view, event) -> handleTouch(view, event));
    }

    /**
     * Tests screen coordinates (getRawX/getRawY) against getLocationOnScreen.
     */
    private boolean isTouchOnSeekBar(MotionEvent event) {
        // Matches four zones: above the axis up to the top of this bar, below it down to this
        // bar's height measured from the axis top (both limited to the axis width), and the spaces
        // left and right of the axis inside seekBarSection. The axis strip itself, from axisTop to
        // axisTop plus the SeekBar's height, falls in none of them, so those touches go to the
        // SeekBar.
        SeekBar seekBar = this.seekBar.getSeekBar().getSeekBar();
        int[] locationOfControl = new int[2];
        getLocationOnScreen(locationOfControl);
        int[] locationOfSeekBar = new int[2];
        seekBar.getLocationOnScreen(locationOfSeekBar);

        // Padding is added so the zones line up with the drawn track rather than the SeekBar's
        // outer edge.
        float axisStart = locationOfSeekBar[0] + seekBar.getPaddingLeft();
        float axisTop = locationOfSeekBar[1] + seekBar.getPaddingTop();

        boolean inTopArea = event.getRawY() < axisTop && event.getRawY() > locationOfControl[1];
        boolean inAxisXRange = event.getRawX() > axisStart && event.getRawX() < axisStart + this.seekBar.getSeekBar().getAxisWidth();
        boolean inBottomArea = event.getRawY() > axisTop + seekBar.getHeight() && event.getRawY() < axisTop + RadarTimeControlBar.this.getHeight();

        int[] seekBarSectionLocation = new int[2];
        seekBarSection.getLocationOnScreen(seekBarSectionLocation);

        boolean inLeftSpaceArea = event.getRawX() <= axisStart && event.getRawX() >= seekBarSectionLocation[0];
        boolean inRightSpaceArea = event.getRawX() >= axisStart + this.seekBar.getSeekBar().getAxisWidth() && event.getRawX() <= seekBarSectionLocation[0] + seekBarSection.getWidth();
        boolean inSpaceAreaYRange = event.getRawY() >= seekBarSectionLocation[1] && event.getRawY() <= seekBarSectionLocation[1] + seekBarSection.getHeight();

        return (inTopArea && inAxisXRange) || (inBottomArea && inAxisXRange) || (inLeftSpaceArea && inSpaceAreaYRange) || (inRightSpaceArea && inSpaceAreaYRange);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With interception off, every event reaches the children unchanged.
        if (!interceptEnabled) return false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (isTouchOnSeekBar(ev)) {
                    DebugLog.verbose(TAG, "onInterceptTouchEvent: intercepting action=%d", ev.getAction());
                    touchCaptured = true;
                    // Returning true on DOWN makes the framework send this DOWN and the rest of
                    // the gesture to this view's own touch handling, which reaches handleTouch
                    // with touchCaptured already set.
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                touchCaptured = false;
                return false;
            }
        }
        // Any other action that still arrives here, such as a move the children are handling,
        // clears the capture flag.
        touchCaptured = false;
        return false;
    }

    public boolean handleTouch(View view, MotionEvent event) {
        if (touchCaptured) {
            if (isTouchOnSeekBar(event)) {
                DebugLog.verbose(TAG, "onTouch: action=%d", event.getAction());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // A fresh gesture resets the seek bar before jumping to the touch
                        // position.
                        seekBar.resetSeekBar();
                        seekBar.seekToEvent(event);
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        seekBar.seekToEvent(event);
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        touchCaptured = false;
                        seekBar.updateSeekBar();
                        return true;
                    }
                }
            }
            // A release outside the zones still ends the capture and calls updateSeekBar, so a
            // drag that wanders off the zones is not left open.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                touchCaptured = false;
                seekBar.updateSeekBar();
            }
        }
        return false;
    }

    public void setPlayVisible(boolean visible) {
        playButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public RadarPlayButton getPlayButton() {
        return playButton;
    }

    public ViewGroup getSeekBarSection() {
        return seekBarSection;
    }
}
