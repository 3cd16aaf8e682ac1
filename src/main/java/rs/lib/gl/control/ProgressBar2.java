/*
 * Draws a horizontal progress bar as a full-size track rectangle with an inset bar rectangle over
 * it, whose width follows a percentage from 0 to 100. setProgress and setInset store their values
 * and invalidate, and doLayout later sizes both rectangles from the control's current size.
 */
package rs.lib.gl.control;

import rs.lib.AppLog;
import rs.lib.texture.ColorRect;

public class ProgressBar2 extends Control {
    private float progress;
    private float inset;
    private ColorRect track;
    private ColorRect bar;

    public ProgressBar2() {
        this.progress = 0.0F;
        this.inset = 2.0F;
        this.track = new ColorRect();
        this.track.setColor(16777215);
        this.track.setSize(4.0F, 4.0F);
        this.addChild(this.track);
        this.bar = new ColorRect();
        this.bar.setColor(3796484);
        this.bar.setSize(4.0F, 4.0F);
        this.addChild(this.bar);
        this.setSize(200.0F, 4.0F);
    }

    /**
     * Values are percentages: NaN is logged and the old value kept, and anything else is clamped
     * to 0..100 before a relayout is requested.
     */
    public void setProgress(float v) {
        if (Float.isNaN(v)) {
            AppLog.logSevere("SimpleProgressIndicator.set-progress(), percent is Float.NaN");
        } else {
            if (v < 0.0F) {
                v = 0.0F;
            }

            this.progress = v > 100.0F ? 100.0F : v;
            this.invalidate();
        }

    }

    @Override
    protected void doLayout() {
        float p = this.progress / 100.0F;
        this.track.setWidth(this.getWidth());
        this.track.setHeight(this.getHeight());
        this.bar.setX(this.inset);
        this.bar.setY(this.inset);
        // The bar is inset on both sides and never negative; with width 200, inset 2 and progress
        // 50 it is 0.5*200-4 = 96.
        this.bar.setWidth(Math.max(0.0F, p * this.getWidth() - this.inset * 2.0F));
        this.bar.setHeight(this.getHeight() - this.inset * 2.0F);
    }

    public void setInset(float value) {
        if (this.inset != value) {
            this.inset = value;
            this.invalidate();
        }

    }

    /**
     * The colour and alpha setters touch only the child rectangle and request no relayout, since
     * the geometry is unchanged.
     */
    public void setTrackColor(int v) {
        if (this.track.getColor() != v) {
            this.track.setColor(v);
        }

    }

    public void setBarColor(int v) {
        if (this.bar.getColor() != v) {
            this.bar.setColor(v);
        }

    }

    public void setBarAlpha(float v) {
        if (this.bar.getAlpha() != v) {
            this.bar.setAlpha(v);
        }

    }

    public void setTrackAlpha(float v) {
        if (this.track.getAlpha() != v) {
            this.track.setAlpha(v);
        }

    }
}
