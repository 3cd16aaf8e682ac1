/*
 * Holds plain public flags that YoStageModel and its sub-models set between dispatches. Listeners
 * read them to decide what to update, and momentModelDelta lets them see the finer moment change
 * behind weather or day flags.
 */
package yo.lib.gl.stage.model;

import yo.lib.model.location.moment.MomentModelDelta;

/**
 * What changed in the stage model since its last dispatch. "all" means everything is to be
 * re-read; momentModelDelta is the moment model change that caused this delta, if any.
 */
public class YoStageModelDelta {
    public boolean all;
    public boolean light;
    public boolean air;
    public boolean weather;
    public boolean day;
    public boolean thunder;
    public boolean fun;
    public boolean animatePhotoLandscapes;
    public MomentModelDelta momentModelDelta;

    @Override
    public String toString() {
        // Leaves out animatePhotoLandscapes, so that flag never shows in logs.
        return "all=" + all + ", light=" + light + ", air=" + air + ", weather=" + weather + ", day=" + day
                + ", thunder=" + thunder + ", fun=" + fun + ", momentModelDelta=" + momentModelDelta;
    }
}
