package yo.lib.model.landscape.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import yo.lib.model.landscape.api.model.ServerShowcaseInfo;

/**
 * The landscape server's showcase API.
 */
public interface ShowcaseWebService {
	/**
	 * The whole showcase.
	 */
	@GET("showcase")
	Call<ServerShowcaseInfo> getShowcase();

	/**
	 * With versionOnly, just the version timestamp and group count, without groups.
	 */
	@GET("showcase")
	Call<ServerShowcaseInfo> getShowcase(@Query("version_only") boolean versionOnly);

	/**
	 * One showcase by id, with what changed since the given time (seconds).
	 */
	@GET("showcase/{id}")
	Call<ServerShowcaseInfo> getShowcase(@Path("id") int id, @Query("last_updated") int lastUpdatedTs);
}
