// Stand-in for androidx.preference (an AAR, not served as a jar): CheckBoxPreference, an on/off
// preference shown with a check box.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

public class CheckBoxPreference extends TwoStatePreference {
    public CheckBoxPreference(Context context) {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    View createWidget() {
        CheckBox c = new CheckBox(getContext());
        c.setId(android.R.id.checkbox);
        return c;
    }
}
