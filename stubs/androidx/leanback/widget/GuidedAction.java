// Stand-in for androidx.leanback (an AAR, not served as a jar): one choice of a guided step,
// drawn as a row of framework views by GuidedStepFragment.
package androidx.leanback.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

public class GuidedAction {
    public static final int NO_CHECK_SET = 0;
    public static final int DEFAULT_CHECK_SET_ID = 1;

    private long id;
    private CharSequence title;
    private CharSequence description;
    private int checkSetId = NO_CHECK_SET;
    private boolean checked;
    private Drawable icon;

    // views the step bound to this action, refreshed when the action changes
    CheckedTextView titleView;
    TextView descriptionView;
    ImageView iconView;

    public static class Builder {
        private final GuidedAction action = new GuidedAction();

        public Builder() {
        }

        /**
         * The context is ignored here; leanback keeps it to resolve titles, descriptions and icons
         * given as resources.
         */
        public Builder(Context context) {
        }

        public Builder id(long id) {
            action.id = id;
            return this;
        }

        public Builder title(CharSequence title) {
            action.title = title;
            return this;
        }

        public Builder description(CharSequence description) {
            action.description = description;
            return this;
        }

        public Builder checkSetId(int checkSetId) {
            action.checkSetId = checkSetId;
            return this;
        }

        public Builder checked(boolean checked) {
            action.checked = checked;
            return this;
        }

        public Builder icon(Drawable icon) {
            action.icon = icon;
            return this;
        }

        public GuidedAction build() {
            GuidedAction a = new GuidedAction();
            a.id = action.id;
            a.title = action.title;
            a.description = action.description;
            a.checkSetId = action.checkSetId;
            a.checked = action.checked;
            a.icon = action.icon;
            return a;
        }
    }

    public long getId() {
        return id;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        refresh();
    }

    public CharSequence getDescription() {
        return description;
    }

    public void setDescription(CharSequence description) {
        this.description = description;
        refresh();
    }

    public int getCheckSetId() {
        return checkSetId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        refresh();
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
        refresh();
    }

    /**
     * Setters call this, so bound rows redraw at once; in leanback a changed action shows only
     * after its step's notifyActionChanged.
     */
    void refresh() {
        if (titleView != null) {
            titleView.setText(title);
            titleView.setCheckMarkDrawable(checkSetId != NO_CHECK_SET ? android.R.drawable.checkbox_off_background : 0);
            titleView.setChecked(checked);
        }
        if (descriptionView != null) {
            descriptionView.setText(description);
            descriptionView.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);
        }
        if (iconView != null) {
            iconView.setImageDrawable(icon);
            iconView.setVisibility(icon == null ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public String toString() {
        return "GuidedAction: id=" + id + ", title=" + title;
    }
}
