/*
 * Builds the list of selectable locales and applies one of them app-wide. getLocales() creates the
 * list on first call and caches it; only an RTL locale flag adds an entry, so otherwise the list
 * is empty. applyLocale() loads translations for the locale's tag or language, resets cached date
 * names, and then sets the unit system and the time format.
 */
package yo.app;

import java.util.ArrayList;

import app.R;
import rs.lib.Engine;
import rs.lib.locale.DateNames;
import rs.lib.time.TimeFormat;
import rs.lib.unit.UnitFormatter;
import rs.lib.util.ObjectUtils;

public class LocaleManager {
    private static ArrayList<LocaleInfo> locales;

    public static class LocaleInfo {
        /**
         * Fallback city names indexed by theme; getCity() uses them wherever cities holds null.
         */
        private static String[] defaultCities = new String[]{"Oxford", "Oxford", "New York", "Bali", "Tokyo", "Prague", "Mansfield", "Innsbruck", "New York"};
        public String language;
        public String localeTag;
        public String units;
        /**
         * Nine slots indexed by theme, matching defaultCities; an index outside 0 to 8 throws
         * ArrayIndexOutOfBoundsException.
         */
        public String[] cities = new String[9];
        public String[] years = new String[9];

        public String getCity(int theme) {
            String result = this.cities[theme];
            // The Arabic entry leaves slots 1, 2 and 7 null, so getCity(1) returns "Oxford".
            if (result == null) {
                return defaultCities[theme];
            }
            return result;
        }
    }

    public static ArrayList<LocaleInfo> getLocales() {
        // The RTL flag is read only on this first call, so a later change to it does not rebuild
        // the list.
        if (locales == null) {
            locales = createLocales();
        }
        return locales;
    }

    private static ArrayList<LocaleInfo> createLocales() {
        LocaleInfo locale;
        ArrayList<LocaleInfo> array = new ArrayList();
        if (rs.lib.locale.LocaleManager.isRtl) {
            locale = new LocaleInfo();
            locale.language = "ar";
            locale.cities[0] = "أكسفورد";
            locale.cities[3] = "شرم الشيخ";
            locale.cities[4] = "طوكيو";
            locale.cities[5] = "براغ";
            locale.cities[6] = "انسبروك";
            locale.cities[8] = "Dubai";
            locale.years[8] = "1910";
            array.add(locale);
        }
        return array;
    }

    public static void applyLocale(LocaleInfo locale) {
        String localeId = locale.localeTag;
        // localeTag takes precedence over language. Units default to metric, and time uses the
        // 24-hour "H:mm:ss" except for the exact language "en_us", which gets "h:mm:ss".
        if (localeId == null) {
            localeId = locale.language;
        }
        // Translations are loaded before setLocale, and the date-name cache is cleared after it,
        // so date names are rebuilt for the new locale.
        rs.lib.locale.LocaleManager.loadTranslations(Engine.getInstance().getContext().getResources().openRawResource(R.raw.locale), localeId);
        rs.lib.locale.LocaleManager.setLocale(localeId);
        DateNames.clearCache();
        String units = locale.units;
        if (units == null) {
            units = "metric";
        }
        UnitFormatter.getInstance().selectUnitSystem(units);
        TimeFormat timeFormat = TimeFormat.parse("H:mm:ss");
        if (ObjectUtils.equal(locale.language, "en_us")) {
            timeFormat = TimeFormat.parse("h:mm:ss");
        }
        Engine.getInstance().setTimeFormat(timeFormat);
    }
}
