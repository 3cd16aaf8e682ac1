/*
 * Holds the per-view settings of a landscape manifest (photo credits, description, entrance mode,
 * sky and horizon levels, size, rotation, and optional depth and parallax data) and converts them
 * to and from JSON. readJson overwrites every field except the id from the given object and fills
 * defaults for absent keys. writeJson puts back the photo credits, description, entrance mode,
 * outline blur flag, rotation, sky flag and, when set, the size and levels. Many accessors are
 * synchronized on the instance, so they do not interleave with a JSON read or write in progress.
 * The owning LandscapeManifest is consulted only for its format version.
 */
package yo.lib.gl.stage.landscape;

import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.FloatRange;
import rs.lib.json.JsonUtil;
import rs.lib.util.ObjectUtils;

public class LandscapeViewManifest {

    /**
     * Delayed is the default entrance mode, and it is also what a missing or "delayed" entrance
     * key reads as.
     */
    public static final int ENTRANCE_DELAYED = 0;
    public static final int ENTRANCE_INSTANT = 1;

    private DepthInfo myDepthInfo;
    private String myDescription;
    private String myId;
    private ParallaxInfo myParallaxInfo;
    private String myPhotoAuthor;
    private String myPhotoSource;
    private String myPhotoUrl;
    private int myRotation;
    private FloatRange mySkyLevelRange;

    private boolean myIsOutlineBlurRequired = false;
    private int myEntranceMode = ENTRANCE_DELAYED;
    /**
     * -1 marks width, height, horizon level and HUD conflict level as unset, and writeJson omits
     * any of these still at -1.
     */
    private int myWidth = -1;
    private int myHeight = -1;

    private int myHorizonLevel = -1;
    private int myHudConflictLevel = -1;
    private boolean myWantSky = true;
    private final LandscapeManifest myManifest;

    public LandscapeViewManifest(LandscapeManifest manifest){
        myManifest = manifest;
    }

    public synchronized void writeJson(JSONObject json) {
        JsonUtil.putString(json, "photoAuthor", myPhotoAuthor);
        JsonUtil.putString(json, "photoUrl", myPhotoUrl);
        JsonUtil.putString(json, "photoSource", myPhotoSource);
        JsonUtil.putString(json, "description", myDescription);

        JsonUtil.putString(json, "entrance", entranceModeToString(myEntranceMode));
        JsonUtil.putBoolean(json, "outlineBlurRequired", myIsOutlineBlurRequired);
        JsonUtil.putInt(json, "rotation", myRotation);

        JsonUtil.putBoolean(json, "wantSky", myWantSky);
        if (myHorizonLevel != -1) JsonUtil.putInt(json, "horizonLevel", myHorizonLevel);
        if (myHudConflictLevel != -1) JsonUtil.putInt(json, "hudConflictLevel", myHudConflictLevel);
        if (myWidth != -1) JsonUtil.putInt(json, "width", myWidth);
        if (myHeight != -1) JsonUtil.putInt(json, "height", myHeight);
    }

    /**
     * Maps delayed to null and instant to "instant"; any other mode throws
     * IllegalArgumentException.
     */
    private String entranceModeToString(int mode){
        String modeString;
        if (myEntranceMode == ENTRANCE_DELAYED) {
            modeString = null;
        }
        else if (myEntranceMode == ENTRANCE_INSTANT ) {
            modeString = "instant";
        }
        else {
            throw new IllegalArgumentException("unexpected mode=" + mode);
        }
        return modeString;
    }

    /**
     * Accepts null or "delayed" as delayed and "instant" as instant; any other string throws, so
     * readJson stops partway with the earlier fields already overwritten.
     */
    private int entranceModeFromString(String modeString){
        int mode = 0;
        if (modeString == null) {
            mode = ENTRANCE_DELAYED;
        }
        else if ("instant".equals(modeString)) {
            mode = ENTRANCE_INSTANT;
        }
        else if ("delayed".equals(modeString)){
            mode = ENTRANCE_DELAYED;
        }
        else {
            throw new IllegalArgumentException("unexpected mode=" + modeString);
        }
        return mode;
    }

    public synchronized void readJson(JSONObject json) {
        // A null object leaves every field as it was.
        if (json == null) return;

        myDescription = JsonUtil.getString(json,"description");
        // Absent description and photo source become empty strings, so their getters return
        // non-null after a read.
        if (myDescription == null) myDescription = "";

        myPhotoSource = JsonUtil.getString(json,"photoSource");
        if (myPhotoSource == null) myPhotoSource = "";

        myPhotoAuthor = JsonUtil.getStringOrDefault(json, "photoAuthor", "");
        myPhotoUrl = JsonUtil.getStringOrDefault(json, "photoUrl", "");

        myEntranceMode = entranceModeFromString(JsonUtil.getStringOrDefault(json, "entrance", null));
        myIsOutlineBlurRequired = JsonUtil.getBoolean(json, "outlineBlurRequired", false);
        myRotation = JsonUtil.getInt(json, "rotation", 0);

        // Without a "wantSky" key the legacy "hasSky" key decides; without both the view keeps the sky.
        myWantSky = true;
        if (json.has("wantSky")) {
            myWantSky = JsonUtil.getBoolean(json, "wantSky", true);
        }
        else {
            // falls back to the legacy "hasSky" key
            myWantSky = JsonUtil.getBoolean(json, "hasSky", true);
        }
        // Missing levels and sizes read as -1, the unset marker.
        myHorizonLevel = JsonUtil.getInt(json, "horizonLevel", -1);
        myHudConflictLevel = JsonUtil.getInt(json, "hudConflictLevel", -1);
        myWidth = JsonUtil.getInt(json, "width", -1);
        myHeight = JsonUtil.getInt(json, "height", -1);

        JSONObject rangeObject = JsonUtil.getObject(json, "skyLevelRange");
        // A range is built only when both "min" and "max" are numbers; {"min": 0.2} alone gives a
        // null range.
        mySkyLevelRange = parseRange(rangeObject);

        // Depth and parallax infos stay null when their keys are absent.
        myDepthInfo = readDepthMapJson(json, "depthMap");
        myParallaxInfo = readParallaxMapJson(json, "parallaxMap");
    }

