/*
 * Seek bar with a floating text label over the thumb, plus conversions between progress steps,
 * pixels and times. setValues installs a list of TimePoint entries: each index becomes one
 * progress step labelled with that entry's label, and alignAxisMargins widens the seek bar's
 * margins so the end labels fit. Each progress change rebuilds the label and forwards the callback
 * to the listener set with setOnSeekBarChangeListener. timeToProgress and progressToTime
 * interpolate linearly between neighbouring entries using their time and fraction fields.
 */
package yo.radar.tile.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.MarginLayoutParamsCompat;

import java.util.List;

import rs.lib.android.util.ViewMatrixUtil;

import app.R;
import yo.radar.common.AppConstants;

public class SeekBarWithLabel extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    public static final String TAG = AppConstants.TAG_PREFIX + "::SeekBarWithLabel";

    private SeekBar seekBar;
    private TextView labelView;
    private ViewGroup badgeSection;
    private SeekBar.OnSeekBarChangeListener changeListener;
    private String labelText;
    private boolean labelVisible = true;
    /**
     * Index i is progress step i, and the seek bar's max is the list size minus one.
     */
    private List<TimePoint> values;

    public SeekBarWithLabel(Context context) {
        super(context);
        init(context);
    }

    public SeekBarWithLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SeekBarWithLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SeekBar getSeekBar(){
        return seekBar;
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_seekbar_with_label, this, true);
        labelView = (TextView) findViewById(R.id.tv_progress);
        seekBar = (SeekBar) findViewById(R.id.bar);
        seekBar.setOnSeekBarChangeListener(this);
        badgeSection = (ViewGroup) findViewById(R.id.badge_section);
        badgeSection.setVisibility(GONE);
        Drawable thumbDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.ic_radar_thumb_circle));
        int thumbColor = ContextCompat.getColor(getContext(), R.color.radar_progress_color);
        DrawableCompat.setTint(thumbDrawable, thumbColor);
        seekBar.setThumb(thumbDrawable);
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Before layout the width is zero and every pixel position would come out as zero, so the
        // change is dropped, listener callback included.
        if (this.seekBar.getWidth() == 0) return;
        labelText = formatLabel(progress);
        updateLabel(progress);
        // The listener runs later from the view's message queue, after this call and the label
        // update have returned.
        post(() -> {
            if (changeListener != null) {
                changeListener.onProgressChanged(seekBar, progress, fromUser);
            }
        });
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Only the flag changes here; the current label keeps showing until the next updateLabel
        // applies the flag to a new label.
        labelVisible = false;
        if (changeListener != null) {
            changeListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        labelVisible = true;
        if (labelView != null) {
            labelView.setVisibility(labelVisible ? VISIBLE : INVISIBLE);
        }
        if (changeListener != null) {
            changeListener.onStopTrackingTouch(seekBar);
        }
    }

    public int getAxisWidth() {
        // Track length between the start and end padding: a 400 px seek bar with 16 px padding on
        // each side gives 368.
        return seekBar.getWidth() - (ViewCompat.getPaddingStart(seekBar) + ViewCompat.getPaddingEnd(seekBar));
    }

    public int getAxisStart() {
        ViewGroup.LayoutParams seekBarParams = seekBar.getLayoutParams();
        int axisStartOffset = 0;
        // Offset from the start of the seek bar's margin box to the start of its track: start
        // padding plus start margin.
        axisStartOffset = ViewCompat.getPaddingStart(seekBar);
        if (seekBarParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) seekBarParams;
            axisStartOffset += MarginLayoutParamsCompat.getMarginStart(mlp);
        }
        return axisStartOffset;
    }

    public int getAxisEnd() {
        ViewGroup.LayoutParams seekBarParams = seekBar.getLayoutParams();
        int axisEndOffset = 0;
        axisEndOffset = ViewCompat.getPaddingEnd(seekBar);
        if (seekBarParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) seekBarParams;
            axisEndOffset += MarginLayoutParamsCompat.getMarginEnd(mlp);
        }
        return axisEndOffset;
    }

    private void updateLabel(int value) {
        badgeSection.removeAllViews();
        // A new label view is built on each call and kept in labelView; measure(0, 0) uses an
        // UNSPECIFIED spec, so the measured width is the text's natural width.
        TextView item = (TextView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_seekbar_label, this, false);
        int axisStart = getAxisStart();
        int axisWidth = getAxisWidth();
        int px = progressToPixel(value);
        item.setText(labelText);
        item.measure(0, 0);
        int offset = item.getMeasuredWidth() / 2;

        // The label's start is the axis start plus the thumb's pixel position minus half the label
        // width, combined by ViewMatrixUtil.directionalSum with the layout direction; the two ends
        // use 0 and the full axis width directly. For an axis start of 30, a thumb at 120 and a
        // label 60 px wide, the terms are 30, 120 and -30.
        float labelStart = (float) (value == 0
                ? ViewMatrixUtil.directionalSum(ViewMatrixUtil.isRtl(this), new int[]{axisStart, -offset})
                : value == seekBar.getMax()
                ? ViewMatrixUtil.directionalSum(ViewMatrixUtil.isRtl(this), new int[]{axisStart, axisWidth, -offset})
                : ViewMatrixUtil.directionalSum(ViewMatrixUtil.isRtl(this), new int[]{axisStart, px, -offset}));

        ViewCompat.setX((View) item, labelStart);

        item.setVisibility(labelVisible ? VISIBLE : INVISIBLE);
        labelView = item;
        invalidate();
    }

    private int progressToPixel(int progress) {
        SeekBar seekBar = this.seekBar;
        // Divides in float before truncating: progress 3 of max 12 on a 480 px axis gives 0.25 ×
        // 480 = 120.
        return (int) (((float) progress / seekBar.getMax()) * getAxisWidth());
    }

    public void startTrackingTouch() {
        onStartTrackingTouch(seekBar);
    }

    public void stopTrackingTouch() {
        onStopTrackingTouch(seekBar);
    }

    protected void setProgressWithLabel(String label, int progress) {
        this.labelText = label;
        seekBar.setProgress(progress);
    }

    public void setMax(int max) {
        seekBar.setMax(max);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public int pixelToProgress(float pixel) {
        SeekBar seekBar = this.seekBar;
        float axisWidth = getAxisWidth();
        int max = seekBar.getMax();
        // A 400 px axis with max 8 gives a step of 50, so pixel 125 gives 2.5 and then 2; Math.min
        // caps the result at max and the cast then truncates toward zero.
        float step = axisWidth / max;
        return (int) Math.min(max, pixel / step);
    }

    public void setProgress(int progress) {
        String label = formatLabel(progress);
        int currentProgress = seekBar.getProgress();
        setProgressWithLabel(label, progress);
        // SeekBar.setProgress does nothing when the value is unchanged, so onProgressChanged would
        // not fire; the label is refreshed here instead.
        if (currentProgress == progress) {
            updateLabel(progress);
        }
    }

    public String getLabelForProgress() {
        return formatLabel(seekBar.getProgress());
    }

    public String formatLabel(int progress) {
        // Falls back to the progress number when no values are set or the index is past the end of
        // the list.
        return values != null && progress < values.size() ? values.get(progress).label : Integer.toString(progress);
    }

    public float timeToProgress(long millis) {
        if (values == null || values.isEmpty()) return 0f;
        // Takes the first pair of neighbours whose times enclose millis; fewer than two entries,
        // or a time outside every span, gives 0. Entries at time 1000 with fraction 2 and time
        // 3000 with fraction 3 map 2000 to 2 + 0.5 × 1 = 2.5.
        for (int i = 0; i < values.size() - 1; i++) {
            TimePoint startFrame = values.get(i);
            TimePoint endFrame = values.get(i + 1);
            if (millis >= startFrame.time && millis <= endFrame.time) {
                float progress = startFrame.fraction + ((float) (millis - startFrame.time) / (endFrame.time - startFrame.time)) *
                        (endFrame.fraction - startFrame.fraction);
                return progress;
            }
        }
        return 0f;
    }

    public long progressToTime(float progress) {
        if (values == null || values.isEmpty()) return -1L;
        for (int i = 0; i < values.size() - 1; i++) {
            TimePoint startFrame = values.get(i);
            TimePoint endFrame = values.get(i + 1);
            if (progress >= startFrame.fraction && progress <= endFrame.fraction) {
                // The ratio within the span is rounded to hundredths before scaling, so results
                // move in steps of a hundredth of the span: with the entries above, 2.5 gives 50
                // and 1000 + 50 × 2000 / 100 = 2000. A progress outside every span gives -1.
                return startFrame.time + (Math.round(((progress - startFrame.fraction) / (endFrame.fraction - startFrame.fraction)) * 100f) * (endFrame.time - startFrame.time) / 100);
            }
        }
        return -1L;
    }

    @Deprecated
    private void setProgressLabels(List<String> labels) {

    }

    public void setValues(List<TimePoint> values) {
        this.values = values;
        // Five values give a max of 4, one step per entry.
        seekBar.setMax(this.values.size() - 1);
        alignAxisMargins();
        invalidate();
    }

    // Reserves room on each side of the seek bar for half of the widest label
    private void alignAxisMargins() {
        if (values == null || values.isEmpty()) return;
        TextView item = (TextView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_seekbar_label, this, false);
        int maxMeasuredWidth = 0;
        for (int i = 0; i < values.size(); i++) {
            item.setText(values.get(i).label);
            item.measure(0, 0);
            maxMeasuredWidth = Math.max(maxMeasuredWidth, item.getMeasuredWidth());
        }
        int offset = maxMeasuredWidth / 2;
        ViewGroup.LayoutParams layoutParams = seekBar.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            int curStart = ViewCompat.getPaddingStart(seekBar);
            int curEnd = ViewCompat.getPaddingEnd(seekBar);
            // Each margin is set so that margin plus padding equals half the widest label: a
            // widest label of 60 px with a start padding of 16 gives a margin of 14, and
            // getAxisStart then returns 30.
            MarginLayoutParamsCompat.setMarginStart(marginLayoutParams, offset - curStart);
            MarginLayoutParamsCompat.setMarginEnd(marginLayoutParams, offset - curEnd);
            seekBar.setLayoutParams(marginLayoutParams);
        }

        postInvalidate();
    }

    public int getProgress() {
        return seekBar.getProgress();
    }
}
