package yo.radar.foreca.api;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;

import g.b_2;
import g.r;
import g.s;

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
    // SimpleDateFormat is not thread-safe, and this shared instance is used from executor threads.
    DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", new Locale("en"));
    DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  public static final String TAG = AppConstants.LOG_PREFIX + "::ForecaWebClient";

  private final ForecaApi api = new s.a_2()
      .a(RadarConfig.getInstance().getHost())
      .a(g.a.a.a_2.a())
      .a(HttpLoader.getSharedClient())
      .a()
      .a(ForecaApi.class);

  private TokenData token;

  private Context context;

  private boolean offline = false;

  public ForecaWebClient() {
    context = Engine.getInstance().getContext();
  }

  public CapabilitiesData getCapabilities() {
    CapabilitiesData caps = null;
    // Authenticates lazily on first use; a failed login returns null.
    if (token == null && !authenticate()) {
      return caps;
    }

    // Checked only after authentication, so offline mode still needs a token.
    if (offline) {
      return loadCapabilitiesFromAssets();
    }

    b_2<CapabilitiesData> call = api.getCapabilities(token.getRefreshToken());
    DebugLog.verbose(TAG, "getCapabilities: %s", call.e().a());

    try {
      r<CapabilitiesData> resp = call.a();
      logRequest("caps");
      if (resp == null) {
        DebugLog.error(TAG, "getCapabilities: resp null");
        return null;
      }

      DebugLog.verbose(TAG, "getCapabilities: resp code=%d", resp.a());
      if (resp.c()) {
        caps = resp.d();
      } else if (resp.a() == 401) {// re-authenticate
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

    // An expired token is not checked here; only a 401 answer or a null token triggers
    // authenticate().
    if (token == null && !authenticate()) {
      return tileData;
    }

    Date date = new Date(timestamp);
    String timeParam = DATE_FORMAT.format(date);
    b_2<ResponseBody> call = api.getTile(zoom, x, y,
        timeParam,
        tileId, token.getRefreshToken());
    try {
      DebugLog.verbose(TAG, "getTile: %s", call.e().a());

      r<ResponseBody> resp = call.a();
      logRequest("tile");
      String url = String.format("x=%d, y=%d, z=%d, id=%d %s", x, y, zoom, tileId, timeParam);

      if (resp == null) {
        DebugLog.error(TAG, "getTile: %s resp null", url);
        return null;
      }

      DebugLog.verbose(TAG, "getTile: resp code=%d for %s", resp.a(), url);
      if (resp.c()) {
        tileData = resp.d().bytes();
      } else {
        // HTTP 400 returns an empty array instead of null, and the tile request treats it as a
        // failure.
        if (resp.a() == 400) { // treated as an empty tile
          return new byte[]{};
        } else if (resp.a() == 401) {// re-authenticate
          authenticate();
        }

        DebugLog.verbose(TAG, "getTile: error=%s", resp.e().g());
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    return tileData;
  }

  /**
   * Synchronized so concurrent tile loads do not log in at once; it returns true at once if the
   * cached token is still valid.
   */
  private synchronized boolean authenticate() {
    if (token == null || !isTokenValid()) {
      // The old token is cleared first, so a failed login leaves token null and the next call
      // retries.
      token = null;
      boolean success = false;
      b_2<TokenData> call = api.authorize(RadarConfig.getInstance().getKey(), RadarConfig.getInstance().getPath());
      try {
        HttpUrl url = call.e().a();
        StringBuilder urlStr = new StringBuilder();
        urlStr.append(url.b()).append("://").append(url.f());
        for (int i = 0; i < url.h(); i++) {
          urlStr.append("/").append(url.k().get(i));
        }
        DebugLog.verbose(TAG, "authenticate: %s", urlStr.toString());

        r<TokenData> resp = call.a();
        logRequest("auth");
        if (resp == null) {
          DebugLog.error(TAG, "authenticate: resp null");
          return false;
        }

        DebugLog.verbose(TAG, "authenticate: resp code=%d", resp.a());
        success = resp.c();
        if (success) {
          TokenData token = resp.d();
          token.fetchedAt = System.currentTimeMillis();
          // The Authorization header value is kept in the refresh-token field as "Bearer " plus
          // the access token.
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

  private boolean isTokenValid() {
    // expiresIn is in seconds; e.g. fetched 3599000 ms ago with expiresIn 3600 is still valid.
    return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - this.token.fetchedAt) < token.expiresIn;
  }

  private void logRequest(String requestName) {
    Bundle params = new Bundle();
    params.putString("action", "download");
    // requestName is not sent; every request logs the same event.
    Engine.getInstance().analytics.logEvent("radar_foreca", params);
  }
}
