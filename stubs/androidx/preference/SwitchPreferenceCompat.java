// Stand-in for androidx.preference (an AAR, not served as a jar): SwitchPreferenceCompat, an on/off
// preference shown with a switch.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Switch;

public class SwitchPreferenceCompat extends TwoStatePreference {
    public SwitchPreferenceCompat(Context context) {
        super(context);
    }

    public SwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    View createWidget() {
        Switch s = new Switch(getContext());
        return s;
    }
}
