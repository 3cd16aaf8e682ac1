/*
 * Builds a ThemeColors holding three colors for a theme name. "day" and "night" set all three
 * fields. "default" and any other name set only primaryColor to 0 and leave the other two null. A
 * null name makes the string switch throw NullPointerException.
 */
package yo.host.settings.theme;

public class ThemeColors {
    public Integer primaryColor;
    public Integer secondaryColor;
    public Integer tertiaryColor;

    private ThemeColors() {

    }

    public static ThemeColors fromName(String name) {
        ThemeColors colors = new ThemeColors();
        switch (name) {
            case "day":
                colors.primaryColor = (int)0xffffffff;
                colors.secondaryColor = (int)0xde000000;
                colors.tertiaryColor = (int)0x8a000000;
                break;
            case "night":
                colors.primaryColor = (int)0xff000000;
                colors.secondaryColor = (int)0xffffffff;
                colors.tertiaryColor = (int)0xb3ffffff;
                break;
            case "default":
            default:
                // secondaryColor and tertiaryColor stay null on this path.
                colors.primaryColor = 0;
        }
        return colors;
    }
}
