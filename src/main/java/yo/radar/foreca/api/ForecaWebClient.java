/*
 * Talks to the Foreca radar service synchronously through a Retrofit client. getCapabilities and
 * getTile first make sure a token exists via authenticate, then block on call.execute, so they
 * belong on worker threads such as the tile request executor. The token field is shared state that
 * the synchronized authenticate replaces when missing or expired. Failures are logged and returned
 * as null rather than thrown.
 */
package yo.radar.foreca.api;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import rs.lib.Engine;
import rs.lib.download.HttpLoader;

import yo.lib.utils.IoUtils;
import yo.radar.common.AppConstants;
import yo.radar.common.DebugLog;
import yo.radar.foreca.model.CapabilitiesData;
import yo.radar.foreca.model.TokenData;
import yo.radar.tile.RadarConfig;
import yo.skyeraser.utils.StreamUtils;

public class ForecaWebClient {

  public static final SimpleDateFormat DATE_FORMAT;

  static {
    // Fixed UTC and English locale keep the time path segment independent of device settings.
    // SimpleDateFormat is not thread-safe, so executor threads format with a copy of this instance.
    DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", new Locale("en"));
    DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  public static final String TAG = AppConstants.LOG_PREFIX + "::ForecaWebClient";

  /**
   * Built once per client from the configured host, Gson for JSON bodies and the HTTP client
   * shared through HttpLoader.
   */
  private final ForecaApi api = new Retrofit.Builder()
      .baseUrl(RadarConfig.getInstance().getHost())
      .addConverterFactory(GsonConverterFactory.create())
      .client(HttpLoader.getSharedClient())
      .build()
      .create(ForecaApi.class);

  /**
   * Null until authenticate succeeds; authenticate also sets it back to null while fetching a
   * replacement, which is why getTile works from a local copy.
   */
  private TokenData token;

  private Context context;

  private boolean offline = false;

  public ForecaWebClient() {
    context = Engine.getInstance().getContext();
  }

  public CapabilitiesData getCapabilities() {
    CapabilitiesData caps = null;
    // An existing token is used here without an expiry check; a rejected token shows up as the 401
    // branch below.
    if (token == null && !authenticate()) {
      return caps;
    }

    if (offline) {
      return loadCapabilitiesFromAssets();
    }

    // The refresh-token field holds the ready header value, "Bearer " plus the access token, set
    // in authenticate.
    Call<CapabilitiesData> call = api.getCapabilities(token.getRefreshToken());
    DebugLog.verbose(TAG, "getCapabilities: %s", call.request().url());

    try {
      Response<CapabilitiesData> resp = call.execute();
      logRequest("caps");
      if (resp == null) {
        DebugLog.error(TAG, "getCapabilities: resp null");
        return null;
      }

      DebugLog.verbose(TAG, "getCapabilities: resp code=%d", resp.code());
      if (resp.isSuccessful()) {
        caps = resp.body();
      } else if (resp.code() == 401) {// re-authenticate
        // This call still returns null; a later call picks up any new token, and authenticate only
        // fetches again once the stored token has expired by its own clock.
        authenticate();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }


    return caps;
  }

  private CapabilitiesData loadCapabilitiesFromAssets() {
    CapabilitiesData data = null;
    InputStream is = null;
    try {
      is = context.getAssets().open("radar/capabilities_response.json");
      byte[] jsonBytes = StreamUtils.readBytes(is);
      String json = new String(jsonBytes);
      data = new Gson().fromJson(json, CapabilitiesData.class);
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      IoUtils.closeSilently(is);
    }

    return data;
  }

  public byte[] getTile(int x, int y, int zoom, int tileId, long timestamp) {
    byte[] tileData = null;

    TokenData currentToken = token;
    // The field is read once into a local so a concurrent authenticate nulling it cannot cause a
    // null dereference mid-call; if no token exists even after authenticating, null is returned.
    if (currentToken == null && (!authenticate() || (currentToken = token) == null)) {
      return tileData;
    }

    Date date = new Date(timestamp);
    // For example, timestamp 0 becomes 1970-01-01T00:00:00Z.
    String timeParam = ((SimpleDateFormat) DATE_FORMAT.clone()).format(date);
    Call<ResponseBody> call = api.getTile(zoom, x, y,
        timeParam,
        tileId, currentToken.getRefreshToken());
    try {
      DebugLog.verbose(TAG, "getTile: %s", call.request().url());

      Response<ResponseBody> resp = call.execute();
      logRequest("tile");
      String url = String.format("x=%d, y=%d, z=%d, id=%d %s", x, y, zoom, tileId, timeParam);

      if (resp == null) {
        DebugLog.error(TAG, "getTile: %s resp null", url);
        return null;
      }

      DebugLog.verbose(TAG, "getTile: resp code=%d for %s", resp.code(), url);
      if (resp.isSuccessful()) {
        // Reads the whole streamed body into memory.
        tileData = resp.body().bytes();
      } else {
        if (resp.code() == 400) { // treated as an empty tile
          return new byte[]{};
        } else if (resp.code() == 401) {// re-authenticate
          authenticate();
        }

        DebugLog.verbose(TAG, "getTile: error=%s", resp.errorBody().string());
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    return tileData;
  }

  /**
   * Synchronized so concurrent tile requests run at most one token fetch at a time; a present,
   * unexpired token returns true with no network call. The configured key and path are sent as
   * user and password.
   */
  private synchronized boolean authenticate() {
    if (token == null || !isTokenValid()) {
      token = null;
      boolean success = false;
      Call<TokenData> call = api.authorize(RadarConfig.getInstance().getKey(), RadarConfig.getInstance().getPath());
      try {
        HttpUrl url = call.request().url();
        // Only scheme, host and path segments are logged, leaving out the query string that
        // carries the credentials.
        StringBuilder urlStr = new StringBuilder();
        urlStr.append(url.scheme()).append("://").append(url.host());
        for (int i = 0; i < url.pathSize(); i++) {
          urlStr.append("/").append(url.pathSegments().get(i));
        }
        DebugLog.verbose(TAG, "authenticate: %s", urlStr.toString());

        Response<TokenData> resp = call.execute();
        logRequest("auth");
        if (resp == null) {
          DebugLog.error(TAG, "authenticate: resp null");
          return false;
        }

        DebugLog.verbose(TAG, "authenticate: resp code=%d", resp.code());
        success = resp.isSuccessful();
        if (success) {
          TokenData token = resp.body();
          token.fetchedAt = System.currentTimeMillis();
          token.setRefreshToken("Bearer " + token.getAccessToken());
          this.token = token;
        } else {
          DebugLog.error(TAG, "authenticate: error");
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      return success;
    } else {
      return true;
    }
  }

  /**
   * Valid while the seconds since fetchedAt stay below expiresIn: fetched 90000 ms ago with
   * expiresIn 3600 gives 90 < 3600, so valid. Callers must check token for null first.
   */
  private boolean isTokenValid() {
    return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - this.token.fetchedAt) < token.expiresIn;
  }

  /**
   * Sends the same radar_foreca event with action=download after every executed request.
   */
  private void logRequest(String requestName) {
    Bundle params = new Bundle();
    params.putString("action", "download");
    Engine.getInstance().firebaseAnalytics.logEvent("radar_foreca", params);
  }
}
