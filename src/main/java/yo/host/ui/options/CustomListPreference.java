/*
 * Keeps the summary in step with the stored value: after either the value or the default is set,
 * the summary is reset to the entry label that matches the current value.
 */
package yo.host.ui.options;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * A list preference whose summary shows the chosen entry.
 */
public class CustomListPreference extends ListPreference {

    public CustomListPreference(Context context) {
        super(context);
    }

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // getEntry looks up the label of the current value among the entries; for a value that is
        // not in the list it is null, and the summary is cleared.
        setSummary(getEntry());
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);
        setSummary(getEntry());
    }
}
