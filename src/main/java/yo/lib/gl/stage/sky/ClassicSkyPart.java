/*
 * Landscape part that owns a ClassicSky view: doStart creates it from the stage's sky atlas and
 * overcast texture tasks, attach, detach and play pass the play state through, and doDispose
 * releases it. It ignores parallax and handles two special event names, one for cloud spawning and
 * one for plane debugging.
 */
package yo.lib.gl.stage.sky;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.util.ObjectUtils;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.sky.clouds.AmelieController;
import yo.lib.gl.stage.sky.clouds.CloudsBox;

public class ClassicSkyPart extends LandscapePart {

	private ClassicSky myView;

	public ClassicSkyPart(String name) {
		this(name, null);
	}

	public ClassicSkyPart(String name, String className) {
		super(name, className);
	}

	@Override
	protected void doStart() {
		YoStage stage = getYoStage();
		myView = new ClassicSky(stage, stage.getTextureController().skyAtlasTask, stage.getTextureController().overcastTextureTask);
		myView.init();
	}

	@Override
	protected void doDispose() {
		if (myView != null){
			myView.dispose();
			myView = null;
		}
		super.doDispose();
	}

	@Override
	protected void doAttach() {
		// Uses myView without a null check, so doStart must have run before attach.
		myView.setPlay(isPlay());
		if (!Float.isNaN(myParallaxDistance)) reflectParallax();

	}

	@Override
	protected void doDetach() {
		super.doDetach();
		myView.setPlay(false);
	}

	@Override
	protected DisplayObject doCreateDob() {
		// Before doStart there is no view yet, so an empty container is returned instead.
		return (myView != null) ? myView : new DisplayObjectContainer();
	}

	@Override
	protected void doPlay(boolean value) {
		if (myView != null) myView.setPlay(value);
	}

	@Override
	protected void doReflectParallax(){
		// sky does not move with parallax
	}
	
	@Override
	public void setDistance(float distance) {
		// Only records the distance; the base implementation is not called.
		this.myDistance = distance;
	}
	
	@Override
	protected boolean doSpecialEvent(String type) {
		// Unknown types return false so the caller can treat them as unhandled.
		boolean isHandled = true;
		if (ObjectUtils.equal(type, "amelie")) {
			CloudsBox view = getView().cloudsBox;
			if (view != null){
				AmelieController amelie = view.cumulusClouds.getAmelieController();
				if (amelie != null){
					amelie.spawnInAll();
				}
			}
		} else if (ObjectUtils.equal(type, "debugSpawnPlane")){
			getView().planeBox.debugSpawnPlane();
		} else {
			isHandled = false;
		}
		return isHandled;
	}

	public ClassicSky getView () {
		return myView;
	}
}
