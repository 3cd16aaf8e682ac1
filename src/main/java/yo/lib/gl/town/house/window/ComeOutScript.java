/*
 * Animates a figure that fades in while growing from scale1 to scale2 and sliding between two
 * random x positions. It then holds for a random delay, fades, shrinks and slides back, and
 * finishes. doStart picks a tap sound by subjectType, sizes and places the clip at zero alpha, and
 * adds it to the container. doTick derives the phase from accumulated time. doFinish removes the
 * clip only if it is still a child of that container, otherwise it logs an assertion.
 */
package yo.lib.gl.town.house.window;

import rs.lib.AppLog;
import rs.lib.FloatRange;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.script.Script;
import rs.lib.util.RandomUtil;

public class ComeOutScript extends Script {
	static private String[] manTapSoundNames = new String[]{"man_gasp-01", "man_gasp-02"};
	static private String[] womanTapSoundNames = new String[]{"woman_hmm-01", "woman_hmm-02"};
	
	/**
	 * subjectType values: MAN selects the man sounds, and any other value selects the woman
	 * sounds.
	 */
	public static final int MAN = 1;
	public static final int WOMAN = 2;
	public static final int SKELETON = 3;
	
	private DisplayObject myMc;
	public FloatRange DELAY_RANGE = new FloatRange(2000, 60000);
	public float left = 0f;
	public float right = 100f;
	public boolean flip = false;
	public float inTime = 3000;
	public float outTime = 1000;
	private float delayTime = 0f;
	public float symbolScale = 1;
	public float scale1 = 0.75f;
	public float scale2 = 1f;
    public float y1 = 0f;
    public float y2 = 0f;
	public int subjectType;
	private float myTime = 0f;
	private float myX1 = 0f;
	private float myX2 = 0f;
	public String tapSoundName = null;
	private DisplayObjectContainer myParent;

	public ComeOutScript(DisplayObjectContainer parent) {
		myParent = parent;
	}
	
	protected void doStart() {
		tapSoundName = RandomUtil.pick(subjectType == MAN ? manTapSoundNames : womanTapSoundNames);
		
		myTime = 0;

		delayTime = RandomUtil.random(DELAY_RANGE);
		
		float s = symbolScale;
		myMc.setScaleX(s);
		if (flip) myMc.setScaleX(-myMc.getScaleX());
		myMc.setScaleY(s);
		
		// The span is measured at full symbolScale before the clip is shrunk to scale1, so the
		// quarter-width insets reflect the full-size figure.
		float x1 = left + DisplayUtil.INSTANCE.getWidth2(myMc) / 4;
		float x2 = right - DisplayUtil.INSTANCE.getWidth2(myMc) / 4;
		
		s = symbolScale * scale1;
		myMc.setScaleX(s);
		myMc.setScaleY(s);

		// Start and end x are drawn independently, so the figure may drift either way or barely
		// move.
		myX1 = RandomUtil.random(x1, x2);
		myX2 = RandomUtil.random(x1, x2);

		myMc.setX(myX1);
		myMc.setY(y1);
		
		myMc.setAlpha(0);
		
		myParent.addChild(myMc);
	}

	protected void doFinish() {
		if (myParent.isDisposed()) return;
		
		if (myMc.parent != myParent) {
			AppLog.assertFailed("bad parent, myMc.parent=" + myMc.parent);
		} else {
			myParent.removeChild(myMc);
		}
	}

	protected void doPlay(boolean value) {
		super.doPlay(value);
	}

	protected void doTick(float delta) {
		myTime += delta;
		
		float t = myTime - inTime;
		float x;
		float a, s;

		// fade and grow in, wait, then fade and shrink out
		if (t < 0) {
			// With inTime 3000 and myTime 1500, x is 0.5. Scale becomes symbolScale * (0.75 + 0.25
			// * 0.5) = 0.875 * symbolScale, and alpha is 0.5.
			x = t / inTime + 1;
			s = symbolScale * (scale1 + (scale2 - scale1) * x);
			myMc.setScaleX(s);
			myMc.setScaleY(s);
			myMc.setX(myX1 + (myX2 - myX1) * x);
			myMc.setAlpha(Math.min(1, x));
			return;
		}
		
		t -= delayTime;
		// Hold phase: nothing changes during delayTime.
		if (t < 0) return;
		
		t -= outTime;
		if (t < 0) {
			x = t / outTime + 1;
			// The out phase reverses the in phase: scale goes from scale2 back to scale1, x moves
			// from myX2 to myX1, and alpha drops from 1 to 0 over outTime.
			s = symbolScale * (scale1 + (scale2 - scale1) * (1 - x));
			myMc.setScaleX(s);
			myMc.setScaleY(s);
			myMc.setX(myX2 + (myX1 - myX2) * x);
			myMc.setAlpha(Math.min(1, 1 - x));
			return;
		}
		
		finish();
	}
	
	public void setMc(DisplayObject mc) {
		myMc = mc;
	}
	
	public DisplayObject getMc() {
		return myMc;
	}
}
