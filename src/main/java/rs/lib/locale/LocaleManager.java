/*
 * Holds string tables per locale name and turns English keys into text for the current locale.
 * Tables come from JSON streams or objects through loadTranslations and putTranslations. setLocale
 * picks the active table, sets the right-to-left flags and notifies listeners. translate requires
 * that both setLocale and setSystemLocale were called, and falls back from the active table to the
 * "en" table and then to the key itself. format builds on translate to fill numbered placeholders,
 * and the remaining helpers test the system locale or map a java.util.Locale to a tag.
 */
package rs.lib.locale;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.Translator;
import rs.lib.event.EventDispatcher;
import rs.lib.json.JsonUtil;
import rs.lib.util.ObjectUtils;

public class LocaleManager {

	public static EventDispatcher listeners = new EventDispatcher<>();

	/**
	 * Keyed by the exact name passed to putTranslations. lookupTranslation matches it against the
	 * raw value given to setLocale, not the normalized one.
	 */
	private static HashMap<String, Map<String, String>> translations = new HashMap<String, Map<String, String>>();
	private static boolean initialized;

	private static String systemLocale = null;
	private static String locale = null;

	public static Translator translator;
	public static boolean mirrorLayout = false;
	public static boolean isRtl = false;

	/**
	 * Throws IllegalStateException until both locales are set. A missing or empty entry falls back
	 * to the "en" table and then to name, so the result is empty or null only if name itself is.
	 */
	public static String translate(String name) {
		if (locale == null) throw new IllegalStateException("ourLocale is null");
		if (systemLocale == null) throw new IllegalStateException("ourSystemLocale is null");
		String text = lookupTranslation(name);
		if (TextUtils.isEmpty(text)) {
			Map<String, String> englishTranslations = translations.get("en");
			if (englishTranslations != null) {
				text = englishTranslations.get(name);
			}
		}
		if (TextUtils.isEmpty(text)) {
			text = name;
		}
		return text;
	}

	public static String lookupTranslation(String name) {
		String result = null;
		Map<String, String> translation = translations.get(locale);
		if (translation == null) {
			return result;
		}

		result = translation.get(name);

		return result;
	}

	/**
	 * Looks for string with name = strName in translations and formats it, by replacing {0},{1} and other parameter place holders with argument values. {0} will be
	 * replace with arguments[0],{1} will be replaced with arguments[1] and etc.
	 */
	public static String format(String strName, String... arguments) {
		// Scans the text one character at a time. "{" opens a placeholder, digits inside it build
		// the index and "}" inserts the argument at that index, so "{0} of {1}" with "3" and "5"
		// gives "3 of 5". An index outside arguments is logged and the placeholder is dropped.
		String resultString = translate(strName);

		String buffer = "";
		int len = resultString.length();
		boolean isInBrackets = false;
		String index = "";
		for (int i = 0; i < len; i++) {
			String ch = resultString.substring(i, i + 1);
			int digit = -1;
			try {
				digit = Integer.parseInt(ch);
			} catch (NumberFormatException e) {
			}
			if (isInBrackets && digit != -1) {
				index += digit;
			} else if (isInBrackets && "}".equals(ch)) {
				int indexInt = -1;
				try {
					indexInt = Integer.parseInt(index);
				} catch (NumberFormatException e) {
				}
				if (indexInt < 0 || indexInt + 1 > arguments.length) {
					AppLog.logSevere("Unexpected index value, index=" + indexInt + ", arguments.length=" + arguments.length + ", key=" + strName);
					isInBrackets = false;
					index = "";
				} else {
					buffer += arguments[indexInt];
					isInBrackets = false;
					index = "";
				}
			} else if ("{".equals(ch)) {
				isInBrackets = true;
			} else {
				buffer += ch;
				isInBrackets = false;
			}
		}

		return buffer;

	}

	/**
	 * The flags come from the normalized code, so "ar-EG" and "fa" both switch to right-to-left.
	 * Listeners are dispatched last, after the locale and flags are updated, so they see the new
	 * state.
	 */
	public static void setLocale(String value) {
		AppLog.logFormatted("RSLocale", "setLocale: %s", value);
		locale = value;
		initialized = true;
		
		String l = normalizeLocale(value);
		
		isRtl = ObjectUtils.equal(l, "ar") || ObjectUtils.equal(l, "fa");
		mirrorLayout = isRtl;
		
		listeners.dispatch(null);
	}

