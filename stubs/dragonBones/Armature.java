// Stand-in for the DragonBones runtime's armature (not served as a jar): a skeleton of bones on the
// engine's display list, its animation player, and its events ("loopComplete", "complete").
package dragonBones;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObjectContainer;

import dragonBones.animation.Animation;
import dragonBones.objects.DragonBonesData;

public class Armature {
	public String name;
	private final DisplayObjectContainer myDisplay;
	private final DragonBonesData.ArmatureData myData;
	private final LinkedHashMap<String, Bone> myBones = new LinkedHashMap<String, Bone>();
	private final Animation myAnimation;
	private final HashMap<String, ArrayList<Listener<Event>>> myListeners = new HashMap<String, ArrayList<Listener<Event>>>();
	private boolean myIsDisposed = false;

	public Armature(String name, DragonBonesData.ArmatureData data, DisplayObjectContainer display) {
		this.name = name;
		myData = data;
		myDisplay = display;
		myDisplay.name = name;
		myAnimation = new Animation(this);
	}

	void addBone(Bone bone, DisplayObjectContainer parent) {
		myBones.put(bone.name, bone);
		parent.addChild(bone.getContainer());
	}

	public DisplayObjectContainer getDisplay() {
		return myDisplay;
	}

	public Animation getAnimation() {
		return myAnimation;
	}

	public DragonBonesData.ArmatureData getArmatureData() {
		return myData;
	}

	public Bone findBone(String boneName) {
		return myBones.get(boneName);
	}

	public ArrayList<Bone> getBones() {
		return new ArrayList<Bone>(myBones.values());
	}

	/**
	 * Seconds of animation to play.
	 */
	public void advanceTime(float seconds) {
		if (myIsDisposed) return;
		if (myAnimation.isPlaying()) myAnimation.advanceTime(seconds);
	}

	public void resetPose() {
		for (Bone bone : myBones.values()) bone.resetPose();
	}

	public void poseBone(String boneName, float x, float y, float rotation) {
		Bone bone = myBones.get(boneName);
		if (bone != null) bone.applyPose(x, y, rotation);
	}

	public void addEventListener(String type, Listener<Event> listener) {
		ArrayList<Listener<Event>> list = myListeners.get(type);
		if (list == null) {
			list = new ArrayList<Listener<Event>>();
			myListeners.put(type, list);
		}
		if (!list.contains(listener)) list.add(listener);
	}

	public void removeEventListener(String type, Listener<Event> listener) {
		ArrayList<Listener<Event>> list = myListeners.get(type);
		if (list != null) list.remove(listener);
	}

	public boolean hasEventListener(String type) {
		ArrayList<Listener<Event>> list = myListeners.get(type);
		return list != null && !list.isEmpty();
	}

	public void dispatchEvent(String type) {
		ArrayList<Listener<Event>> list = myListeners.get(type);
		if (list == null || list.isEmpty()) return;
		Event e = new Event(type);
		e.setTarget(this);
		for (Listener<Event> l : new ArrayList<Listener<Event>>(list)) l.onEvent(e);
	}

	public void dispose() {
		if (myIsDisposed) return;
		myIsDisposed = true;
		myAnimation.stop();
		myListeners.clear();
		if (myDisplay.parent != null) myDisplay.parent.removeChild(myDisplay);
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}
}
