/*
 * Holds four menu buttons, looked up by id once inflation completes, and links the buttons to the
 * navigation fragment held by the enclosing NavigationView.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.R;

public class LocationMenuView extends RelativeLayout {
    public LocationMenuButton deleteBetaButton;
    public LocationMenuButton upButton;
    public LocationMenuButton downButton;
    public LocationMenuButton deleteButton;

    public LocationMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        deleteBetaButton = this.findViewById(R.id.delete_beta_button);
        upButton = this.findViewById(R.id.up_button);
        downButton = this.findViewById(R.id.down_button);
        deleteButton = this.findViewById(R.id.delete_button);

    }

    /**
     * The direct parent must be a NavigationView, or the cast throws; if its navigationFragment
     * was never set, this returns null.
     */
    public TvNavigationFragment getNavigationFragment() {
        return ((NavigationView)getParent()).navigationFragment;
    }
}
