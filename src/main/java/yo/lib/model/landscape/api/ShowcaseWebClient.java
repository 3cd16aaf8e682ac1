/*
 * Fetches showcase info from a remote API through a Retrofit service, or from a bundled JSON asset
 * when the mock flag is set. The three public getters share one flow: build the call, log its URL,
 * then check the mock flag, the offline state and network availability in that order. Only after
 * those checks does the getter execute the request synchronously and return the body of a
 * successful response. A failed check, an unsuccessful response, or a caught IOException or
 * SecurityException gives null. Any other exception reaches the caller.
 */
package yo.lib.model.landscape.api;

import android.content.Context;

import com.google.android.gms.common.util.IOUtils;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.io.InputStream;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.download.HttpLoader;
import rs.lib.download.OfflineState;

import yo.lib.model.landscape.api.model.ServerShowcaseInfo;
import yo.lib.model.server.LandscapeServer;

public class ShowcaseWebClient {
	public static final String LOG_TAG = "ShowcaseWebClient";
	private final ShowcaseWebService myShowcaseWebService;
	/**
	 * Captured from the Engine singleton when the client is built; only the mock path uses it, to
	 * open assets.
	 */
	private Context myContext = Engine.getInstance().getContext();
	/**
	 * When true, every getter returns the asset-based showcase before any offline or network
	 * check, so the mock also works with no connection.
	 */
	private boolean myTestIsUsingMock = false;

	/**
	 * Sets the base URL from LandscapeServer, uses Gson to map JSON responses and reuses the
	 * shared HttpLoader client rather than creating a new one.
	 */
	public ShowcaseWebClient() {
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(LandscapeServer.showcaseApiUrl)
				.addConverterFactory(GsonConverterFactory.create())
				.client(HttpLoader.getSharedClient())
				.build();
		myShowcaseWebService = retrofit.create(ShowcaseWebService.class);
	}

	public ServerShowcaseInfo getShowcaseVersion() {
		Call<ServerShowcaseInfo> call = myShowcaseWebService.getShowcase(true);
		// call.request() builds the request without sending it, so the URL is logged even when the
		// method returns early.
		AppLog.logFormatted(LOG_TAG, "getShowcase: %s", call.request().url());
		if (myTestIsUsingMock) {
			return buildMockShowcase();
		}
		if (OfflineState.isOffline()) {
			AppLog.logTagged(LOG_TAG,"getShowcaseVersion: InternetAccessLock");
			return null;
		}
		if (!Engine.getInstance().isNetworkAvailable()) {
			AppLog.logTagged(LOG_TAG,"getShowcaseVersion: NOT connected");
			return null;
		}

		try {
			// execute() blocks the calling thread until a response arrives or an IOException is
			// thrown.
			Response<ServerShowcaseInfo> resp = call.execute();
			if (resp == null) {
				AppLog.logTagged(LOG_TAG, "getShowcase: resp null");
				return null;
			}
			AppLog.logFormatted(LOG_TAG,"getShowcase: resp code=%d", resp.code());

			// A non-2xx code is logged above and then falls through to the final null.
			if (resp.isSuccessful()) {
				return resp.body();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			// Recorded through AppLog rather than only printed; the method then returns null.
			AppLog.recordException(e);
		}
		return null;
	}

	/**
	 * Same flow as the other getters, passing id and lastUpdatedTs to the service, but its offline
	 * and no-network exits write no log line.
	 */
	public ServerShowcaseInfo getShowcase(int id, int lastUpdatedTs) {
		Call<ServerShowcaseInfo> call = myShowcaseWebService.getShowcase(id, lastUpdatedTs);
		AppLog.logFormatted(LOG_TAG, "getShowcase: %s", call.request().url());
		if (myTestIsUsingMock) {
			return buildMockShowcase();
		}

		if (OfflineState.isOffline()) {
			return null;
		}

		if (!Engine.getInstance().isNetworkAvailable()) {
			return null;
		}

		try {
			Response<ServerShowcaseInfo> resp = call.execute();
			if (resp == null) {
				AppLog.logTagged(LOG_TAG, "getShowcase: resp null");
				return null;
			}
			AppLog.logFormatted(LOG_TAG,"getShowcase: resp code=%d", resp.code());

			if (resp.isSuccessful()) {
				return resp.body();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			AppLog.recordException(e);
		}
		return null;
	}

	public ServerShowcaseInfo getShowcase() {
		Call<ServerShowcaseInfo> call = myShowcaseWebService.getShowcase();
		AppLog.logFormatted(LOG_TAG, "getShowcase: %s", call.request().url());
		if (myTestIsUsingMock) {
			return buildMockShowcase();
		}
		if (OfflineState.isOffline()) {
			AppLog.logTagged(LOG_TAG, "getShowcaseVersion: InternetAccessLock");
			return null;
		}

		if (!Engine.getInstance().isNetworkAvailable()) {
			AppLog.logTagged(LOG_TAG, "getShowcaseVersion: NOT connected");
			return null;
		}

		try {
			Response<ServerShowcaseInfo> resp = call.execute();
			if (resp == null) {
				AppLog.logTagged(LOG_TAG, "getShowcase: resp null");
				return null;
			}
			AppLog.logFormatted(LOG_TAG,"getShowcase: resp code=%d", resp.code());

			if (resp.isSuccessful()) {
				return resp.body();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			AppLog.recordException(e);
		}
		return null;
	}

	/**
	 * Reads the asset into bytes, decodes them with the platform default charset and parses them
	 * with Gson; an IOException while reading gives null.
	 */
	private ServerShowcaseInfo buildMockShowcase() {
		try {
			InputStream is = myContext.getAssets().open("showcase/showcase.json");
			byte[] bytes = IOUtils.toByteArray(is);
			String json = new String(bytes);
			return new Gson().fromJson(json, ServerShowcaseInfo.class);
		} catch (IOException e) {
			return null;
		}
	}
}
