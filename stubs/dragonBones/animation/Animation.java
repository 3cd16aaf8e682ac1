// Stand-in for the DragonBones runtime's animation player (not served as a jar): plays the
// key-framed animations of one armature, moving its bones on each advanceTime().
package dragonBones.animation;

import dragonBones.Armature;
import dragonBones.objects.DragonBonesData;

public class Animation {
	public static final String LOOP_COMPLETE = "loopComplete";
	public static final String COMPLETE = "complete";

	private final Armature myArmature;
	private DragonBonesData.AnimationData myCurrent;
	private float myTime = 0;
	private float myTimeScale = 1;
	private boolean myIsPlaying = false;

	public Animation(Armature armature) {
		myArmature = armature;
	}

	public void gotoAndPlay(String name) {
		select(name);
		myIsPlaying = myCurrent != null;
	}

	public void gotoAndStop(String name) {
		select(name);
		myIsPlaying = false;
	}

	public void play() {
		if (myCurrent != null) myIsPlaying = true;
	}

	public void stop() {
		myIsPlaying = false;
	}

	public boolean isPlaying() {
		return myIsPlaying;
	}

	public void setTimeScale(float value) {
		myTimeScale = value;
	}

	public float getTimeScale() {
		return myTimeScale;
	}

	public String getCurrentName() {
		return myCurrent == null ? null : myCurrent.name;
	}

	public float getTime() {
		return myTime;
	}

	/**
	 * Moves the current animation on by seconds (times the time scale) and poses the bones; a
	 * looping animation wraps and the armature dispatches "loopComplete", another one stops at its
	 * end and dispatches "complete". A stopped animation is posed at its time without moving on.
	 */
	public void advanceTime(float seconds) {
		if (myCurrent == null) return;
		float duration = myCurrent.duration;
		myTime += seconds * myTimeScale;
		boolean loopComplete = false;
		boolean complete = false;
		if (duration > 0 && myTime >= duration) {
			if (myCurrent.loop) {
				myTime = myTime % duration;
				loopComplete = true;
			} else {
				myTime = duration;
				myIsPlaying = false;
				complete = true;
			}
		}
		pose();
		if (loopComplete) myArmature.dispatchEvent(LOOP_COMPLETE);
		if (complete) myArmature.dispatchEvent(COMPLETE);
	}

	private void select(String name) {
		DragonBonesData.AnimationData data = myArmature.getArmatureData() == null ? null : myArmature.getArmatureData().animations.get(name);
		myCurrent = data;
		myTime = 0;
		myArmature.resetPose();
		pose();
	}

	private void pose() {
		if (myCurrent == null) return;
		for (java.util.Map.Entry<String, float[]> e : myCurrent.tracks.entrySet()) {
			float[] v = sample(e.getValue(), myTime);
			if (v != null) myArmature.poseBone(e.getKey(), v[0], v[1], v[2]);
		}
	}

	/**
	 * Linear interpolation between the key frames (time, x, y, rotation) around t; before the first
	 * frame the first one holds, after the last the last one.
	 */
	public static float[] sample(float[] frames, float t) {
		int n = frames.length / 4;
		if (n == 0) return null;
		if (t <= frames[0] || n == 1) return new float[] {frames[1], frames[2], frames[3]};
		for (int i = 1; i < n; i++) {
			float t1 = frames[i * 4];
			if (t <= t1) {
				float t0 = frames[(i - 1) * 4];
				float k = t1 == t0 ? 1 : (t - t0) / (t1 - t0);
				float[] out = new float[3];
				for (int c = 0; c < 3; c++) {
					float a = frames[(i - 1) * 4 + 1 + c];
					float b = frames[i * 4 + 1 + c];
					out[c] = a + (b - a) * k;
				}
				return out;
			}
		}
		int last = (n - 1) * 4;
		return new float[] {frames[last + 1], frames[last + 2], frames[last + 3]};
	}
}
