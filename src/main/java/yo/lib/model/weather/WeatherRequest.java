/*
 * Describes one weather request for a location: request kind, optional provider and station,
 * cache-bypass flags and extra server params. The constructor normalizes the location id and, when
 * the location's resolved ICAO differs from the server's, adds it to params.
 * resolveServerProviderId returns the explicit provider or falls back to the server info of a
 * location that must be in the location collection.
 */
package yo.lib.model.weather;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.AppLog;
import rs.lib.util.ObjectUtils;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;

public class WeatherRequest {
	public static final String CURRENT = "current";
	public static final String FORECAST = "forecast";
	public static final String NOWCASTING = "nowcasting";
	/**
	 * Lists only current and forecast; nowcasting is left out.
	 */
	public static final List<String> WEATHER_REQUESTS = new ArrayList<String>(Arrays.asList(new String[] { CURRENT, FORECAST }));
	public static final String ALL = "*";
	public static final String PROVIDER_DEFAULT   = "default";
	public static final String PROVIDER_METAR     = "metar";
	public static final String PROVIDER_METNO     = "yrno";
	public static final String PROVIDER_FORECA    = "foreca";
	public static final String PROVIDER_FORECA_NOWCASTING = "foreca-nowcasting";
	public static final String PROVIDER_NWS       = "nws";
	public static final String PROVIDER_OWM       = "owm";
	/**
	 * Extra parameters for the server; the constructor may add "icao".
	 */
	public Map<String, String> params;
	public boolean manual = false;
	public boolean ignoreLocalCache = false;
	public boolean ignoreHttpCache = true;
	public boolean ignoreServerCache = false;
	public String clientItem;
	public boolean background;
	private String myLocationId;
	private String myProviderId;
	private String myRequestId;
	private String myStationId;
	
	/**
	 * An id that is empty after normalization throws. A location missing from the collection
	 * leaves params empty, and a null resolved ICAO is only logged.
	 */
	public WeatherRequest (String locationId, String requestId) {
		locationId = LocationUtil.normalizeId(locationId);
		myLocationId = locationId;

		if ("".equals(locationId)) {
			throw new IllegalStateException("locationId is an empty string");
		}
		
		myRequestId = requestId;

		myProviderId = null;
		myStationId = null;

		params = new HashMap<String, String>();

		// pass the resolved icao to the server when it differs from the server's one
		LocationInfo li = LocationInfoCollection.geti().get(locationId);
		if (li != null) {
			String icao = li.getResolvedIcao();
			if (icao == null) {
				AppLog.logSevere("icao is null for id=" + locationId + ", trace...\n" + ObjectUtils.currentStackTrace());
			}
			else {
				ServerLocationInfo sli = li.getServerInfo();
				// The ICAO param is sent only when the resolved value differs from the one in the
				// server info.
				if (!li.getResolvedIcao().equals(sli.getIcao()))
					params.put("icao", li.getResolvedIcao());
			}
		}

	}
	
	/**
	 * Format is location/request, then /provider if set, station, the server-cache flag when true,
	 * and any params.
	 */
	@Override
	public String toString() {
		String s = getLocationId() + "/" + getRequestId();

		if (myProviderId != null) s+= "/" + myProviderId;
		if (getStationId() != null) {
			s += ", stationId=" +  getStationId();
		}
		if (ignoreServerCache) {
			s += ", ignoreServerCache=" + ignoreServerCache;
		}
		String sParams = AppLog.mapToString(params);
		if (sParams != null && !"".equals(sParams)) s+= "\nparams...\n" + sParams;
		return s;
	}

	public String getLocationId() {
		return myLocationId;
	}

	public void setLocationId(String id) {
		myLocationId = id;
	}

	public String getRequestId() {
		return myRequestId;
	}

	public void setRequestId(String id) {
		myRequestId = id;
	}

	/**
	 * Past ObjectUtils.check, an empty id is recorded as non-fatal and stored as null, so the
	 * request falls back to the location's server provider.
	 */
	public void setProviderId(String id) {
		boolean isEmpty = "".equals(id);
		ObjectUtils.check(!isEmpty, "providerId is empty string");
		if (isEmpty) {
			AppLog.recordNonFatal("WeatherRequest.setProviderId(), providerId is empty string", "this=" + this + ", stack...\n" + ObjectUtils.currentStackTrace());
			id = null;
		}
		myProviderId = id;
	}

	public String getProviderId() {
		return myProviderId;
	}

	/**
	 * An explicit provider wins; otherwise the location must be in the collection, else a
	 * Crashlytics key is set and it throws.
	 */
	public String resolveServerProviderId() {
		String string;

		if (myProviderId != null) {
			string = myProviderId;
		}
		else {
			if ("".equals(getLocationId())) {
				throw new IllegalStateException("myLocationId is an empty string");
			}

			LocationInfo info = LocationInfoCollection.geti().get(getLocationId());
			if (info == null) {
				Crashlytics.setString("myLocationId", getLocationId());
				throw new IllegalStateException("info missing");
			}
			ServerLocationInfo sli = info.getServerInfo();
			string = sli.getProviderId(getRequestId());
		}
		return string;
	}

	public String getStationId() {
		return myStationId;
	}

	public void setStationId(String stationId) {
		myStationId = stationId;
	}

}
