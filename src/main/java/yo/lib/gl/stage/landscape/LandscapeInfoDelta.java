/*
 * Pairs one LandscapeInfo with an "all" flag that starts false and is set by whoever builds the
 * delta.
 */
package yo.lib.gl.stage.landscape;

/**
 * What changed in one LandscapeInfo since its last dispatch; "all" means it is to be re-read
 * whole (and stored again).
 */
public class LandscapeInfoDelta {
    public final LandscapeInfo info;
    /**
     * Public and mutable; it defaults to false.
     */
    public boolean all;

    public LandscapeInfoDelta(LandscapeInfo info) {
        this.info = info;
    }

    @Override
    public String toString() {
        return "id=" + info.getId() + ", all=" + all;
    }
}
