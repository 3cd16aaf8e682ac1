// Stand-in for com.jaredrummler.android.colorpicker (an AAR, not served as a jar): a dialog of
// preset colour swatches; the chosen colour goes to the activity's ColorPickerDialogListener.
package com.jaredrummler.android.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.GridLayout;

public class ColorPickerDialog {
    public static final int TYPE_CUSTOM = 0;
    public static final int TYPE_PRESETS = 1;

    static final int[] PRESETS = {
            0xffffffff, 0xffe6e6e6, 0xff9e9e9e, 0xff303030, 0xff000000, 0xff02192e,
            0xff117eb1, 0xff2196f3, 0xff4caf50, 0xffffeb3b, 0xffff9800, 0xfff44336};

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * The dialog type is stored but never read. The swatch grid always shows, unlike the
         * library, where TYPE_CUSTOM opens a colour picker.
         */
        int dialogType = TYPE_PRESETS;
        boolean showAlphaSlider = true;
        int dialogId;
        int color = Color.BLACK;

        public Builder setDialogType(int dialogType) {
            this.dialogType = dialogType;
            return this;
        }

        public Builder setShowAlphaSlider(boolean showAlphaSlider) {
            this.showAlphaSlider = showAlphaSlider;
            return this;
        }

        public Builder setDialogId(int dialogId) {
            this.dialogId = dialogId;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        /**
         * The activity must implement ColorPickerDialogListener. Without the alpha slider the
         * chosen colour is opaque.
         */
        public AlertDialog show(Activity activity) {
            final ColorPickerDialogListener listener = (ColorPickerDialogListener) activity;
            GridLayout grid = new GridLayout(activity);
            grid.setColumnCount(6);
            int size = (int) (40 * activity.getResources().getDisplayMetrics().density);
            final AlertDialog[] dialog = new AlertDialog[1];
            for (final int preset : PRESETS) {
                View swatch = new View(activity);
                swatch.setBackgroundColor(preset);
                swatch.setActivated(preset == color);
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                lp.width = size;
                lp.height = size;
                lp.setMargins(size / 8, size / 8, size / 8, size / 8);
                swatch.setLayoutParams(lp);
                swatch.setOnClickListener(v -> {
                    // All presets are already opaque, so the OR changes nothing here. In the
                    // library, the alpha slider lets the user lower the alpha, and this stub has
                    // no such control.
                    int chosen = showAlphaSlider ? preset : (0xff000000 | preset);
                    color = chosen;
                    listener.onColorSelected(dialogId, chosen);
                    dialog[0].dismiss();
                });
                grid.addView(swatch);
            }
            dialog[0] = new AlertDialog.Builder(activity)
                    .setView(grid)
                    .setOnDismissListener(d -> listener.onDialogDismissed(dialogId))
                    .create();
            dialog[0].show();
            return dialog[0];
        }
    }
}
