/*
 * Layout holding a public link to the navigation fragment, which LocationMenuView reads through
 * its parent.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class NavigationView extends RelativeLayout {
    public TvNavigationFragment navigationFragment;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
}
