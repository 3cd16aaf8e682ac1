/*
 * Builds the query URL for the location suggestion search from a search text plus an optional
 * locale, build and client id. init must run before geti returns an instance.
 */
package yo.lib.model.server;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import rs.lib.AppLog;
import rs.lib.util.HexFormatter;

public class LocationServer {

	private static LocationServer ourInstance;
	
	private String myBuild;
	private ParamsProvider myParamsProvider;

	private LocationServer() {

	}

	public static LocationServer geti() {
		return ourInstance;
	}
	
	public static void init(Context context, ParamsProvider paramsProvider) {
		ourInstance = new LocationServer();
		try {
			// The versionName of the running package becomes the build parameter; if the lookup
			// fails it stays null and the parameter is left out.
			ourInstance.myBuild = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			ourInstance.myBuild = null;
		}
		ourInstance.myParamsProvider = paramsProvider;
	}

	public String composeLocationSearchUrl(String urlServer, String textFilter, String locale, int maxResponseCount, String citem) {
		String encTextFilter;
		try {
			encTextFilter = URLEncoder.encode(textFilter, "utf-8");
		} catch (UnsupportedEncodingException e) {
			AppLog.logException(e);
			return null;
		}
		boolean isCjk = HexFormatter.INSTANCE.containsCjk(textFilter);
		// Text with CJK characters adds min_term_length=1; any other text omits the parameter,
		// which -1 marks here.
		int minTermLength = isCjk ? 1 : -1;

		StringBuilder baseUrlBuf = new StringBuilder();
		baseUrlBuf.append(urlServer);
		//suggestion script
		baseUrlBuf.append("/cgi-bin/location_suggestion_search/index.pl/autocomplete");
		
		//term
		baseUrlBuf.append("?");
		baseUrlBuf.append("term=");
		baseUrlBuf.append(encTextFilter);
		
		//max response count
		baseUrlBuf.append("&");
		baseUrlBuf.append("max_response_count=");
		baseUrlBuf.append(maxResponseCount);
		
		//min term length
		if (minTermLength != -1) {
			baseUrlBuf.append("&");
			baseUrlBuf.append("min_term_length=");
			baseUrlBuf.append(minTermLength);
		}

		//locale
		if (locale != null) {
			baseUrlBuf.append("&lang=");
			baseUrlBuf.append(locale);
		}
	    
		//build
		if (!TextUtils.isEmpty(myBuild)) {
			baseUrlBuf.append("&build=");
			baseUrlBuf.append(myBuild);
		}
	    
		//user id
		String uid = myParamsProvider.getClientId();
		if (!TextUtils.isEmpty(uid)) {
			baseUrlBuf.append("&uid=");
			baseUrlBuf.append(uid);
		}
	    
		//citem
		if (!TextUtils.isEmpty(citem)) {
			baseUrlBuf.append("&citem=");
			baseUrlBuf.append(citem);
		}
		//output
		baseUrlBuf.append("&output=json&format=2");

		String url = baseUrlBuf.toString();

		return url;
	}
	
	public interface ParamsProvider {
		public String getClientId();
	}

}
