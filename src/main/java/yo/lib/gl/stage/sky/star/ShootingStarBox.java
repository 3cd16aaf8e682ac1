/*
 * Spawns shooting stars on a timer with random gaps and tracks the live ones. Each tick shoots a
 * star and reschedules, and stars call starAdded and starRemoved themselves, so the list matches
 * what is on screen.
 */
package yo.lib.gl.stage.sky.star;

import java.util.ArrayList;

import rs.lib.AppLog;
import rs.lib.FloatRange;
import rs.lib.color.AlphaColor;
import rs.lib.color.gradient.GradientStop;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;

public class ShootingStarBox extends SkyPartBox {
	
	public ShootingStarBox(Sky sky) {
		super(sky);
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// finish removes the star from myStars, so index 0 is always the next one and the count is
		// taken beforehand.
		int n = myStars.size();
		while(n > 0) {
			myStars.get(0).finish();
			n--;
		}
	}
	
	@Override
	protected void doContentVisible(boolean value) {
		if(value) {
			// The listener is attached only while content is visible; doContentPlay runs or pauses
			// the timer.
			myTimer.getTickSignal().add(tick);
		} else {
			myTimer.getTickSignal().remove(tick);
		}
	}
	
	void starAdded(ShootingStar star) {
		float y = myHeight;
		// Each new star is faded by the mist alpha sampled at myHeight.
		float mistAlpha = getSkyModel().getMistCover().getAlphaColorForY(y, myTempAlphaColor).alpha;
		star.setAlpha(1 - mistAlpha);
		star.setScaleX(starScale);
		star.setScaleY(starScale);
		myStars.add(star);
	}
	
	void starRemoved(ShootingStar star) {
		int index = myStars.indexOf(star);
		if(index == -1) {
			AppLog.logSevere("Star not found");
		} else {
			myStars.remove(index);
		}
	}
	
	private void scheduleNextShoot() {
		long delay = (long)(RandomUtil.random(new FloatRange(10, 40)) * 1000);
		
		// Gaps are 10 to 40 s, but one in a hundred is 0 to 200 ms, giving an occasional quick
		// pair.
		if(Math.random() < .01) delay = (long)RandomUtil.random(new FloatRange(0, 200));

		myTimer.setDelay(delay);
		myTimer.start();
	}
	
	public void shootStar() {
		new ShootingStar(this).start();
	}
	
	@Override
	protected void doContentPlay (boolean value) {
		if (myTimer.isRunning() != value) myTimer.setRunning(value);
	}
	
	private Listener tick = new Listener<Event>() { public void onEvent(Event e) {
		shootStar();
		scheduleNextShoot();
	} };
	
	public ArrayList<GradientStop> airCoverGradient;
    public float starScale = 1;
	private AlphaColor myTempAlphaColor = new AlphaColor();
	private ArrayList<ShootingStar> myStars = new ArrayList();
	private RsTimer myTimer = new RsTimer(1000);
}
