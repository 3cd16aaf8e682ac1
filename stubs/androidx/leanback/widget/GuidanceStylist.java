// Stand-in for androidx.leanback (an AAR, not served as a jar): GuidanceStylist draws the left
// side of a guided step (icon, breadcrumb, title, description) with framework views.
package androidx.leanback.widget;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GuidanceStylist {

    public static class Guidance {
        private final String title;
        private final String description;
        private final String breadcrumb;
        private final Drawable icon;

        public Guidance(String title, String description, String breadcrumb, Drawable icon) {
            this.title = title;
            this.description = description;
            this.breadcrumb = breadcrumb;
            this.icon = icon;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getBreadcrumb() {
            return breadcrumb;
        }

        public Drawable getIconDrawable() {
            return icon;
        }
    }

    private TextView titleView;
    private TextView descriptionView;
    private TextView breadcrumbView;
    private ImageView iconView;

    /**
     * A layout of the caller's own replaces the default one; 0 means the default.
     */
    public int onProvideLayoutId() {
        // Leanback returns its lb_guidance layout here, and onCreateView inflates it; 0 is this
        // stub's own value.
        return 0;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Guidance guidance) {
        int layoutId = onProvideLayoutId();
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, inflater.getContext().getResources().getDisplayMetrics());
        root.setPadding(pad, pad, pad, pad);
        iconView = new ImageView(inflater.getContext());
        breadcrumbView = new TextView(inflater.getContext());
        titleView = new TextView(inflater.getContext());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        descriptionView = new TextView(inflater.getContext());
        root.addView(iconView);
        root.addView(breadcrumbView);
        root.addView(titleView);
        root.addView(descriptionView);
        if (guidance != null) {
            bind(iconView, guidance.getIconDrawable());
            bind(breadcrumbView, guidance.getBreadcrumb());
            bind(titleView, guidance.getTitle());
            bind(descriptionView, guidance.getDescription());
        }
        if (layoutId != 0) {
            // The extra layout is added below the four built views; leanback instead inflates the
            // provided layout as the whole guidance view and looks up its views by id.
            root.addView(inflater.inflate(layoutId, root, false));
        }
        return root;
    }

    private static void bind(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private static void bind(ImageView view, Drawable icon) {
        view.setImageDrawable(icon);
        view.setVisibility(icon == null ? View.GONE : View.VISIBLE);
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getDescriptionView() {
        return descriptionView;
    }

    public TextView getBreadcrumbView() {
        return breadcrumbView;
    }

    public ImageView getIconView() {
        return iconView;
    }
}
