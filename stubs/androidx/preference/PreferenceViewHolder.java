// Stand-in for androidx.preference (an AAR, not served as a jar): PreferenceViewHolder, the view of
// one preference row.
package androidx.preference;

import android.view.View;

public class PreferenceViewHolder {
    public final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
