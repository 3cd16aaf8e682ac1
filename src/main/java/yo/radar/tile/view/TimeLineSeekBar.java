/*
 * Shows a timeline under a seek bar: a row of tappable time labels placed along the bar's axis,
 * above a bar of weather cells padded to line up with it. setValues stores the time points and
 * marks the labels dirty. The next onLayout builds a first, a first-major and a last label, fills
 * each gap with as many rounded intermediate labels as fit, measures them all and redraws the
 * label container. As progress moves, a hover label for the current point is drawn, and any fixed
 * label it overlaps is hidden. Seek bar callbacks, label taps and seekToEvent all report to the
 * single ProgressListener.
 */
package yo.radar.tile.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import rs.lib.Engine;
import rs.lib.android.util.ViewMatrixUtil;
import rs.lib.collect.CollectionUtils;
import rs.lib.core.BuildFlags;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtils;

import app.R;
import yo.radar.common.AppConstants;
import yo.radar.common.DebugLog;

/**
 * Serves as the click listener of every fixed label and as the change listener of the inner seek
 * bar, and forwards both kinds of event to progressListener.
 */
public class TimeLineSeekBar extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    public static final String LOG_TAG = AppConstants.appTag + "::TimeLineSeekBar";
    private SeekBarWithLabel seekBar;
    private WeatherCellsBar weatherCellsBar;
    private TextView timeLabelView;
    private TextView dayLabelView;
    /**
     * Value 1 rounds intermediate label times to the nearest whole hour; any other value moves
     * them up to the next half or whole hour.
     */
    private int roundingMode = 1;
    /**
     * Offset handed to TimeUtils.gmtToLocal for every label and hover time; it is read only when
     * labels are built, so set it before setValues.
     */
    private float timeZoneOffset;
    private ProgressListener progressListener;
    /**
     * Indexed directly by progress in updateHoverLabel, so progress must stay within 0 to size - 1
     * and must not change before setValues has run.
     */
    private List<TimePoint> timePoints;
    private ViewGroup labelContainer;
    /**
     * Kept index-aligned with labelLayouts: redrawLabels takes the text from index i here and the
     * position from index i there.
     */
    private List<Label> labels;
    /**
     * Index of the first major point; the hover label is suppressed there because the day label
     * already marks it.
     */
    private int dayStartIndex;
    private List<LabelLayout> labelLayouts;
    /**
     * Set by setValues and cleared once layoutLabels has run in onLayout, so the labels are
     * rebuilt once per new data set and not on every layout pass.
     */
    private boolean labelsDirty;
    private int firstDayLabelIndex;
    /**
     * Label for the current progress; it is null at the first point, the last point and the first
     * major point, and while null no fixed label is hidden.
     */
    private Label pendingLabel;

    public TimeLineSeekBar(Context context) {
        super(context);
        init(context);
    }

    public TimeLineSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public TimeLineSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    public SeekBarWithLabel getSeekBar() {
        return seekBar;
    }

    private void init(Context context) {
        setOrientation(VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        // The findViewById calls below depend on the ids in this inflated layout.
        inflater.inflate(R.layout.view_time_line_seekbar, this, true);

        seekBar = findViewById(R.id.seek_bar);

        seekBar.setOnSeekBarChangeListener(this);
        labelContainer = findViewById(R.id.time_line);
        weatherCellsBar = findViewById(R.id.icons);
        // The weather bar copies the seek bar's horizontal padding so its cells start and end with
        // the seek axis.
        weatherCellsBar.setPadding(seekBar.getPaddingLeft(), 0, seekBar.getPaddingRight(), 0);

        // Both views are inflated without being attached and are reused by measureLabel only to
        // measure text width for time labels and day labels.
        timeLabelView = (TextView) inflater.inflate(R.layout.view_time_line_item, this, false);
        dayLabelView = (TextView) inflater.inflate(R.layout.view_time_line_day_item, this, false);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        DebugLog.verbose(LOG_TAG, "onProgressChanged: progress=%d, fromUser=%b", progress, fromUser);
        updateHoverLabel(progress);
        if (progressListener != null) {
            progressListener.onProgressChanged2(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        DebugLog.verbose(LOG_TAG, "onStartTrackingTouch: progress=%d", seekBar.getProgress());
        if (progressListener != null) {
            progressListener.onStartTracking(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        DebugLog.verbose(LOG_TAG, "onStopTrackingTouch: progress=%d", seekBar.getProgress());
        if (progressListener != null) {
            progressListener.onStopTracking(seekBar);
        }
    }

    public void resetSeekBar() {
        seekBar.startTrackingTouch();
    }

    public void updateSeekBar() {
        seekBar.stopTrackingTouch();
    }

    public WeatherCellsBar getWeatheCellsBar() {
        return weatherCellsBar;
    }

    @Override
    public void onClick(View view) {
        if (view instanceof TextView) {
            Integer timelinePosition = (Integer) view.getTag();
            // Example: a label at x 100 with width 60 gives a center of 130, which pixelToProgress
            // turns into a progress value.
            int tx = (int) ViewCompat.getX(view) + view.getWidth() / 2;
            int progress = seekBar.pixelToProgress(tx);
            DebugLog.verbose(LOG_TAG, "onClick: picked progress %d for timeline position %d", progress, timelinePosition.intValue());
            seekBar.setProgress(progress);
            if (progressListener != null) {
                progressListener.onProgressChanged2(seekBar.getSeekBar(), progress, true);
                progressListener.onStopTracking(seekBar.getSeekBar());
            }
        }
    }

    /**
     * Converts a raw screen x into progress. A touch before the axis start clamps to 0 in LTR or
     * to the axis width in RTL, and a touch past the bar's screen x plus the axis width clamps the
     * other way. A touch in between is measured from the bar's left edge in LTR, or from its right
     * edge in RTL, which gives a negative offset; its absolute value is used. Example: in RTL, a
     * bar at screen x 50 with width 400 gives an edge of 450, and a touch at 350 yields -100, so
     * the offset is 100. Only onProgressChanged2 is fired, without onStopTracking.
     */
    public void seekToEvent(MotionEvent event) {
        int[] c = new int[2];
        seekBar.getSeekBar().getLocationOnScreen(c);
        int axisStart = seekBar.getSeekBar().getPaddingLeft();
        int x = 0;
        if (event.getRawX() <= axisStart + c[0]) {
            if (ViewMatrixUtil.isRtl(this)) {
                x = seekBar.getAxisWidth();
            }
        } else if (event.getRawX() >= c[0] + seekBar.getAxisWidth()) {
            if (!ViewMatrixUtil.isRtl(this)) {
                x = seekBar.getAxisWidth();
            }
        } else {
            if (ViewMatrixUtil.isRtl(this)) {
                c[0] += seekBar.getSeekBar().getWidth();
            }
            x = Math.round(event.getRawX()) - c[0];
        }
        int progress = seekBar.pixelToProgress(Math.abs(x));
        seekBar.setProgress(progress);
        if (progressListener != null) {
            progressListener.onProgressChanged2(seekBar.getSeekBar(), progress, true);
        }
    }

    public void setMax(int max) {
        seekBar.setMax(max);
    }

    public void setProgressChangeListener(ProgressListener listener) {
        progressListener = listener;
    }

    /**
     * Building the labels waits for onLayout, so measureLabel reads the seek bar's axis after
     * layout.
     */
    public void setValues(List<TimePoint> timePoints) {
        seekBar.setValues(timePoints);
        this.timePoints = timePoints;
        labelsDirty = true;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are laid out first, and the labels are rebuilt only while labelsDirty is set.
        super.onLayout(changed, l, t, r, b);

        if (labelsDirty || labelContainer.getChildCount() != 0) {
            if (labelsDirty) {
                layoutLabels();
                labelsDirty = false;
            }
        }
    }

    /**
     * Requires a non-empty timePoints list. The first label sits at position 0 and the last at 1,
     * and the day label sits at the first major point's fraction. Each gap between them is filled
     * separately, so intermediate labels never cross the day label.
     */
    private void layoutLabels() {
        List<TimePoint> timePoints = this.timePoints;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView view = (TextView) inflater.inflate(R.layout.view_seekbar_label, this, false);
        int margin = getContext().getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        Label firstLabel;
        Label dayLabel;
        Label lastLabel;
        List<Label> labels = new ArrayList<>();
        List<LabelLayout> labelLayouts = new ArrayList();

        // Fixed labels use the point's own text and its time converted to local time.
        firstLabel = new Label(0f, timePoints.get(0).label, timePoints.get(0),
                TimeUtils.gmtToLocal(timePoints.get(0).time, timeZoneOffset));
        dayStartIndex = CollectionUtils.indexOf(timePoints, new CollectionUtils.Predicate<TimePoint>() {
            @Override
            protected boolean condition() {
                return item.major;
            }
        });
        dayLabel = new Label(timePoints.get(dayStartIndex).fraction, timePoints.get(dayStartIndex).label, timePoints.get(dayStartIndex),
                TimeUtils.gmtToLocal(timePoints.get(dayStartIndex).time, timeZoneOffset));
        lastLabel = new Label(1f, timePoints.get(timePoints.size() - 1).label, timePoints.get(timePoints.size() - 1),
                TimeUtils.gmtToLocal(timePoints.get(timePoints.size() - 1).time, timeZoneOffset));

        labels.add(firstLabel);
        // isDay makes measureLabel and redrawLabels use the day item layout instead of the time
        // item layout.
        dayLabel.isDay = true;
        labels.add(dayLabel);
        labels.add(lastLabel);
        firstLabel = labels.get(0);
        dayLabel = labels.get(1);
        lastLabel = labels.get(2);
        this.labels = labels;

        // A wide sample time string plus the content margin gives the slot each intermediate label
        // needs.
        timeLabelView.setText("99:99 AM");
        timeLabelView.measure(0, 0);
        int timelabelWidth = timeLabelView.getMeasuredWidth() + margin;

        LabelLayout firstLabelLayout = measureLabel(firstLabel);
        LabelLayout dayLabelLayout = measureLabel(dayLabel);
        // The number of intermediate labels is the gap between the first label's right edge and
        // the day label's left edge divided by the slot width. Example: a 330 px gap with 100 px
        // slots gives 3 labels.
        int labelCount = Math.round(Math.abs(dayLabelLayout.left - firstLabelLayout.right)) / timelabelWidth;
        if (labelCount > 0) {
            addIntermediateLabels(labels, labelCount, firstLabel, dayLabel);
        }

        // Label positions are fixed fractions, so measuring the last label after the first gap has
        // been filled gives the same edges as measuring it earlier.
        LabelLayout lastLabelLayout = measureLabel(lastLabel);
        labelCount = Math.round(Math.abs(lastLabelLayout.left - dayLabelLayout.right)) / timelabelWidth;
        if (labelCount > 0) {
            addIntermediateLabels(labels, labelCount, dayLabel, lastLabel);
        }

        // Measuring in final list order keeps labelLayouts aligned index for index with labels.
        labelLayouts.clear();
        for (Label label: labels) {
            labelLayouts.add(measureLabel(label));
        }
        this.labelLayouts = labelLayouts;

        firstDayLabelIndex = CollectionUtils.indexOf(this.labels, new CollectionUtils.Predicate<Label>() {
            @Override
            protected boolean condition() {
                return item.point != null && item.point.major;
            }
        });

        redrawLabels();
    }

    /**
     * Splits the fraction range between two labels into count + 1 equal steps. Each step is
     * converted to a time, rounded, and converted back, so the label sits at its rounded time.
     * Example: fractions 0 and 0.4 with count 3 give a step of 0.1 and candidates at 0.1, 0.2 and
     * 0.3. Both left and right must carry a TimePoint, because their point fractions are read; the
     * first, day and last labels always do.
     */
    private void addIntermediateLabels(List<Label> labels, int count, Label left, Label right) {
        float rangeFraction = right.point.fraction - left.point.fraction;
        float stepFraction = rangeFraction / (count + 1);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < count; i++) {
            int index = i + 1;
            float fraction = left.point.fraction + index * stepFraction;
            long time = seekBar.progressToTime(fraction);
            long time1;
            if (roundingMode == 1) {
                // Round to the nearest whole hour
                calendar.setTimeInMillis(time);
                int minute = calendar.get(Calendar.MINUTE);
                calendar.set(Calendar.MINUTE, 0);
                if (minute > 30) {
                    calendar.add(Calendar.HOUR, 1);
                }
                fraction = seekBar.timeToProgress(calendar.getTimeInMillis());
                time1 = TimeUtils.gmtToLocal(calendar.getTimeInMillis(), timeZoneOffset);
            } else {
                // Round up to the next half hour
                int minute = TimeUtils.getMinute(time);
                if (minute > 0 && minute < 30) {
                    time += TimeUnit.MINUTES.toMillis((30 - minute));
                    fraction = seekBar.timeToProgress(time);

                } else if (minute > 30 && minute < 60) {
                    time += TimeUnit.MINUTES.toMillis((60 - minute));
                    fraction = seekBar.timeToProgress(time);
                }
                time1 = TimeUtils.gmtToLocal(time, timeZoneOffset);
            }
            String text = formatTime(time1);
            Label label = new Label(fraction, text, time1);
            // Inserting just before right places each new label after the ones added earlier, so
            // the list stays ordered along the axis.
            labels.add(labels.indexOf(right), label);
        }
    }

    /**
     * On a 12-hour clock a whole hour is formatted with formatTime. Any other time, and every time
     * on a 24-hour clock, goes through formatSeconds.
     */
    public final static String formatTime(long time) {
        TimeFormat timeFormat = Engine.getInstance().getTimeFormat();
        if (!timeFormat.is24Hour() && TimeUtils.getMinute(time) == 0) {
            return timeFormat.formatTime(time);
        }

        return timeFormat.formatSeconds(time, false, false);
    }

    /**
     * Negative values throw at once. Valid values are applied later through the seek bar's queue,
     * so onProgressChanged and the hover label update run after this method returns.
     */
    public void setProgress(final int progress) {
        if (progress < 0) {
            throw new RuntimeException("Invalid progress value " + progress);
        }

        seekBar.post(new Runnable() {
            @Override
            public void run() {
                seekBar.setProgress(progress);
            }
        });
    }

    /**
     * A hover label is created only for points that have no fixed label. Its fraction is progress
     * / (size - 1): progress 6 of 13 points gives 0.5. Its text comes from the seek bar's
     * getLabelForProgress.
     */
    private void updateHoverLabel(int progress) {
        if (progress != 0 && progress != timePoints.size() - 1 && progress != dayStartIndex) {
            TimePoint timePoint = timePoints.get(progress);
            float fraction = (float) progress / (timePoints.size() - 1);
            pendingLabel = new Label(fraction, seekBar.getLabelForProgress(), timePoint,
                    TimeUtils.gmtToLocal(timePoint.time, timeZoneOffset));
        }
        else {
            pendingLabel = null;
        }
        redrawLabels();
    }

    /**
     * Rebuilds the container from scratch. The hover label is added first and is not clickable. A
     * fixed label is added only if it does not overlap the hover label; each added fixed label is
     * tagged with its index and routes taps to onClick.
     */
    private void redrawLabels() {
        labelContainer.removeAllViews();
        if (labelLayouts == null || labelLayouts.isEmpty()) {
            return;
        }
        LabelLayout pendingLabelLayout = null;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (pendingLabel != null) {
            pendingLabelLayout = measureLabel(pendingLabel);
            TextView timeLabel = (TextView) inflater.inflate(R.layout.view_time_line_item, this, false);
            timeLabel.setText(pendingLabel.text);
            ViewCompat.setX(timeLabel, pendingLabelLayout.left);
            // The highlight background is set only in debug builds.
            if (BuildFlags.debugMode) {
                timeLabel.setBackgroundColor(0x55ff0000);
            }
            labelContainer.addView(timeLabel);
        }
        int margin = getContext().getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        for (int i = 0; i < labelLayouts.size(); i++) {
            LabelLayout labelLayout = labelLayouts.get(i);
            if (pendingLabelLayout == null || !overlaps(pendingLabelLayout, labelLayout, margin)) {
                TextView timeLabel = (TextView) inflater.inflate(labelLayout.layoutRes, this, false);
                timeLabel.setText(labels.get(i).text);
                timeLabel.setTag(i);
                timeLabel.setOnClickListener(this);
                ViewCompat.setX(timeLabel, labelLayout.left);
                labelContainer.addView(timeLabel);
            }
        }
    }

    /**
     * Treats the two labels as overlapping when their spans come within margin of each other.
     * Example in LTR: hover [100,160] and label [165,200] with margin 8 give 168 >= 165 and 92 <=
     * 200, so they overlap. In RTL the comparison is mirrored to match the edge order that
     * measureLabel produces in that direction.
     */
    private boolean overlaps(LabelLayout pendingLabelLayout, LabelLayout labelLayout, int margin) {
        if (ViewMatrixUtil.isRtl(this)) {
            return pendingLabelLayout.left + margin >= labelLayout.right && pendingLabelLayout.right - margin <= labelLayout.left;
        } else {
            return pendingLabelLayout.right + margin >= labelLayout.left && pendingLabelLayout.left - margin <= labelLayout.right;
        }
    }

    /**
     * Measures the text with one of the two shared offscreen views, so the text last set on that
     * view changes with each call. The label is centered on axisStart plus position times
     * axisLength, with half the text width taken off through directionalSum. Positions 0 and 1 use
     * the exact axis ends. Other positions round the product; for example, 0.25 of a 400 px axis
     * gives 100.
     */
    private TimeLineSeekBar.LabelLayout measureLabel(Label label) {
        TextView view;

        view = timeLabelView;
        if (label.isDay) {
            view = dayLabelView;
        }

        view.setText(label.text);
        view.measure(0, 0);
        int textWidth = view.getMeasuredWidth();

        int halfTimeLabelWidth = textWidth/ 2;
        int axisStart = seekBar.getAxisStart();
        int axisLength = seekBar.getAxisWidth();
        float dx;
        if (label.position == 0) {
            dx = ViewMatrixUtil.directionalSum(ViewMatrixUtil.isRtl(this), new int[]{axisStart, -halfTimeLabelWidth});
        }
        else if (label.position == 1) {
            dx = ViewMatrixUtil.directionalSum(ViewMatrixUtil.isRtl(this), new int[]{axisStart, axisLength, -halfTimeLabelWidth});
        }
        else {
            dx = ViewMatrixUtil.directionalSum(ViewMatrixUtil.isRtl(this), new int[]{axisStart, Math.round(label.position * axisLength), -halfTimeLabelWidth});
        }

        LabelLayout labelLayout = new LabelLayout();
        labelLayout.left = dx;
        // The right edge comes from the absolute left edge and the text width through
        // directionalEnd.
        labelLayout.right = ViewMatrixUtil.directionalEnd(ViewMatrixUtil.isRtl(this), Math.abs(labelLayout.left), textWidth);
        if (label.isDay) {
            labelLayout.layoutRes = R.layout.view_time_line_day_item;
        }
        else {
            labelLayout.layoutRes = R.layout.view_time_line_item;
        }
        return labelLayout;
    }

    public void setRoundingMode(int roundingMode) {
        this.roundingMode = roundingMode;
    }

    /**
     * Changing this has no effect on labels that are already built; it applies only when setValues
     * next rebuilds them or when a new hover label is created.
     */
    public void setTimeZone(float timeZone) {
        timeZoneOffset = timeZone;
    }

    public float getTimeZone() {
        return timeZoneOffset;
    }

    /**
     * onProgressChanged2 receives fromUser true for label taps and for seekToEvent, as well as for
     * drags.
     */
    public interface ProgressListener {
        void onStartTracking(SeekBar seekBar);

        void onProgressChanged2(SeekBar seekBar, int progress, boolean fromUser);

        void onStopTracking(SeekBar seekBar);
    }

    /**
     * Edges in the label container's x coordinates, plus the item layout that redrawLabels
     * inflates for this label.
     */
    private static class LabelLayout {
        public float left;
        public float right;
        public int layoutRes;
    }

    /**
     * position is a fraction from 0 to 1 along the axis. point is null for intermediate labels.
     * time is already converted to local time.
     */
    private static class Label {
        public float position;
        public String text;
        public TimePoint point;
        public boolean isDay;
        public long time;

        public Label(float position, String text, long time) {
            this(position, text, null, time);
        }

        public Label(float position, String text, TimePoint point, long time) {
            this.position = position;
            this.text = text;
            this.point = point;
            this.time = time;
        }
    }
}
