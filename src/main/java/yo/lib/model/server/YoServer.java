/*
 * Holds the base URL of the app's server together with extra query parameters, and builds its
 * world request URLs from them. instantiate creates the one shared instance that geti returns. It
 * also turns an "error" object in a server JSON reply into an Exception.
 */
package yo.lib.model.server;

import org.json.JSONObject;

import rs.lib.FifoMap;
import rs.lib.json.JsonUtil;
import rs.lib.locale.LocaleManager;

public class YoServer {

	private static String SCRIPT_PATH = "/cgi-bin/wimo/server/index.pl";
	private static YoServer ourInstance;

	private static final String TEST_SERVER_URL = "http://he2.skyapp.example";

	/**
	 * A value of 0 leaves version out of world requests; a value of 2 or more also adds the lang
	 * parameter.
	 */
	public int version = 0;

	private String myServerUrl;

	private FifoMap myParams;

	public static final String CITEM_FAVORITE_LOCATIONS = "favoriteLocations";

	public static final String CITEM_WALLPAPER = "wallpaper";

	public static final String CITEM_DAYDREAM = "daydream";

	public static final String CITEM_PROGRESS_WAIT_PAGE = "progressWaitPage";

	public static final String CITEM_NOTIFICATION = "notification";

	public static final String CITEM_CURRENT_PROVIDERS = "currentProviders";

	public static final String CITEM_RAIN_WARNING = "rainWarning";

	public static final String CITEM_APP = "app";

	public static final String CITEM_GEO_JOB = "geoJob";
	
	public static final String CITEM_WIDGET = "widget";

	public static final String CITEM_SKY_ERASER_PREVIEW = "skyEraserPreview";

	public static final String CITEM_TV_APP = "tvApp";

	public String locationServerUrl;

	public static YoServer instantiate(String serverUrl) {
		if (ourInstance != null) {
			throw new Error("Singleton can only be accessed through Singleton.getInstance()");
		}
		ourInstance = new YoServer(serverUrl);
		return ourInstance;
	}

	public YoServer(String serverUrl) {
		// A null URL falls back to the test server.
		myServerUrl = serverUrl == null ? TEST_SERVER_URL : serverUrl;
		myParams = new FifoMap();
	}

	/**
	 * Returns an Exception with the message "id=<id>, <text>", taken from the error object's "id"
	 * and "$t" fields, or null when the reply has no "error" key.
	 */
	public static Exception findServerSideError(JSONObject responseJson) {
		Exception error = null;
		if (responseJson.has("error")) {
			JSONObject errorJson = JsonUtil.getObject(responseJson, "error");
			String errorMessage = JsonUtil.getString(errorJson, "$t");
			String errorId = JsonUtil.getString(errorJson, "id");
			String msg = "id=" + errorId + ", " + errorMessage;
			return new Exception(msg);
		}

		return error;
	}
	
	public String getServerUrl() {
		return myServerUrl;
	}
	
	public void setServerUrl(String value) {
		myServerUrl = value;
	}

	public String getServerName() {
		String result = myServerUrl;

		int index = result.indexOf(".skyapp.example");
		if (index != -1) {
			result = result.substring(0, index);
		}
		
		index = result.indexOf("http://");
		if (index != -1) result = result.substring("http://".length());

		return result;

	}

	public StringBuilder formatBaseUrlForWorldRequest() {
		StringBuilder result = new StringBuilder();
		result.append(getServerScriptUrl()).append("?").append("request=world");
		// The version is read from the shared instance, not from this one.
		int version = YoServer.geti().version;
		if (version != 0) {
			result.append("&version=" + version);
		}
		for (Object key: myParams.getKeys()) {
			result.append("&").append(key).append("=").append(myParams.get(key));
		}
		
		if (version >= 2) {
			String locale = LocaleManager.getLocale();
			locale = LocaleManager.normalizeLocale(locale);
			if (locale != null) result.append("&lang=" + locale);
		}

		return result;
	}

	public String getServerScriptUrl() {
		return myServerUrl + SCRIPT_PATH;
	}

	public FifoMap getParams() {
		return myParams;
	}

	public static YoServer geti() {
		return ourInstance;
	}


}
