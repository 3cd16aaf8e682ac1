package yo.radar.foreca.api;

import g.b.f_2;
import g.b.i_2;
import g.b.o;
import g.b.s;
import g.b.t;
import g.b.w;
import g.b_2;

import okhttp3.ResponseBody;

import yo.radar.foreca.model.CapabilitiesData;
import yo.radar.foreca.model.TokenData;

public interface ForecaApi {

  /**
   * Path segments are filled in order z, x, y, time, id; the token goes into the Authorization
   * header.
   */
  @f_2(a = "api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
  @w
  b_2<ResponseBody> getTile(
      @s(a = "z") int zoom,
      @s(a = "x") int x,
      @s(a = "y") int y,
      @s(a = "time") String time,
      @s(a = "id") int id,
      @i_2(a = "Authorization") String token);

  @f_2(a = "api/v1/capabilities")
  b_2<CapabilitiesData> getCapabilities(@i_2(a = "Authorization") String token);

  /**
   * Credentials are sent as query parameters user and password.
   */
  @o(a = "authorize/token")
  b_2<TokenData> authorize(@t(a = "user") String user, @t(a = "password") String password);
}
