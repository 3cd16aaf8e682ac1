/*
 * Animates a clip that rises from y1 to y2 at a random x inside the left/right span, holds there
 * for a random delay, then sinks back to y1 and finishes. doStart places the clip and adds it to
 * the container given to the constructor. doTick derives the current phase from the accumulated
 * time. doFinish removes the clip unless that container is already disposed. setMc and the public
 * fields must be set before the script starts.
 */
package yo.lib.gl.town.house.window;

import rs.lib.FloatRange;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.script.Script;
import rs.lib.util.RandomUtil;

public class CatSillScript extends Script {
	static private String[] tapSoundNames = new String[]{"cat-01"};
	private DisplayObject myMc;
	public FloatRange DELAY_RANGE = new FloatRange(2000, 60000);
	public float left = 0f;
	public float right = 100f;
	public float inTime = 100f;
	public float outTime = 100f;
	private float delayTime = 0f;
    public float y1 = 0f;
    public float y2 = 0f;
	private float myTime = 0f;
	public String tapSoundName = null;
	private DisplayObjectContainer myParent;

	public CatSillScript(DisplayObjectContainer parent) {
		myParent = parent;
	}

	protected void doStart() {
		myTime = 0;
		tapSoundName = RandomUtil.pick(tapSoundNames);

		delayTime = RandomUtil.random(DELAY_RANGE);
		
		// The x range is inset by a quarter of the getWidth2 value on each side. For example, left
		// 0, right 100 and a value of 40 give x in 10..90.
		float x1 = left + DisplayUtil.INSTANCE.getWidth2(myMc) / 4;
		float x2 = right - DisplayUtil.INSTANCE.getWidth2(myMc) / 4;

		myMc.setX(RandomUtil.random(x1, x2));
		myMc.setY(y1);
		
		myParent.addChild(myMc);
	}

	protected void doFinish() {
		if (myParent.isDisposed()) return;
		
		myParent.removeChild(myMc);
	}

	protected void doPlay(boolean value) {
		super.doPlay(value);
	}

	protected void doTick(float delta) {
		myTime += delta;
		
		float x;
		float t = myTime - inTime;
        // These locals shadow the fields, so the formulas below read the endpoints set by the
        // caller.
        float y1 = this.y1;
        float y2 = this.y2;

		// rise from y1 to y2, wait, then sink back to y1
		if (t < 0) {
		    // x runs from 0 at myTime 0 to 1 at myTime == inTime. For example, inTime 100 and
		    // myTime 25 give t = -75 and x = 0.25.
		    x = t / inTime + 1;
			myMc.setY(y1 + x * (y2 - y1));
			return;
		}
		
		t -= delayTime;
		if (t < 0) {
		    // Hold phase: the clip stays at y2 for delayTime after the rise.
		    myMc.setY(y2);
			return;
		}
		
		t -= outTime;
		if (t < 0) {
            // The sink mirrors the rise: x goes 0..1 over outTime while y moves from y2 back to
            // y1.
            x = t / outTime + 1;
            myMc.setY(y2 + x * (y1 - y2));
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
