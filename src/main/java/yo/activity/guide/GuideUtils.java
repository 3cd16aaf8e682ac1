/*
 * Gives the base sprite scale for guides: 0.35, or 0.525 on tablets.
 */
package yo.activity.guide;

import rs.lib.DisplayConfig;

public class GuideUtils {
    public static float getScale() {
        float base = 0.35f;
        float ff = DisplayConfig.isTablet ? 1.5F : 1;
        return base * ff;
    }
}
