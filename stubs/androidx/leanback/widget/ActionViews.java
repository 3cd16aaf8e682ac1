// Stand-in for androidx.leanback (an AAR, not served as a jar): binds a GuidedAction to the
// framework views that show it.
package androidx.leanback.widget;

import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

public final class ActionViews {
    private ActionViews() {
    }

    public static void bind(GuidedAction action, CheckedTextView title, TextView description, ImageView icon) {
        action.titleView = title;
        action.descriptionView = description;
        action.iconView = icon;
        action.refresh();
    }
}
