/*
 * Pairs a landscape's info with one view manifest; the view id and the night check are read from
 * the manifest, so setManifest must be called before getId or isNight.
 */
package yo.lib.gl.stage.landscape;

public class LandscapeViewInfo {

    /**
     * View id of the night view
     */
    public static String ID_NIGHT = "night";
    private final LandscapeInfo myInfo;
    private LandscapeViewManifest myManifest;

    public LandscapeViewInfo(LandscapeInfo info){
        myInfo = info;
    }

    public String getId() {
        return myManifest.getId();
    }

    public LandscapeViewManifest getManifest() {
        return myManifest;
    }

    public void setManifest(LandscapeViewManifest manifest) {
        myManifest = manifest;
    }

    public LandscapeInfo getLandscapeInfo() {
        return myInfo;
    }

    /**
     * A view counts as night only when its manifest id equals "night"; a null id gives false.
     */
    public boolean isNight() {
        String id = getId();
        return ID_NIGHT.equals(id);
    }

    public static class OrientationInfo {
        public LandscapeTransform transform;

        /**
         * Gives the copy its own LandscapeTransform, so changing one copy's transform leaves the
         * other unchanged; a null transform stays null.
         */
        public OrientationInfo copy(){
            OrientationInfo result = new OrientationInfo();
            if (this.transform != null) result.transform = new LandscapeTransform(this.transform);
            return result;
        }
    }
}
