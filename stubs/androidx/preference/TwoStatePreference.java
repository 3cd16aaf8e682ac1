// Stand-in for androidx.preference (an AAR, not served as a jar): TwoStatePreference, an on/off
// preference; a click flips it when the change listener agrees.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

public abstract class TwoStatePreference extends Preference {
    private boolean checked;

    public TwoStatePreference(Context context) {
        super(context);
    }

    public TwoStatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            checked = attrs.getAttributeBooleanValue(ANDROID_NS, "defaultValue", false);
        }
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            notifyChanged();
        }
    }

    @Override
    protected void onClick() {
        boolean newValue = !isChecked();
        if (callChangeListener(newValue)) {
            setChecked(newValue);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View frame = holder.findViewById(android.R.id.widget_frame);
        if (frame instanceof android.view.ViewGroup && ((android.view.ViewGroup) frame).getChildCount() > 0) {
            View w = ((android.view.ViewGroup) frame).getChildAt(0);
            if (w instanceof CompoundButton) {
                ((CompoundButton) w).setChecked(checked);
                w.setClickable(false);
                w.setFocusable(false);
            }
        }
    }
}
