/*
 * Translates comma-separated English sky descriptions into the current locale token by token,
 * using LocaleManager.translate. Each token is split into several parts: an optional intensity
 * word, an optional qualifier, the phenomenon, an optional trailing kind such as Showers, and a
 * trailing "In Vicinity". Each part is looked up in its own static map, and the parts are joined
 * back in that order. Results are cached per source text, and the cache is cleared whenever
 * LocaleManager reports a locale change.
 */
package yo.lib.model.weather;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.locale.LocaleManager;

public class SkyDescriptionLocale {
	private static Map<String, String> ourPhenom;
	private static Listener<Event> onLocaleChange;
	private static Map<String, String> ourPostfix;
	private static Map<String, String> ourPrefix;
	private static Map<String, String> ourPrefix0;
	private static HashMap<String, String> ourTextToLocalMap = new HashMap<String, String>();
	
	/**
	 * These hold the trailing phrase recognized as a descriptor and the key it is translated with;
	 * both are public and can be reassigned.
	 */
	public static String ourLastDescriptor = "In Vicinity";
	public static String ourLastDescriptorKey = "In Vicinity";

	
	public static String get(String textSource) {
		// The listener is registered on the first call only, since onLocaleChange stays set
		// afterwards.
		if (onLocaleChange == null) {
			onLocaleChange = new Listener<Event>() {
				
				@Override
				public void onEvent(Event e) {
					ourTextToLocalMap.clear();
				}
			};
			LocaleManager.listeners.add(onLocaleChange);
		}
		String result = ourTextToLocalMap.get(textSource);
		if (result == null) {
			result = getImpl(textSource);
			ourTextToLocalMap.put(textSource, result);
		}
		
		return result;
	}
	

	/**
	 * A null source gives null. Otherwise "Light Rain, Fog" becomes the localized "Light Rain" and
	 * "Fog" joined by ", ". Tokens are trimmed in getLocalToken, so spaces after commas do not
	 * matter.
	 */
	private static String getImpl(String textSource) {
		String[] tokens;
		String result = textSource;
		if (textSource != null) {
			tokens = textSource.split(",");
			result = "";
			for (int i = 0; i < tokens.length; i++) {
				String localToken = getLocalToken(tokens[i]);
				if (!"".equals(result)) result += ", ";
				result = result + localToken;
			}
		}

		return result;
	}


	/**
	 * Example: "Light Freezing Rain Showers In Vicinity" loses "Light" (prefix1), then "Freezing"
	 * (prefix2), then "In Vicinity" (descriptor), then "Showers" (postfix, with key "Shower"),
	 * leaving "Rain". The parts are translated and rejoined as prefix1, prefix2, phenom, postfix,
	 * descriptor.
	 */
	private static String getLocalToken(String token) {
		String postfix = null;
		String prefix1 = null;
		String prefix2 = null;
		String descriptor = null;
		String phenom = token.trim();

		Map<String, String> map = getPrefix0Map();
		Set<String> set = map.keySet();
		for (String prefix0: set) {
			int index = phenom.indexOf(prefix0);
			// Only a match at the start counts, and at most one word is taken from each prefix
			// map.
			if (index == 0) {
				String prefix0Translated = LocaleManager.translate(map.get(prefix0));
				// An untranslated prefix keeps its English text.
				prefix1 = prefix0Translated != null ? prefix0Translated : prefix0;
				phenom = phenom.substring(prefix0.length()).trim();
				break;
			}
		}

		map = getPrefixMap();
		set = map.keySet();
		for (String prefix: set) {
			int index = phenom.indexOf(prefix);
			if (index == 0) {
				String prefixTranslated = LocaleManager.translate(map.get(prefix));
				prefixTranslated = prefixTranslated != null ? prefixTranslated : prefix;
				phenom = phenom.substring(prefix.length()).trim();
				prefix2 = prefixTranslated;
				break;
			}
		}
		
		int lastDescriptorIndex = phenom.lastIndexOf(ourLastDescriptor);
		// The descriptor must end the text; lastIndexOf alone would also match it in the middle.
		if (lastDescriptorIndex != -1 && lastDescriptorIndex == phenom.length() - ourLastDescriptor.length()) {
			descriptor = LocaleManager.translate(ourLastDescriptorKey);
			phenom = phenom.substring(0, lastDescriptorIndex).trim();
		}

		//e.g. do not translate "Snow Showers" as "Snow" and "Shower".
		if (!"Snow Showers".equals(phenom)) {

			map = getPostfixMap();
			
			set = map.keySet();
			for (String postfix1: set) {
				int index = phenom.lastIndexOf(postfix1);
				// The index != 0 test keeps a bare "Showers" or "Drizzle" whole, so it is looked
				// up as a phenomenon instead of being stripped to nothing.
				if (index == phenom.length() - postfix1.length() && index != -1 && index != 0) {
					String postfixTranslated = LocaleManager.translate(map.get(postfix1));
					postfix = postfixTranslated;
					phenom = phenom.substring(0, index).trim();
					break;
				}
			}
		}
		
		String phenomKey = getPhenomMap().get(phenom);
		if (phenomKey != null) {
			String phenomTranslated = LocaleManager.translate(phenomKey);
			// A phenom with no translation keeps its English text; one missing from the phenom map
			// is logged and also left as it is.
			if (phenomTranslated != null) phenom = phenomTranslated;
		} else {
			AppLog.logSevere("LocalSkyDescription. Unexpected phenom: \"" + "\", token: \"" + phenom + "\", key=" + phenomKey);
		}
		
		String result = "";
		
		if (prefix1 != null) result += prefix1 + " ";
		if (prefix2 != null) result += prefix2 + " ";
		result += phenom;
		if (postfix != null) {
			result += " " + postfix;
		}
		if (descriptor != null) {
			result += " " + descriptor;
		}
		
		return result;
	}


