/*
 * Feeds ArrayAdapter with label and value pairs; the row text comes from toString, so the label is
 * shown while the value stays on the item for whoever reads it.
 */
package yo.host.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * A list of named presets; each row shows the preset's label, and a click hands back its value.
 */
public class PresetAdapter extends ArrayAdapter<PresetAdapter.PresetItem> {

    public PresetAdapter(Context context, int resource, int textViewResourceId, PresetItem[] items) {
        super(context, resource, textViewResourceId, items);
    }

    public PresetAdapter(Context context, int resource, int textViewResourceId, List<PresetItem> items) {
        super(context, resource, textViewResourceId, items);
    }

    public static class PresetItem {
        public final String label;
        public final String value;

        public PresetItem(String label, String value) {
            this.label = label;
            this.value = value;
        }

        /**
         * ArrayAdapter puts this string into the text view named by textViewResourceId, which is
         * why each row shows the label and never the value.
         */
        @Override
        public String toString() {
            return label;
        }
    }
}
