// Stand-in for the DragonBones runtime's bone (not served as a jar): one bone of an armature,
// shown as a container on the engine's display list that the animation moves and turns.
package dragonBones;

import rs.lib.display.DisplayObjectContainer;

import dragonBones.objects.DragonBonesData;

public class Bone {
	public final String name;
	final DragonBonesData.BoneData data;
	private final DisplayObjectContainer myDisplay;
	private boolean myIsVisible = true;

	Bone(DragonBonesData.BoneData data, DisplayObjectContainer display) {
		this.data = data;
		this.name = data.name;
		myDisplay = display;
		myDisplay.name = data.name;
		resetPose();
	}

	public Object getDisplay() {
		return myDisplay;
	}

	DisplayObjectContainer getContainer() {
		return myDisplay;
	}

	public boolean isVisible() {
		return myIsVisible;
	}

	public void setVisible(boolean value) {
		myIsVisible = value;
		myDisplay.setVisible(value);
	}

	/**
	 * Back to the rest pose of the skeleton data.
	 */
	void resetPose() {
		applyPose(data.x, data.y, data.rotation);
	}

	void applyPose(float x, float y, float rotationDegrees) {
		myDisplay.setX(x);
		myDisplay.setY(y);
		myDisplay.setRotation((float) Math.toRadians(rotationDegrees));
	}
}