    private DepthInfo readDepthMapJson(JSONObject json, String key) {
        DepthInfo info = null;
        JSONObject depthMapJson = JsonUtil.getObject(json, key);
        if (depthMapJson != null) {
            info = new DepthInfo();
            info.readJson(depthMapJson);
        }
        return info;
    }

    private ParallaxInfo readParallaxMapJson(JSONObject json, String key) {
        ParallaxInfo info = null;
        JSONObject parallaxJson = JsonUtil.getObject(json, key);
        if (parallaxJson != null) {
            info = new ParallaxInfo();
            info.readJson(parallaxJson);
        }
        return info;
    }

    public void setId(String id) {
        myId = id;
    }

    public String getId() {
        return myId;
    }

    public String getDescription() {
        return myDescription;
    }

    public synchronized void setDescription(String description) {
        myDescription = description;
    }

    public String getPhotoSource() {
        return myPhotoSource;
    }

    public synchronized void setPhotoSource(String source) {
        myPhotoSource = source;
    }

    public String getPhotoAuthor() {
        return myPhotoAuthor;
    }

    public void setPhotoAuthor(String author) {
        myPhotoAuthor = author;
    }

    public String getPhotoUrl() {
        return myPhotoUrl;
    }

    public void setPhotoUrl(String value) {
        myPhotoUrl = value;
    }

    public int getEntranceMode() {
        return myEntranceMode;
    }

    public boolean isOutlineBlurRequired() {
        // Manifests below format version 2 always report outline blur as required, whatever the
        // stored flag; a version 1 manifest with the flag false still returns true.
        return myManifest.getFormatVersion() < 2 ? true : myIsOutlineBlurRequired;
    }

    public void setOutlineBlurRequired(boolean required) {
        if (myIsOutlineBlurRequired != required) {
            myIsOutlineBlurRequired = required;
        }
    }

    public synchronized void setWantSky(boolean value) {
        myWantSky = value;
    }

    public synchronized boolean wantSky() {
        return myWantSky;
    }

    public synchronized int getWidth() {
        return myWidth;
    }

    public synchronized void setWidth(int value) {
        if (myWidth != value) {
            myWidth = value;
        }
    }

    public synchronized int getHeight() {
        return myHeight;
    }

    public synchronized void setHeight(int value) {
        if (myHeight != value) {
            myHeight = value;
        }
    }

    public synchronized FloatRange getSkyLevelRange() {
        return mySkyLevelRange;
    }

    public synchronized void setHorizonLevel(int value) {
        ObjectUtils.check(value >= 0, "Invalid level value " + value);
        myHorizonLevel = value;
        if (myHorizonLevel < 0) {
            AppLog.recordException(new IllegalArgumentException("Invalid horizon level " + value));
            myHorizonLevel = 0;
        }
    }

    public synchronized int getHorizonLevel() {
        return myHorizonLevel;
    }

    public synchronized int getHudConflictLevel() {
        return myHudConflictLevel;
    }

    private synchronized FloatRange parseRange(JSONObject rangeObject) {
        FloatRange result = null;
        if (rangeObject != null) {
            float min, max;
            min = JsonUtil.getFloatOrNaN(rangeObject, "min");
            max = JsonUtil.getFloatOrNaN(rangeObject, "max");
            if (!Float.isNaN(min) && !Float.isNaN(max)) {
                result = new FloatRange(min, max);
            }
        }
        return result;
    }

    public synchronized boolean isHorizonLevelSet() {
        // Any value of 0 or more counts as set; resetHorizonLevel restores the -1 unset marker.
        return myHorizonLevel >= 0;
    }

    public void resetHorizonLevel() {
        myHorizonLevel = -1;
    }

    public int getRotation() {
        return myRotation;
    }

    public void setRotation(int value) {
        myRotation = value;
    }

    /**
     * Applies one 360 correction: 350 + 20 = 370 becomes 10, and 10 - 30 = -20 becomes 340, while
     * exactly 360 is kept; results stay within 0..360 when the start is in that range and the
     * delta is at most one turn.
     */
    public void rotate(int delta) {
        myRotation += delta;
        if (myRotation > 360) {
            myRotation -= 360;
        } else if (myRotation < 0) {
            myRotation += 360;
        }
    }

    public DepthInfo getDepthInfo() {
        return myDepthInfo;
    }
    public ParallaxInfo getParallaxInfo() {
        return myParallaxInfo;
    }
}
