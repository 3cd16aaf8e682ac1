/*
 * Builds a landscape view with a classic sky, a land part and balloons, and sizes the sky to the
 * viewport. Layout runs only once the viewport size is known, the content is visible and a host is
 * attached. The sky then covers the area down to the horizon level, or the full height when no
 * horizon is set.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.DisplayConfig;
import rs.lib.FloatRange;

import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.sky.model.SkyModel;

public class SkyLandscapeView extends LandscapeView {

    public SkyLandscapeView(Landscape landscape) {
        super(landscape);
    }

    @Override
    protected void doInit() {
        addSkyPart(new ClassicSkyPart("sky"));
        addLandPart(new LandPart("land"));
        BalloonsPart balloonsPart = new BalloonsPart("balloons");
        // Balloons are limited to pseudo depths from 300 to 800.
        balloonsPart.zRange = new FloatRange(300, 800);
        add(balloonsPart);
    }

    @Override
    protected float doGetSunShineThroughLevel(float pseudoZ, float verticalArrangement, float dist) {
        // Sun shine-through is full everywhere, whatever the depth, arrangement or distance.
        return 1.0F;
    }

    @Override
    protected void doReflectTransform() {
    }

    @Override
    protected void doLayout() {
        if (!DisplayConfig.isSpecialDevice) {
            // Sky scale follows screen density relative to 160 dpi, times 1.2, so at 320 dpi the
            // scale is 2.4.
            mySkyPart.getView().getModel().setScale((DisplayConfig.dpi / 160.0F * 1.2F));
        }

        float w = myLandscape.getViewportWidth();
        float h = myLandscape.getViewportHeight();

        if (w != -1 && h != -1 && myLandscape.isContentVisible() && myLandscape.getHost() != null) {

            doLayoutSky();

            // Resizes only when the viewport differs from the landscape's current size.
            boolean dimChanged = !(myLandscape.getWidth() == w && myLandscape.getHeight() == h);
            if (dimChanged) {
                setSize(w, h);
            }
        }
    }

    @Override
    protected void doLayoutSky() {
        float w = myLandscape.getViewportWidth();
        float h = myLandscape.getViewportHeight();

        if (w != -1 && h != -1) {

            float hh = getInfo().getManifest().getHorizonLevel();
            // An unset horizon level (-1) makes the sky fill the whole viewport height.
            if (hh == -1) { hh = h; }

            SkyModel skyModel = mySkyPart.getView().getModel();
            float s = skyModel.getScale();
            if (skyModel != null) {
                skyModel.setLocation(0, 0);
                // Sizes are divided by the sky scale to get sky model units: a 1080-pixel-wide
                // viewport at scale 2.4 gives 450.
                skyModel.setSize(w / s, hh / s);
                skyModel.setSunAzimuthWidth(w / s);
            }
        }
    }
}
