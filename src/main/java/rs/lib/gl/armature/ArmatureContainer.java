/*
 * Caches named skeletal armatures, shows at most one of them inside a display container and drives
 * its animation. selectArmature swaps the current armature: it detaches the previous display,
 * stops that armature if running, then gets the named one through requestArmature. requestArmature
 * falls back to the factory and caches the built armature through addArmature. Two flags are kept
 * apart: setPlay only decides whether advanceTime forwards time, while startAnimation and
 * stopAnimation start or stop the named track, which a newly selected armature also starts while
 * running. A set time scale is applied to every cached armature and to each one added later.
 */
package rs.lib.gl.armature;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;

import java.util.HashMap;
import java.util.Map.Entry;

import rs.lib.AppLog;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.util.ObjectUtils;

public class ArmatureContainer {
	/**
	 * Container that the selected armature's display is added to and removed from.
	 */
	public DisplayObjectContainer display;
	/**
	 * When null, requestArmature can only return armatures already in the map.
	 */
	protected ArmatureFactory myArmatureFactory;
	/**
	 * Keyed by Armature.name; adding an armature with an existing name replaces the mapped one.
	 */
	protected HashMap<String, Armature> myArmatureMap = new HashMap<String, Armature>();
	protected Armature myArmature;
	
	/**
	 * NaN means no scale has been set yet, so addArmature leaves a new armature's scale alone.
	 */
	private float myTimeScale = Float.NaN; 
	private String myAnimationName = null;
	private boolean myIsPlay = false;
	/**
	 * True between startAnimation and stopAnimation, even when startAnimation had nothing to play.
	 */
	private boolean myIsRunning = false;
	private boolean myIsDisposed = false;
	
	
	public ArmatureContainer(DisplayObjectContainer c) {
		this.display = c;
	}
	
	public void dispose() {
		// Detaches and stops the current armature first, so its display leaves the container
		// before it is disposed with the rest.
		selectArmature(null);
		for (Entry<String, Armature> entry: myArmatureMap.entrySet()) {
			Armature a = entry.getValue();
			a.dispose();
		}
		myArmatureMap = null;
		myIsDisposed = true;
	}
	
	public void advanceTime(float time) {
		if (myIsPlay) { 
			if (myArmature == null) {
				AppLog.assertFailed("myArmature is null");
			}
			else { 
				/**
				 * advanceTime needs to be called to animate. 
				 */
				myArmature.advanceTime(time);
			}
		}
	}
	
	public Armature selectArmature(String name) {
		Armature a = null;
		// Reselecting the current name returns it as is, without re-adding its display or
		// restarting the track.
		if ((myArmature != null) && (ObjectUtils.equal(myArmature.name, name))) {
			a = myArmature;
		}
		else {
			if (myArmature != null) {
				DisplayObject dob = myArmature.getDisplay();
				// The display is removed only when it is attached to a parent.
				if (dob.parent != null) 
					display.removeChild(dob);
				// The animation is stopped only while running; the old armature is always cleared
				// once its display was removed.
				if (myIsRunning) {
					myArmature.getAnimation().stop();
				}
				myArmature = null;
			}
			if (name != null) {
				// requestArmature may return null when no factory is set; nothing is selected then.
				a = requestArmature(name);
				// The previous armature is already detached here, so a failed lookup leaves
				// nothing selected.
				if (a == null)
					return null;
				DisplayObjectContainer dd = a.getDisplay();
				display.addChild(dd);
				myArmature = a;
				if (myIsRunning)
					a.getAnimation().gotoAndPlay(myAnimationName);
				// The hook runs only after a new armature is attached and, if running, started.
				doAfterArmatureChange();
			}
		}
		return a;
	}
	
	//
	// to be overridden, fix the armature after change
	//
	protected void doAfterArmatureChange() {
	}
	
	public void addArmature(Armature a) {
		// The time scale is applied only after the put, so a replaced entry no longer receives it.
		myArmatureMap.put(a.name, a);
		// apply the current time scale to the added armature
		if (Float.isNaN(myTimeScale) == false)
			a.getAnimation().setTimeScale(myTimeScale);
	}
	
	public void removeArmature(String name) { 
		myArmatureMap.remove(name);
	}
	
	public Armature getCurrentArmature() {
		return myArmature;
	}
	
	public void setTimeScale(float x) {
		if (myTimeScale != x) {
			myTimeScale = x;
			// adjust all armatures
			for (Entry<String, Armature> entry: myArmatureMap.entrySet()) {
				Armature a = entry.getValue();
				a.getAnimation().setTimeScale(x);
			}
		}
	}
	
	public void setAnimationName(String animationName) {
		// Only stores the name; a playing track keeps going until the next start after a stop, or
		// the next armature switch.
		if (myAnimationName != animationName) {
			myAnimationName = animationName;
		}
	}
	
	public void setPlay(boolean value) {
		// Does not start or stop any track; it only decides whether advanceTime reaches the
		// armature.
		if (myIsPlay != value) {
			myIsPlay = value;
		}
	}
	
	public boolean isPlay() {
		return myIsPlay;
	}
	
	public void startAnimation() {
		if (myIsRunning == false) {
			// Set before the checks, so even when this call skips, a later selectArmature starts
			// myAnimationName on the new armature.
			myIsRunning = true;
			if ((myArmature == null) || (myAnimationName == null)) {
				AppLog.logSevere("no armature selected or track name is not set, skipped");
				return;
			}
			// An already playing track is left as is rather than restarted.
			if (myArmature.getAnimation().isPlaying() == false) 			
				myArmature.getAnimation().gotoAndPlay(myAnimationName);
		}
	}
	
	public void stopAnimation() {
		if (myIsRunning) {
			myIsRunning = false;
			// An armature may not be selected while running.
			if ((myArmature != null) && myArmature.getAnimation().isPlaying())
				myArmature.getAnimation().stop();
		}
	}
	
	public Armature requestArmature(String s) {
		// Cache first; on a miss the built armature is cached, so the next request returns the
		// same instance.
		Armature a = myArmatureMap.get(s);
		if (a == null) {
			if (myArmatureFactory == null) {
				AppLog.logSevere("ArmatureContainer.requestArmature(), Armature missing, no ArmatureFactory, name="+s);
				a = null;
			}
			else {
				a = buildArmature(s);
				addArmature(a);
			}
		}
		return a;
	}
	
	public Armature buildArmature(String s) {
		// Needs a non-null factory; requestArmature checks that before it calls here.
		return myArmatureFactory.buildArmature(s);
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}
}
