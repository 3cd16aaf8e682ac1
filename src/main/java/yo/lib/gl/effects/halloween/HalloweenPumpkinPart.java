/*
 * HalloweenPumpkinPart is a landscape part that shows one Pumpkin only while the stage day passes
 * the notable-date check, fun mode is on and the season is not winter. The check runs on attach
 * and on every day or full stage change. myHaveContent records whether the pumpkin is present, so
 * the pumpkin is created or disposed only when the result flips.
 */
package yo.lib.gl.effects.halloween;

import rs.lib.util.ObjectUtils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.climate.SeasonMap;

public class HalloweenPumpkinPart extends LandscapePart
{

    /**
     * x and y are in unscaled units and are multiplied by the vector scale when the pumpkin is
     * placed.
     */
    public float x = 100;
    public float y = 100;
    public float identityScale;
    public float scaleRadiusPercent = 0;
    public float rotation = Float.NaN;
    private Pumpkin myPumpkin;
    private float myDistance = Float.NaN;
    private boolean myHaveContent = false;

    public HalloweenPumpkinPart(float distance)
    {
        this(distance, "pumpkin", null);
    }

    public HalloweenPumpkinPart(float distance, String name, String layerName)
    {
        super(name, layerName);
        setParallaxDistance(distance);
        myDistance = distance;
    }

    @Override
    protected void doAttach()
    {
        updateContent();
    }

    @Override
    protected void doDetach()
    {
        if (myHaveContent)
        {
            // The flag is cleared first so that the next attach sees a change and re-adds the
            // pumpkin.
            myHaveContent = false;
            removeContent();
        }
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta)
    {
        if (delta.all || delta.day) updateContent();
    }

    private void updateContent()
    {
        YoStageModel model = getStageModel();
        String season = model.getDay().getSeasonId();
        boolean haveContent = model.getDay().isNotableDate(1) && getStageModel().haveFun() && !ObjectUtils.equal(season, SeasonMap.SEASON_WINTER);
        if (myHaveContent != haveContent)
        {
            myHaveContent = haveContent;
            if (haveContent) addContent(); else removeContent();
        }
    }

    private void addContent()
    {
        // A new Pumpkin is built each time content appears. It takes this part's parallax distance
        // for its lighting.
        myPumpkin = new Pumpkin(getLandscapeView());
        myPumpkin.distance = myDistance;
        float k = getVectorScale();
        myPumpkin.setWorldX(x * k);
        myPumpkin.setWorldY(y * k);
        // The scale varies randomly by up to ±scaleRadiusPercent. For example, 0.1 gives a factor
        // from 0.9 to 1.1 of k * identityScale.
        myPumpkin.setScale((float)((1 + scaleRadiusPercent * (Math.random() - 0.5) * 2) * k * identityScale));
        float r = rotation;
        // With no fixed rotation, a random tilt between -10 and +10 degrees is chosen, in radians.
        if (Float.isNaN(r)) r = (float) ((Math.random() - 0.5) * 10 * 2 * Math.PI / 180);
        myPumpkin.setRotation(r);
        getContentContainer().addChild(myPumpkin);
    }

    private void removeContent()
    {
        getContentContainer().removeChild(myPumpkin);
        myPumpkin.dispose();
    }

}
