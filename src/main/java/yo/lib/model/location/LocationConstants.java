/*
 * Holds country ids as string constants and groups them into lookups, all built once when the
 * class loads: an array of left-hand-traffic countries, an unmodifiable set of Friday and Saturday
 * weekend countries, a private radar set, and an unmodifiable map to two-letter codes. Every
 * lookup uses String equality, so an id must match a constant's digits exactly. The class has only
 * static members and cannot be instantiated.
 */
package yo.lib.model.location;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Facts about countries, keyed by their GeoNames id (the id of the country in the location path).
 */
public final class LocationConstants {
	/**
	 * US and Canada, like Russia and Ukraine further down, are in none of the sets below and
	 * appear only in the code map.
	 */
	public static final String US = "6252001";
	public static final String CANADA = "6251999";
	public static final String UK = "2635167";
	public static final String IRELAND = "2963597";
	public static final String JAPAN = "1861060";
	public static final String AUSTRALIA = "2077456";
	public static final String NEW_ZEALAND = "2186224";
	public static final String INDIA = "1269750";
	public static final String SOUTH_AFRICA = "953987";
	public static final String THAILAND = "1605651";
	public static final String INDONESIA = "1643084";
	public static final String MALAYSIA = "1733045";
	public static final String SINGAPORE = "1880251";
	public static final String HONG_KONG = "1819730";
	public static final String PAKISTAN = "1168579";
	public static final String KENYA = "192950";
	public static final String GERMANY = "2921044";
	public static final String FRANCE = "3017382";
	public static final String ITALY = "3175395";
	public static final String SPAIN = "2510769";
	public static final String NETHERLANDS = "2750405";
	public static final String BELGIUM = "2802361";
	public static final String POLAND = "798544";
	public static final String SWEDEN = "2661886";
	public static final String NORWAY = "3144096";
	public static final String FINLAND = "660013";
	public static final String DENMARK = "2623032";
	public static final String AUSTRIA = "2782113";
	public static final String SWITZERLAND = "2658434";
	public static final String CZECHIA = "3077311";
	public static final String PORTUGAL = "2264397";
	public static final String RUSSIA = "2017370";
	public static final String UKRAINE = "690791";
	public static final String SAUDI_ARABIA = "102358";
	public static final String UAE = "290557";
	public static final String QATAR = "289688";
	public static final String KUWAIT = "285570";
	public static final String BAHRAIN = "290291";
	public static final String OMAN = "286963";
	public static final String EGYPT = "357994";
	public static final String JORDAN = "248816";
	public static final String ISRAEL = "294640";
	public static final String IRAQ = "99237";

	/** Countries that drive on the left. */
	public static final String[] LEFT_HAND_TRAFFIC_COUNTRIES = {
			UK, IRELAND, JAPAN, AUSTRALIA, NEW_ZEALAND, INDIA, SOUTH_AFRICA, THAILAND, INDONESIA, MALAYSIA,
			SINGAPORE, HONG_KONG, PAKISTAN, KENYA
	};

	/** Countries whose weekend is Friday and Saturday. */
	public static final Set<String> FRI_SAT_WEEKEND_COUNTRIES_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			SAUDI_ARABIA, UAE, QATAR, KUWAIT, BAHRAIN, OMAN, EGYPT, JORDAN, ISRAEL, IRAQ)));

	/** European countries covered by the Foreca radar. */
	private static final Set<String> FORECA_EUROPEAN_RADAR_COUNTRIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			UK, IRELAND, GERMANY, FRANCE, ITALY, SPAIN, NETHERLANDS, BELGIUM, POLAND, SWEDEN, NORWAY, FINLAND,
			DENMARK, AUSTRIA, SWITZERLAND, CZECHIA, PORTUGAL)));

	/** Two-letter ISO code of each country above. */
	public static final Map<String, String> geonameIdToCountryCode;

	static {
		// Filled from the id and code pairs into a plain map, then wrapped once so the public
		// field cannot be changed. Example: get(JAPAN) gives "jp", and an id not listed gives
		// null.
		Map<String, String> map = new HashMap<>();
		String[][] pairs = {
				{US, "us"}, {CANADA, "ca"}, {UK, "gb"}, {IRELAND, "ie"}, {JAPAN, "jp"}, {AUSTRALIA, "au"},
				{NEW_ZEALAND, "nz"}, {INDIA, "in"}, {SOUTH_AFRICA, "za"}, {THAILAND, "th"}, {INDONESIA, "id"},
				{MALAYSIA, "my"}, {SINGAPORE, "sg"}, {HONG_KONG, "hk"}, {PAKISTAN, "pk"}, {KENYA, "ke"},
				{GERMANY, "de"}, {FRANCE, "fr"}, {ITALY, "it"}, {SPAIN, "es"}, {NETHERLANDS, "nl"},
				{BELGIUM, "be"}, {POLAND, "pl"}, {SWEDEN, "se"}, {NORWAY, "no"}, {FINLAND, "fi"},
				{DENMARK, "dk"}, {AUSTRIA, "at"}, {SWITZERLAND, "ch"}, {CZECHIA, "cz"}, {PORTUGAL, "pt"},
				{RUSSIA, "ru"}, {UKRAINE, "ua"}, {SAUDI_ARABIA, "sa"}, {UAE, "ae"}, {QATAR, "qa"},
				{KUWAIT, "kw"}, {BAHRAIN, "bh"}, {OMAN, "om"}, {EGYPT, "eg"}, {JORDAN, "jo"}, {ISRAEL, "il"},
				{IRAQ, "iq"}
		};
		// If an id were repeated in pairs, the later code would win, because put overwrites.
		for (String[] pair : pairs) {
			map.put(pair[0], pair[1]);
		}
		geonameIdToCountryCode = Collections.unmodifiableMap(map);
	}

	/**
	 * Private so that the class is never instantiated.
	 */
	private LocationConstants() {
	}

	public static boolean isForecaEuropeanRadarCountry(String countryId) {
		// A null id gives false without touching the set.
		return countryId != null && FORECA_EUROPEAN_RADAR_COUNTRIES.contains(countryId);
	}

	/**
	 * Countries with Foreca radar: Europe, Japan and Australia.
	 */
	public static boolean isForecaRadarCountry(String countryId) {
		// Null fails every clause, because equals with null is false. Example: GERMANY passes
		// through the first clause, JAPAN through the second, and US through none.
		return isForecaEuropeanRadarCountry(countryId) || JAPAN.equals(countryId) || AUSTRALIA.equals(countryId);
	}
}
