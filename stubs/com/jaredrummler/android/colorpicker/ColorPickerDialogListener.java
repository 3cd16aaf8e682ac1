// Stand-in for com.jaredrummler.android.colorpicker (an AAR, not served as a jar): the listener
// that the activity showing the dialog implements.
package com.jaredrummler.android.colorpicker;

public interface ColorPickerDialogListener {
    void onColorSelected(int dialogId, int color);

    void onDialogDismissed(int dialogId);
}
