package yo.lib.gl.stage.model;

import rs.lib.color.AlphaColor;
import rs.lib.color.ColorUtils;

import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SunLevelToAirColorInterpolator;
import yo.lib.gl.stage.sky.model.SunLevelToMistColor;

public final class AirModel {

    /**
     * Mist coefficient of clean air, covering 50% at 7 km.
     */
    public static float CLEAN_AIR_K = (float)-Math.log(0.5)/7000f;

    private YoStageModel myModel;

    /**
     * Mist coefficient derived from the air visibility.
     */
    private float myMistK = 0;

    /**
     * Air color, mixed from the sun level color, mist cover and overcast sky.
     */
    public int airColor = 0xffffff;

    private SunLevelToAirColorInterpolator mySunLevelToAirColorInterpolator = new SunLevelToAirColorInterpolator();

    /**
     * Mist color, mixed from the sun level color and overcast sky.
     */
    public int mistColor = 0xffffff;

    public AirModel(YoStageModel model) {
        this.myModel = model;
    }

    public void dispose() {

    }

    void onMomentModelChange(){
        updateMistK();
        updateAirColor();
    }

    void onThunderChange() {
        myModel.requestDelta().air = true;
        updateMistColor();
        updateAirColor();
    }

    public AlphaColor distanceAlphaColor(float distance){
        return new AlphaColor(airColor, distanceAirAlpha(distance));
    }

    public float distanceAirAlpha(float distance){
        // Air alpha never falls below the clean-air coefficient. With no mist, objects at 7 km are
        // still 50% covered.
        float k = myMistK > CLEAN_AIR_K ? myMistK : CLEAN_AIR_K;
        return (float)(1 - Math.exp(-k * distance));
    }

    public int findDistanceMistCover(float distance){
        // The cover alpha is clamped to 0..255 before it is shifted into the top byte. At 1 −
        // exp(−k·d) = 0.5 the alpha is 127.
        int i = (int)((1f - Math.exp(-myMistK * distance))*255.0);
        if (i < 0) i = 0;
        if (i > 255) i = 255;
        // The mist color's own alpha bits are assumed to be clear, because the cover alpha is
        // added rather than OR-ed into them.
        return (i << 24) + mistColor;
    }

    public int findDistanceAirCover(float distance){
        float k = Math.max(CLEAN_AIR_K, myMistK);
        int i = (int)((1f - Math.exp(-k * distance))*255.0);
        if (i < 0) i = 0;
        if (i > 255) i = 255;
        return (i<<24)+airColor;
    }

    /**
     * Both light and air deltas are raised only when the color actually changes.
     */
    public void updateMistColor(){
        int c = computeMistColor();
        if(mistColor!=c){
            mistColor = c;
            myModel.requestDelta().light = true;
            myModel.requestDelta().air = true;
        }
    }

    private int computeMistColor(){
        int lc = myModel.light.getOvercastSheetLightColor();
        int sc = ColorUtils.multiply(SkyModel.BOTTOM_OVERCAST_COLOR, lc);
        double sunLevel = myModel.momentModel.astro.sunMoonState.sunPosition.elevation;
        int mc = ((Integer)SunLevelToMistColor.instance.get((float)sunLevel));

        // mix clear and overcast sky
        float overcastPhase = myModel.momentModel.weather.sky.getOvercastTransitionPhase();

        return ColorUtils.lerp(mc, sc, overcastPhase);
    }

    /**
     * The summary airy covering density of atmosphere from 0 (no mist) to infinity (100% mist).
     */
    public float getMistK() {
        return myMistK;
    }

    private void updateMistK() {
        float v = computeMistK(getAirVisibilityM());
        // Exact float comparison, so any change in visibility marks light and air as changed.
        if( myMistK!=v){
            myMistK = v;
            YoStageModelDelta delta = myModel.requestDelta();
            delta.light = true;
            delta.air = true;
        }
    }

    /**
     * Returns air mist coefficient, such that the mist covers 50% at the visibility distance.
     * Unknown (NaN) visibility means no mist.
     * @param visibilityM meters
     */
    public static float computeMistK(float visibilityM) {
        if(Float.isNaN(visibilityM)) return 0;
        // Zero visibility is treated as 1 m to avoid division by zero. This gives k ≈ 0.69, so the
        // cover is almost full within a few meters.
        if(visibilityM==0) visibilityM = 1;
        return (float)-Math.log(0.5f)/visibilityM;
    }

    private void updateAirColor() {
        int c = computeAirColor();
        if (airColor != c) {
            airColor = c;
            YoStageModelDelta delta = myModel.requestDelta();
            delta.light = true;
            delta.air = true;
        }
    }

    private int computeAirColor() {
        int lc = myModel.light.getOvercastSheetLightColor();
        int sc = ColorUtils.multiply(SkyModel.BOTTOM_OVERCAST_COLOR, lc);
        double sunLevel = myModel.momentModel.astro.sunMoonState.sunPosition.elevation;
        int mc = ((Integer) mySunLevelToAirColorInterpolator.get((float) sunLevel)).intValue();
        // Mist cover at 7 km is composited over the sun-level air color, so denser mist pulls the
        // air color toward the mist color.
        mc = ColorUtils.alphaComposite(mc, findDistanceMistCover(7000f));

        // mix clear and overcast sky
        float overcastPhase = myModel.momentModel.weather.sky.getOvercastTransitionPhase();

        return ColorUtils.lerp(mc, sc, overcastPhase);
    }

    public float getAirVisibilityM() {
        return myModel.momentModel.weather.visibility.resolveDistance();
    }

    /**
     * Compute mist color for distance, taking into account ground/sky lighting
     */
    public AlphaColor distanceMistAlphaColor(float distance){
        return distanceMistAlphaColor(distance, null);
    }

    /**
     * Compute mist color for distance, taking into account ground/sky lighting using cached AlphaColor instance
     */
    public AlphaColor distanceMistAlphaColor(float distance, AlphaColor cached){
        if(cached==null) cached = new AlphaColor();
        float alpha = (float)(1 - Math.exp(-myMistK * distance));
        cached.color = mistColor;
        cached.alpha = alpha;
        return cached;
    }

    /**
     * Compute mist cover for distance.
     * @return cover in #ARGB format.
     */
    public int distanceMistCover(float distance){
        // Unlike findDistanceMistCover, this density is not clamped. Mist coefficients and
        // distances are expected to be non-negative here.
        double density = 1 - Math.exp(-myMistK * distance);
        int cover = ((int)(density*255.0))<<24;
        return cover + mistColor;
    }
}
