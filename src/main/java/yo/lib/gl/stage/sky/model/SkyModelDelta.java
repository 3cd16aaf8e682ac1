/*
 * Plain public flags the sky model sets between dispatches. Sky parts read them in doSkyChange and
 * check stageDelta to react to stage changes as well.
 */
package yo.lib.gl.stage.sky.model;

import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * What changed in the sky model since its last dispatch: place, size, mist, and the stage model
 * delta that came with it (if any). "all" means everything.
 */
public class SkyModelDelta {
	public boolean all;
	public boolean location;
	public boolean size;
	public boolean mist;
	public YoStageModelDelta stageDelta;

	@Override
	public String toString() {
		return "all=" + all + ", location=" + location + ", size=" + size + ", mist=" + mist + ", stageDelta=" + stageDelta;
	}
}
