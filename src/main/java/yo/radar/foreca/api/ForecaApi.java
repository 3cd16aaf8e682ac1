/*
 * Declares the Retrofit endpoints ForecaWebClient calls: a tile image addressed by zoom, x, y,
 * formatted time and tile id, the capabilities document, and token authorization with credentials
 * as query parameters; the first two take the Authorization header value.
 */
package yo.radar.foreca.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import okhttp3.ResponseBody;

import yo.radar.foreca.model.CapabilitiesData;
import yo.radar.foreca.model.TokenData;

public interface ForecaApi {

  @GET("api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
  @Streaming
  Call<ResponseBody> getTile(
      @Path("z") int zoom,
      @Path("x") int x,
      @Path("y") int y,
      @Path("time") String time,
      @Path("id") int id,
      @Header("Authorization") String token);

  @GET("api/v1/capabilities")
  Call<CapabilitiesData> getCapabilities(@Header("Authorization") String token);

  @POST("authorize/token")
  Call<TokenData> authorize(@Query("user") String user, @Query("password") String password);
}
