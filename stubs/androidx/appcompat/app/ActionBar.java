// Stand-in for androidx.appcompat (an AAR, not served as a jar): ActionBar, over the framework action bar
// or over a Toolbar set as the support action bar.
package androidx.appcompat.app;

import android.graphics.drawable.Drawable;
import android.view.View;

public abstract class ActionBar {
    public abstract void setTitle(CharSequence title);

    public abstract void setTitle(int resId);

    public abstract CharSequence getTitle();

    public abstract void setSubtitle(CharSequence subtitle);

    public abstract void setDisplayHomeAsUpEnabled(boolean showHomeAsUp);

    public abstract void setHomeAsUpIndicator(int resId);

    public abstract void setHomeAsUpIndicator(Drawable indicator);

    public abstract void setDisplayShowTitleEnabled(boolean showTitle);

    public abstract void setElevation(float elevation);

    public abstract void show();

    public abstract void hide();

    public abstract boolean isShowing();

    public void setHomeButtonEnabled(boolean enabled) {
    }

    /**
     * This body is empty, and OfToolbar does not override it, so a custom view set on a
     * Toolbar-backed bar is never shown. AppCompat's Toolbar action bar adds that view to the
     * Toolbar.
     */
    public void setCustomView(View view) {
    }

    public void setDisplayShowCustomEnabled(boolean show) {
    }

    static final class Framework extends ActionBar {
        private final android.app.ActionBar bar;

        Framework(android.app.ActionBar bar) {
            this.bar = bar;
        }

        @Override public void setTitle(CharSequence title) { bar.setTitle(title); }
        @Override public void setTitle(int resId) { bar.setTitle(resId); }
        @Override public CharSequence getTitle() { return bar.getTitle(); }
        @Override public void setSubtitle(CharSequence subtitle) { bar.setSubtitle(subtitle); }
        @Override public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) { bar.setDisplayHomeAsUpEnabled(showHomeAsUp); }
        @Override public void setHomeAsUpIndicator(int resId) { bar.setHomeAsUpIndicator(resId); }
        @Override public void setHomeAsUpIndicator(Drawable indicator) { bar.setHomeAsUpIndicator(indicator); }
        @Override public void setDisplayShowTitleEnabled(boolean showTitle) { bar.setDisplayShowTitleEnabled(showTitle); }
        @Override public void setElevation(float elevation) { bar.setElevation(elevation); }
        @Override public void show() { bar.show(); }
        @Override public void hide() { bar.hide(); }
        @Override public boolean isShowing() { return bar.isShowing(); }
        @Override public void setHomeButtonEnabled(boolean enabled) { bar.setHomeButtonEnabled(enabled); }
        @Override public void setCustomView(View view) { bar.setCustomView(view); }
        @Override public void setDisplayShowCustomEnabled(boolean show) { bar.setDisplayShowCustomEnabled(show); }
    }

    /** A Toolbar in the layout acting as the action bar: its up button sends the home item to the activity. */
    static final class OfToolbar extends ActionBar {
        private final androidx.appcompat.widget.Toolbar toolbar;
        private final android.app.Activity activity;
        private Drawable upIndicator;
        private boolean showTitle = true;
        private CharSequence title;

        OfToolbar(androidx.appcompat.widget.Toolbar toolbar, android.app.Activity activity) {
            this.toolbar = toolbar;
            this.activity = activity;
            title = activity.getTitle();
            toolbar.setTitle(title);
        }

        @Override public void setTitle(CharSequence title) {
            this.title = title;
            toolbar.setTitle(showTitle ? title : null);
        }
        @Override public void setTitle(int resId) { setTitle(activity.getText(resId)); }
        @Override public CharSequence getTitle() { return title; }
        @Override public void setSubtitle(CharSequence subtitle) { toolbar.setSubtitle(subtitle); }

        @Override public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
            if (showHomeAsUp) {
                // With no indicator set, a blank 24 dp ShapeDrawable stands in for the up arrow,
                // where AppCompat shows the theme's up arrow.
                if (upIndicator == null) {
                    android.graphics.drawable.ShapeDrawable d = new android.graphics.drawable.ShapeDrawable();
                    int size = (int) (24 * activity.getResources().getDisplayMetrics().density);
                    d.setIntrinsicWidth(size);
                    d.setIntrinsicHeight(size);
                    upIndicator = d;
                }
                toolbar.setNavigationIcon(upIndicator);
                toolbar.setNavigationOnClickListener(v -> activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL,
                        new android.widget.PopupMenu(activity, toolbar).getMenu().add(0, android.R.id.home, 0, title)));
            } else {
                toolbar.setNavigationIcon((Drawable) null);
            }
        }
        @Override public void setHomeAsUpIndicator(int resId) { setHomeAsUpIndicator(activity.getDrawable(resId)); }
        @Override public void setHomeAsUpIndicator(Drawable indicator) {
            upIndicator = indicator;
            if (toolbar.getNavigationIcon() != null) toolbar.setNavigationIcon(indicator);
        }
        @Override public void setDisplayShowTitleEnabled(boolean showTitle) {
            this.showTitle = showTitle;
            toolbar.setTitle(showTitle ? title : null);
        }
        @Override public void setElevation(float elevation) { toolbar.setElevation(elevation); }
        @Override public void show() { toolbar.setVisibility(View.VISIBLE); }
        @Override public void hide() { toolbar.setVisibility(View.GONE); }
        @Override public boolean isShowing() { return toolbar.getVisibility() == View.VISIBLE; }
    }
}
