// Stand-in for the speed-dial library (com.leinardi.android:speed-dial, an AAR): a floating button
// that opens a column of action items above it. Items are child views (label and button); the
// main button is the last child. Opening shows the items and the overlay; an item click goes to
// the action listener and closes the menu unless the listener keeps it open.
package com.leinardi.android.speeddial;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SpeedDialView extends LinearLayout {
    public interface OnActionSelectedListener {
        boolean onActionSelected(SpeedDialActionItem actionItem);
    }

    public interface OnChangeListener {
        boolean onMainActionSelected();

        void onToggleChanged(boolean isOpen);
    }

    private final ImageButton mainFab;
    private final List<SpeedDialActionItem> items = new ArrayList<>();
    private final List<View> itemViews = new ArrayList<>();
    private SpeedDialOverlayLayout overlay;
    private OnActionSelectedListener actionSelectedListener;
    private OnChangeListener changeListener;
    private boolean open;
    private int openedColor = 0xff01ab59;
    private int closedColor = 0xff01ab59;

    public SpeedDialView(Context context) {
        this(context, null);
    }

    public SpeedDialView(Context context, AttributeSet attrs) {
        // XML attributes reach LinearLayout only. The library's own speed-dial attributes, such as
        // the main icon and colours, are not read here.
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
        mainFab = new ImageButton(context);
        mainFab.setImageResource(android.R.drawable.ic_input_add);
        addView(mainFab);
        // Here onMainActionSelected runs on every click, and returning true also blocks opening.
        // In the library, it is asked only when the dial is open, and true keeps it open.
        mainFab.setOnClickListener(v -> {
            if (changeListener != null && changeListener.onMainActionSelected()) return;
            toggle();
        });
        updateMainFab();
    }

    public View getMainFab() {
        return mainFab;
    }

    public boolean isOpen() {
        return open;
    }

    public List<SpeedDialActionItem> getActionItems() {
        return new ArrayList<>(items);
    }

    public void setMainFabOpenedBackgroundColor(int color) {
        openedColor = color;
        updateMainFab();
    }

    public void setMainFabClosedBackgroundColor(int color) {
        closedColor = color;
        updateMainFab();
    }

    public void setOverlayLayout(SpeedDialOverlayLayout overlayLayout) {
        overlay = overlayLayout;
        if (overlay != null) {
            overlay.setOnClickListener(v -> close());
        }
    }

    public void setOnActionSelectedListener(OnActionSelectedListener listener) {
        actionSelectedListener = listener;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        changeListener = listener;
    }

    public void addActionItem(SpeedDialActionItem item) {
        items.add(item);
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        TextView label = new TextView(getContext());
        label.setText(item.getLabel());
        ImageButton fab = new ImageButton(getContext());
        fab.setId(item.getId());
        fab.setImageResource(item.getFabImageResource());
        fab.setBackground(circle(item.getFabBackgroundColor()));
        row.addView(label);
        row.addView(fab);
        View.OnClickListener click = v -> {
            boolean keepOpen = actionSelectedListener != null && actionSelectedListener.onActionSelected(item);
            if (!keepOpen) close();
        };
        row.setOnClickListener(click);
        fab.setOnClickListener(click);
        row.setVisibility(open ? VISIBLE : GONE);
        itemViews.add(row);
        addView(row, getChildCount() - 1);
    }

    public void clearActionItems() {
        for (View v : itemViews) removeView(v);
        itemViews.clear();
        items.clear();
    }

    public void open() {
        open(true);
    }

    /**
     * The animate flag is ignored and items appear at once, unlike the library, which animates the
     * items and the main button.
     */
    public void open(boolean animate) {
        setOpen(true);
    }

    public void close() {
        close(true);
    }

    public void close(boolean animate) {
        setOpen(false);
    }

    public void toggle() {
        setOpen(!open);
    }

    private void setOpen(boolean value) {
        if (open == value) return;
        open = value;
        for (View v : itemViews) v.setVisibility(open ? VISIBLE : GONE);
        if (overlay != null) overlay.show(open);
        updateMainFab();
        if (changeListener != null) changeListener.onToggleChanged(open);
    }

    private void updateMainFab() {
        mainFab.setBackground(circle(open ? openedColor : closedColor));
        mainFab.setRotation(open ? 45 : 0);
    }

    private static GradientDrawable circle(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }
}
