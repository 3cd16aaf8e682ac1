/*
 * Vertical, centred compound button that inflates bottom_bar_button into itself and keeps its
 * image and caption children. Every constructor runs initViews, so both children exist before any
 * setter is called.
 */
package yo.skyeraser.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.R;

public class BottomBarButton extends LinearLayout {
    private ImageView icon;
    private TextView caption;

    public BottomBarButton(Context context) {
        super(context);
        initViews();
    }

    public BottomBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BottomBarButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        setGravity(Gravity.CENTER);
        setOrientation(VERTICAL);
        android.view.LayoutInflater inflater = (android.view.LayoutInflater) getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bottom_bar_button, this, true);
        icon = (ImageView) findViewById(R.id.image);
        caption = (TextView) findViewById(R.id.caption);
        // Lets the children draw outside this layout's bounds.
        setClipChildren(false);
    }

    public void setButtonDrawable(Drawable d) {
        icon.setImageDrawable(d);
    }

    /**
     * The cast requires the layout's R.id.image to be an AppCompatImageView. The vector resource
     * is loaded with the current theme.
     */
    public void setButtonDrawable(int resID) {
        ((AppCompatImageView)icon).setImageDrawable(VectorDrawableCompat.create(getContext().getResources(), resID, getContext().getTheme()));
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        // The icon mirrors the enabled state, so drawable state lists on the icon follow the
        // button.
        icon.setEnabled(b);
    }

    public void setCaption(String text) {
        caption.setText(text);
        // A null or empty caption hides the text with GONE, so it takes no space and the icon
        // stays centred.
        caption.setVisibility(TextUtils.isEmpty(text) ? View.GONE: View.VISIBLE);
    }
}