	/**
	 * The four maps are built lazily on first use and map English words to translation keys. Some
	 * keys differ from the word: for example, "Overcast" is translated with the "Cloudy" key.
	 */
	public static Map<String, String> getPrefix0Map() {
		if (ourPrefix0 == null) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("Light", "Light");
			map.put("Heavy", "Heavy");
			ourPrefix0 = map;
		}
		
		return ourPrefix0;
	}

	public static Map<String, String> getPrefixMap() {
		if (ourPrefix == null) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("Shallow", "Shallow");
			map.put("Partial", "Partial");
			map.put("Patches", "Patches");
			map.put("Freezing", "Freezing");
			map.put("Blowing", "Blowing");
			map.put("Low Drifting", "Low Drifting");
			ourPrefix = map;
		}
		
		return ourPrefix;
	}
	
	public static Map<String, String> getPostfixMap() {
		if (ourPostfix == null) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("Showers", "Shower");
			map.put("Drizzle", "Drizzle");
			ourPostfix = map;
		}
		
		return ourPostfix;
	}


	public static Map<String, String> getPhenomMap() {
		if (ourPhenom == null) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("Clear", "Clear");
			map.put("Fair", "Fair");
			map.put("Cloudy", "Cloudy");
			map.put("Overcast", "Cloudy");
			map.put("Rain", "Rain");
			map.put("Sleet", "Sleet");
			map.put("Snow", "Snow");
			map.put("Showers", "Shower");
			map.put("Hail", "Hail");
			map.put("Thunderstorm", "Thunderstorm");
			map.put("Fog", "Fog");
			map.put("Mist", "Mist");
			map.put("Smoke", "Smoke");
			map.put("Sand", "Sand");
			map.put("Haze", "Haze");
			map.put("Spray", "Spray");
			map.put("Drizzle", "Drizzle");
			
			map.put("Snow And Thunder", "Snow And Thunder");
			map.put("Thunderstorm Rain", "Rain And Thunder");
			map.put("Thunderstorms and Rain", "Rain And Thunder");
			map.put("Sleet Showers", "Sleet Showers");
			map.put("Snow Showers", "Snow Showers");
			
			map.put("Partly Cloudy", "Partly Cloudy");
			map.put("Mostly Cloudy", "Mostly Cloudy");
			map.put("Showers With Thunder", "Shower With Thunder");
			map.put("Rain And Thunder", "Rain And Thunder");
			map.put("Snow Grains", "Snow Grains");
			map.put("Ice Crystals", "Ice Crystals");
			map.put("Ice Pellets", "Ice Pellets");
			map.put("Small Hail", "Small Hail");
			map.put("Unknown Precipitation", "Unknown Precipitation");
			map.put("Volkanic Ash", "Volkanic Ash");
			map.put("Widespread Dust Haze", "Widespread Dust Haze");
			map.put("Well Developed Dust / Sand Whirls", "Sand Whirls");
			map.put("Scattered Clouds", "Scattered Clouds");
			ourPhenom = map;
		}
		
		return ourPhenom;
	}

}
