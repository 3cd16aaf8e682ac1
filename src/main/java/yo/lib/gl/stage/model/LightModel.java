/*
 * Derives the scene's light colors from sun and moon elevation and weather. These are the sun,
 * moon and ambient colors, the light color of clouds, and the overcast sheet light. On each moment
 * change, update recomputes the ambient color and sets the stage delta's light flag only when that
 * color changes. The overcast sheet color is cached behind a validity flag. Thunder changes and
 * invalidateOvercastSheetLight clear the flag, and the next getOvercastSheetLightColor call
 * rebuilds the cached color. The constructor reads momentModel.weather from the stage model, so
 * that model must exist first.
 */
package yo.lib.gl.stage.model;

import rs.lib.AppLog;
import rs.lib.astro.SunMoonState;
import rs.lib.color.ColorConverter;
import rs.lib.color.ColorUtils;
import rs.lib.color.HslColor;
import rs.lib.util.ObjectUtils;

import yo.lib.gl.stage.model.light.CloudLightForCleanSkyInterpolator;
import yo.lib.gl.stage.model.light.MoonLightInterpolator;
import yo.lib.gl.stage.model.light.OvercastSheetBrightnessInterpolator;
import yo.lib.gl.stage.model.light.SunlightColorInterpolator;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

public final class LightModel{
    public static final String MATERIAL_GROUND = "ground";
    public static final String MATERIAL_LIGHT = "light";
    public static final String MATERIAL_AIR_SNOW = "air_snow";
    public static final String MATERIAL_SNOW = "snow";
    public static float DEFAULT_SNOW_REFLECTION_RATIO = 1.5f;
    public static float DEFAULT_AIR_SNOW_REFLECTION_RATIO = 3.5f;
    public static float AIR_SNOW_REFLECTION_RATIO = 2.5f;
    public static float DESKTOP_DEFAULT_AIR_SNOW_REFLECTION_RATIO = 4.5f;
    /**
     * Base colors that computeOvercastLightColor and getOvercastSheetLightColor scale down by
     * brightness. The thunderstorm color replaces the normal one during a storm.
     */
    public static int NORMAL_OVERCAST_LIGHT_COLOR = 0xe8e8ff;
    public static int NORMAL_OVERCAST_SHEET_LIGHT_COLOR = 0xffffff;
    public static int THUNDERSTORM_LIGHT_COLOR = 0x888888;
    private YoStageModel myModel;
    private int mySunLightColor = 0xffffff;
    private int myMoonLightColor = 0xffffff;
    private int myAmbientLightColor = 0xffffff;
    private MomentWeather myWeather;
    /**
     * False means myOvercastSheetLightColor is stale. It starts false, so the first read computes
     * the color.
     */
    private boolean myValidOvercastSheetLight;
    /**
     * Lower bound for the lightness of the sun light color.
     */
    private float myMinimalAmbientLight = 0;
    private SunlightColorInterpolator mySunlightColorInterpolator;
    private MoonLightInterpolator myMoonLightInterpolator;
    private CloudLightForCleanSkyInterpolator myCloudLightForCleanSkyInterpolator;
    private OvercastSheetBrightnessInterpolator myOvercastSheetBrightnessInterpolator;
    private int myOvercastSheetLightColor = 0xffffff;
    /**
     * Reused scratch HSL for the sun color, so update allocates no HSL object per call.
     */
    private HslColor myTempHsl = new HslColor();
    private HslColor myTempHsl2 = new HslColor();

    public LightModel(YoStageModel model) {
        mySunlightColorInterpolator = new SunlightColorInterpolator();
        myMoonLightInterpolator = new MoonLightInterpolator();
        myCloudLightForCleanSkyInterpolator = new CloudLightForCleanSkyInterpolator();
        this.myOvercastSheetBrightnessInterpolator = new OvercastSheetBrightnessInterpolator();
        myModel = model;
        myWeather = myModel.momentModel.weather;
    }

    public void dispose() {
    }

    void onMomentModelChange(){
        update();
    }

    private void update() {
        SunMoonState ms = myModel.getAstro().sunMoonState;
        // When sun or moon positions are missing, the update is abandoned and the previous colors
        // stay in place.
        if(ms.sunPosition==null) {
            AppLog.logSevere("LightModel, myModel.astro.sunPosition missing");
            return;
        }
        if(ms.moon==null) {
            AppLog.logSevere("LightModel, moonPosition missing");
            return;
        }
        double sunLevel = ms.sunPosition.elevation;
        int sunColor = ((Integer)mySunlightColorInterpolator.get((float)sunLevel)).intValue();
        ColorConverter.rgbToHsl(sunColor, myTempHsl);
        // Lightness floor. For example, with a minimum of 0.2 and an interpolated sun color of
        // lightness 0.05, lightness is raised to 0.2 and the color rebuilt, keeping its hue.
        if(myTempHsl.getLightness() < myMinimalAmbientLight){
            myTempHsl.setLightness(myMinimalAmbientLight);
            sunColor = ColorConverter.hslToRgb(myTempHsl);
        }
        mySunLightColor = sunColor;

        double moonLevel = ms.moon.elevation;

        myMoonLightColor = ((Integer)myMoonLightInterpolator.get((float)moonLevel)).intValue();

        int lightColor = mySunLightColor;

        String clouds = myWeather.sky.clouds.getValue();
        // The moon color replaces the sun color only when the moon is above the horizon, the
        // clouds value is neither "clear" nor "fair", and the moon is brighter.
        if(moonLevel>0 && !ObjectUtils.equal(clouds, "clear") && !ObjectUtils.equal(clouds, "fair")){
            float sunLuminance = ColorUtils.luminance(mySunLightColor);
            float moonLuminance = ColorUtils.luminance(myMoonLightColor);
            if(moonLuminance > sunLuminance){
                lightColor = myMoonLightColor;
            }
        }

        // mix clear and overcast sky
        float overcastPhase = myWeather.sky.getOvercastTransitionPhase();
        if(overcastPhase != 0){
            // move light toward the overcast light color
            int c = computeOvercastLightColor();
            // A blend toward the overcast color. At phase 0.5 the result lies halfway between the
            // clear-sky color and the overcast color.
            lightColor = ColorUtils.lerp(lightColor, c, overcastPhase);
        }

        // A delta is requested only on a real change, so unchanged light triggers no redraw work.
        if(myAmbientLightColor != lightColor){
            myAmbientLightColor = lightColor;
            myModel.requestDelta().light = true;
        }
    }

