/*
 * Shows the star sheet and owns the shooting star box, fading them with sun elevation and mist.
 * Sky changes run a full update on whole or mist changes and only a mist refresh on light changes,
 * and are ignored while content is hidden. update computes the elevation alpha first, and
 * updateLight multiplies it by mist transparency.
 */
package yo.lib.gl.stage.sky.star;

import rs.lib.DisplayConfig;
import rs.lib.color.AlphaColor;
import rs.lib.event.DataEvent;

import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SkyModelDelta;

public class StarBox extends SkyPartBox {
    private static final float STRONG_VISIBLE_SUN_ELEVATION = -15;
    private static final float INVISIBLE_SUN_ELEVATION = 1;
    private StarSheet mySheet;
    private float myAlpha = 1;
    private AlphaColor myTempAlphaColor = new AlphaColor();
    public ShootingStarBox shootingBox;

    public StarBox(Sky sky) {
        super(sky);
        mySheet = new StarSheet();
        mySheet.setTexture(sky.getYoStage().getTextureController().starTextureTask.getTexture());
        mySky.getModel();
        // Star density is halved on devices flagged as special.
        if (DisplayConfig.isSpecialDevice) {
            mySheet.setDensity(0.5f);
        }
        mySheet.setVisible(false);
        mySheet.setEnabled(isContentVisible());
        mySheet.play = isPlay();
        addChild(mySheet);
        shootingBox = new ShootingStarBox(mySky);
        addChild(shootingBox);
    }

    @Override
    protected void doDispose() {
        super.doDispose();
        if (!mySheet.isDisposed()) mySheet.dispose();
    }

    @Override
    protected void doSkyChange(DataEvent e) {
        if (!isContentVisible()) return;
        SkyModelDelta delta = (SkyModelDelta) e.data;
        if (delta.all || delta.mist) {
            update();
        } else if (delta.stageDelta != null && delta.stageDelta.light) {
            updateLight();
        }
    }
    
    private void update(){
		boolean visible = getSkyModel().isCoveredWithClouds();
		visible = !visible; 
		// Under cloud cover only the sheet is hidden and the method returns before any alpha work.
		if(!visible){
			mySheet.setVisible(visible);
			return;
		}
		updateAlpha();
		visible = myAlpha > 0;
		mySheet.setVisible(visible);
		shootingBox.setVisible(visible);
		if (!visible) return;
		updateLight();
    }
    
	@Override
	protected void doLayout(){
		layoutExpandChildren();
		mySheet.setY(getHeight());
		mySheet.setSize((int)getWidth(), (int)getHeight());
	}
	
	@Override
	protected void doContentVisible(boolean value) {
		if(!isDisposed()){
			mySheet.setEnabled(value);
			if(value) update();
		}
	}
	
	@Override
	protected void doContentPlay (boolean value) {
		mySheet.play = value;
	}
	
	private void updateLight() {
		float y = getHeight();
		if (Float.isNaN(y)) return;
		SkyModel model = getSkyModel();
		// Mist is sampled at the box height; a mist alpha of 0.3 with elevation alpha 0.5 gives a
		// sheet alpha of 0.35.
		AlphaColor color = model.getMistCover().getAlphaColorForY(y, myTempAlphaColor);
		mySheet.setAlpha((1 - color.alpha) * myAlpha);
	}
	
	private void updateAlpha() {
		myAlpha = findAlpha();
	}
	
	private float findAlpha(){
		float sunElevation = (float)getSkyModel().stageModel.getAstro().sunMoonState.sunPosition.elevation;
		// 0..1
		float starVisibilityPhase = 1;
		if(sunElevation >= INVISIBLE_SUN_ELEVATION){
			starVisibilityPhase = 0;
		} else if(sunElevation <= STRONG_VISIBLE_SUN_ELEVATION){
			starVisibilityPhase = 1;
		} else {
			// Between the limits this gives (1 - e) / 16, so an elevation of -7 yields 0.5 and 0
			// yields 0.0625.
			starVisibilityPhase *= (1 - sunElevation) / (INVISIBLE_SUN_ELEVATION - STRONG_VISIBLE_SUN_ELEVATION);
		}
		return starVisibilityPhase;
	}
}
