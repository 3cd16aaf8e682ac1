/*
 * Builds a user-facing summary of the active unit system and looks up framework string resources
 * by name.
 */
package app;

import android.content.res.Resources;

import rs.lib.locale.LocaleManager;
import rs.lib.unit.StringUtils;
import rs.lib.unit.UnitFormatter;
import rs.lib.unit.UnitAspects;
import rs.lib.unit.UnitSystem;
import rs.lib.util.ObjectUtils;

public class WeatherParamsText {
    public static String describeParameters() {
        String result = "";

        UnitSystem provider = UnitFormatter.getInstance().getUnitSystem();
        int length = UnitAspects.ids.length;
        for(int i = 0; i < length; i++) {
            String name = UnitAspects.ids[i];
            // The pressureLevel aspect is left out of the summary.
            if (ObjectUtils.equal(name, "pressureLevel")) continue;

            String unit = provider.getUnitId(name);
            // A comma is written before each entry except the one at index 0.
            if (i != 0) {
                result += ", ";
            }

            String text = StringUtils.getUnitName(unit);
            text = LocaleManager.translate(text);
            result += text;
        }

        // Any system other than "custom" wraps the list as "Name (unit, unit, ...)", with the name
        // translated; the custom system returns only the bare list.
        if (!ObjectUtils.equal(provider.getId(), "custom")) {
            result = LocaleManager.translate(provider.getName()) + " (" + result + ")";
        }

        return result;
    }

    public static String getStringOrDefault(String name, String defaultValue) {
        // getIdentifier returns 0 when the framework has no string of that name, and the default
        // is then returned.
        int resId = Resources.getSystem().getIdentifier(name, "string", "android");
        if (resId != 0) {
            return Resources.getSystem().getString(resId);
        }

        return defaultValue;
    }
}