    public void invalidateOvercastSheetLight(){
        myValidOvercastSheetLight = false;
    }

    /**
     * The sheet color depends on thunderstorm and flash state, so it is recomputed on the next
     * read and light is marked changed.
     */
    void onThunderChange(){
        myValidOvercastSheetLight = false;
        myModel.requestDelta().light = true;
    }

    private int computeOvercastLightColor(){
        int c = LightModel.NORMAL_OVERCAST_LIGHT_COLOR;
        float luminance = ColorUtils.luminance(mySunLightColor);
        boolean userCloudsSkyColor = myModel.getWeather().sky.thunderstorm.have();
        if(userCloudsSkyColor){
            c = THUNDERSTORM_LIGHT_COLOR;
        }
        // The overcast light is scaled by the sun color's luminance, reduced by the precipitation
        // adjustment.
        return ColorUtils.scale(c, adjustBrightnessWithPrecipitation(luminance));
    }

    public int getCloudsLightColor(){
        int c;
        // Overcast skies use a fixed bluish tint, darker during a thunderstorm, multiplied by the
        // sheet light. Otherwise the color comes from sun elevation alone.
        if(myWeather.sky.isOvercast()){
            c = 0xbcd5eb;
            if(myModel.getWeather().sky.thunderstorm.have()){
                c = 0xa3b9cc;
            }
            c = ColorUtils.multiply(c, getOvercastSheetLightColor());
        }
        else {
            double sunLevel = myModel.getAstro().sunMoonState.sunPosition.elevation;
            c = ((Integer)myCloudLightForCleanSkyInterpolator.get((float)sunLevel)).intValue();
        }
        return c;
    }

    public int getOvercastSheetLightColor(){
        if(!myValidOvercastSheetLight){
            myValidOvercastSheetLight = true;
            double sunLevel = myModel.getAstro().sunMoonState.sunPosition.elevation;
            float brightness = adjustBrightnessWithPrecipitation((Float)myOvercastSheetBrightnessInterpolator.get((float)sunLevel));
            int c = LightModel.NORMAL_OVERCAST_SHEET_LIGHT_COLOR;
            if(myModel.getWeather().sky.thunderstorm.have()) {
                // make sure that flash will lighten the sky
                c = ColorUtils.scale(c, sunLevel>3 ? Math.min(0.6f, brightness):brightness);
                if(myModel.thunder.isFlash()) {
                    // Flash blend strength is at least 0.5, plus the flash cover alpha, clamped to
                    // 1.
                    float alpha = 0.5f + myModel.thunder.findFlashCoverAlpha();
                    alpha = Math.min(1, alpha);
                    int flashColor = 0xffffff;
                    c = ColorUtils.blendWithAlpha(c, alpha, flashColor);
                }
            }
            else c = ColorUtils.scale(c, brightness);
            myOvercastSheetLightColor = c;
        }
        return myOvercastSheetLightColor;
    }

    private float adjustBrightnessWithPrecipitation(float brightness) {
        Precipitation precipitation = myWeather.sky.precipitation;
        if (precipitation.have()) {
            float threshold = 0.8f;
            float maxValue = 0.8f;
            float minValue = 0.8f;
            float highThreshold = 1;
            float lowThreshold = threshold;
            float highValue = maxValue;
            float lowValue = minValue;
            // Mode strings are compared by value.
            boolean snow = "snow".equals(precipitation.mode) || "hail".equals(precipitation.mode);
            if (snow) {
                highValue = 1;
            }
            // Only brightness in [0.8, 1] is remapped. Without snow, both ends are 0.8, so for
            // example 0.95 becomes 0.8. With snow or hail the high end is 1, so 0.95 stays 0.95.
            // Values outside the range pass unchanged.
            if(!(brightness < lowThreshold || brightness > highThreshold)) {
                brightness = lowValue + (highValue - lowValue) * (brightness - lowThreshold) / (highThreshold - lowThreshold);
            }
        }
        return brightness;
    }

    public int getAmbientLightColor(){
        return myAmbientLightColor;
    }

    /**
     * Returns true if brightness of ambient light is less than half scale.
     */
    public boolean isDarkForHuman(){
        // Threshold is half of the luminance scale, and luminance is computed from the cached
        // ambient color.
        return ColorUtils.luminance(myAmbientLightColor)<0.5;
    }

    public float findAmbientLightLuminance(){
        return ColorUtils.luminance(getAmbientLightColor());
    }

    public void setMinimalAmbientLight(float minimalAmbientLight){
        // Recomputes immediately, and only when the value changes, so the new floor affects the
        // sun color without waiting for a moment change.
        if(myMinimalAmbientLight!=minimalAmbientLight){
            myMinimalAmbientLight = minimalAmbientLight;
            update();
        }
    }
}