	public static void loadTranslations(InputStream stream, String localeName) {
		JSONObject o = null;
		try {
			o = JsonUtil.readObject(stream);
		} catch (Exception e) {
			// readObject throws its checked exceptions without declaring them
			if (!(e instanceof IOException) && !(e instanceof JSONException)) {
				throw e;
			}
			e.printStackTrace();
		}
		// readObject returns null for an empty stream; the existing tables are then left
		// unchanged.
		if (o == null) {
			AppLog.logSevere("locale was not found, locale=" + localeName);
			return;
		}

		try {
			putTranslations(localeName, o);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static String getLocale() {
		return locale;
	}

	public static void setSystemLocale(String value) {
		systemLocale = value;
		
	}

	static public String getSystemLocale() {
		return systemLocale;
	}

	/**
	 * Returns the first 2 characters of a locale like "en-US", other values unchanged.
	 */
	public static String normalizeLocale(String value) {
		// Only a dash at index 2 triggers the cut: "en-US" gives "en", while "chs" and "fil-PH"
		// come back unchanged, and null stays null.
		String locale = value;
		if (locale != null && !locale.equals("") && locale.indexOf("-") == 2) {
			locale = locale.substring(0, 2);
		}

		return locale;
	}

	/**
	 * Puts all translations for locale into locale manager.
	 */
	public static void putTranslations(String localeName, JSONObject o) throws JSONException {
		// Replaces any earlier table for localeName as a whole rather than merging into it.
		Map<String, String> translation = parseStrings(o);
		translations.put(localeName, translation);
	}

	/**
	 * Only string values are kept; numbers, booleans, nested objects and arrays are skipped.
	 */
	private static Map<String, String> parseStrings(JSONObject o) throws JSONException {
		Map<String, String> result = new HashMap<String, String>();
		@SuppressWarnings("rawtypes")
		Iterator i = o.keys();
		while (i.hasNext()) {
			String key = (String) i.next();
			Object value = o.get(key);
			if (value instanceof String) {
				result.put(key, (String) value);
			}
		}

		return result;
	}

	public static boolean isUsEnglish() {
		return "en-US".equals(getSystemLocale());
	}

	public static boolean isUkEnglish() {
		String l = getSystemLocale();
		return "en-UK".equals(l) || "en-GB".equals(l);
	}

	/**
	 * Tests the system locale, not the active one. "ru-RU" normalizes to "ru" and counts, as does
	 * "uk".
	 */
	static public boolean isCyrillicLocale() {
		boolean result = false;
		String locale = getSystemLocale();
		locale = LocaleManager.normalizeLocale(locale);
		if (locale != null) {
			locale = locale.toLowerCase(Locale.getDefault());
			result = "ru".equals(locale) || "uk".equals(locale);
		}
		return result;
	}

	public static boolean isFinnish() {
		String locale = getSystemLocale();
		locale = LocaleManager.normalizeLocale(locale);
		if (locale == null) {
			return false;
		}

		return "fi".equals(locale.toLowerCase(Locale.getDefault()));
	}

	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * English always gets the literal "Done". Otherwise the translation of "Done" is used, but
	 * when it comes back as the English word itself, "Finish" is translated instead.
	 */
	public static String getDoneLabel() {
		String locale = LocaleManager.normalizeLocale(LocaleManager.locale);
		if ("en".equals(locale)) {
			return "Done";
		} else {
			String translatedDone = translate("Done");
			if (!ObjectUtils.equal(translatedDone, "Done")) {
				return translatedDone;
			}
			return translate("Finish");
		}
	}

	/**
	 * Builds "language-COUNTRY", or just the language when the country is empty, then remaps a few
	 * tags to other names. Locale("zh","TW") becomes "zh-TW" and then "cht", "nb-NO" becomes
	 * "no-NO", and a plain Locale("fr") stays "fr".
	 */
	public static String toLocaleTag(Locale locale) {
		String lang = locale.getLanguage();
		String country = locale.getCountry();
		if (country != null && !ObjectUtils.equal(country, "")) {
			lang += "-" + country;
		}
		if ("zh-CN".equals(lang)) {
			lang = "chs";
		}
		if ("zh-HK".equals(lang)) {
			lang = "cht";
		}
		if ("zh-TW".equals(lang)) {
			lang = "cht";
		}
		if ("nb-NO".equals(lang)) {
			lang = "no-NO";
		}
		if ("in-ID".equals(lang)) {
			lang = "id";
		}
		return lang;
	}

	/**
	 * Falls back to "Settings" when translate returns "Options" unchanged, for example when no
	 * table has the key.
	 */
	public static String getOptionsLabel() {
		String result = LocaleManager.translate("Options");
		if ("Options".equals(result)) {
			result = "Settings";
		}
		return result;
	}

}
