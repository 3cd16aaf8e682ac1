/*
 * Maps the stage day's season to a ground type: "snow" for the winter season id, "ground" for any
 * other.
 */
package yo.lib.gl.landscape2;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.location.climate.SeasonMap;

public class SeasonGroundHelper {


	public static String getGroundType(YoStageModel stageModel) {
		String seasonId = stageModel.getDay().getSeasonId();
		return SeasonMap.SEASON_WINTER.equals(seasonId) ? "snow" : "ground";
	}
}
