/*
 * Manages the set of planes shown in one sky part: it creates them, spawns more over time, tints
 * them and clears them. Planes are shown only when the sky model reports no cloud cover. When they
 * become visible, a pending flag makes the next layout pre-fill the sky with planes at random
 * phases. While playing, a 60-second timer may spawn another plane. Each Plane adds itself to and
 * removes itself from myPlanes, so this class never edits the list directly when spawning or
 * removing.
 */
package yo.lib.gl.stage.sky.planes;

import java.util.ArrayList;

import com.crashlytics.android.Crashlytics;
import rs.lib.AppLog;
import rs.lib.FloatRange;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.event.DataEvent;
import rs.lib.geometry.LineSegment;
import rs.lib.texture.TextureSprite2;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.model.light.SunlightColorInterpolator;
import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModelDelta;

public class PlaneBox extends SkyPartBox {
	private PlaneEesGenerator myEesGenerator;
	private RsTimer mySpawnTimer;
	private ArrayList<Plane> myPlanes;
	private boolean myArePlanesVisible = false;
	private SunlightColorInterpolator mySunlightColorInterpolator;
	/**
	 * On each 60 s tick a plane is spawned with probability 1 if at most one plane exists,
	 * otherwise 0.25.
	 */
	private Listener<Event> tickSpawn = (Event e) -> {
		if (getStage() == null) {
			Crashlytics.logException(new IllegalStateException("getStage() is null"));
			return;
		}

		if (!myArePlanesVisible) {
			return;
		}

		float threshold = getPlaneTickGenerationProbability();
		if (Math.random() >= threshold) {
			return;
		}

		spawnPlane();
	};

	/**
	 * Set when planes become visible and consumed in doLayout, so pre-filling runs once per layout
	 * after invalidate.
	 */
	private boolean myIsSaturatePending = false;

	public PlaneBox(Sky sky) {
		super(sky);
		mySunlightColorInterpolator = new SunlightColorInterpolator();
	}

	protected void doDispose() {
		if (myPlanes != null) {
			removeAll();
			myPlanes = null;
			mySpawnTimer.stop();
		}
		super.doDispose();
	}

	/**
	 * The list, generator and timer are created lazily on first visibility; doContentPlay and
	 * removeAll assume this has already happened.
	 */
	protected void doContentVisible(boolean value) {
		if (value) {
			if (myPlanes == null) {
				myPlanes = new ArrayList<Plane>();
				myEesGenerator = new PlaneEesGenerator(this);
				myEesGenerator.setAngle(new FloatRange(2f, 5f));
				mySpawnTimer = new RsTimer(60 * 1000);
			}
			myArePlanesVisible = toShowPlanes();
			myIsSaturatePending = myArePlanesVisible;
			removeAll();
			invalidate();
		}
	}

	/**
	 * Both adding and removing the spawn listener go through the play state, so it is attached
	 * only while playing.
	 */
	protected void doContentPlay(boolean value) {
		for (int i = 0; i < myPlanes.size(); i++) {
			Plane plane = myPlanes.get(i);
			plane.setPlay(value);
		}

		if (value) {
			mySpawnTimer.start();
			mySpawnTimer.getTickSignal().add(tickSpawn);
		} else {
			mySpawnTimer.stop();
			mySpawnTimer.getTickSignal().remove(tickSpawn);
		}
	}

	/**
	 * Planes are removed at once when clouds cover the sky; when the sky clears, refilling waits
	 * for the next layout.
	 */
	protected void doSkyChange(DataEvent e) {
		SkyModelDelta deltaSet = (SkyModelDelta) e.data;
		boolean arePlanesVisible = toShowPlanes();
		if (myArePlanesVisible != arePlanesVisible) {
			myArePlanesVisible = arePlanesVisible;
			if (!myArePlanesVisible) {
				removeAll();
			} else {
				myIsSaturatePending = true;
				invalidate();
			}
		}
		if (!arePlanesVisible) {
			return;
		}

		YoStageModelDelta d = deltaSet.stageDelta;
		if (d != null && (d.all || d.air || d.light)) {
			updateLight();
		}
	}

	private boolean toShowPlanes() {
		boolean isCovered = getSkyModel().isCoveredWithClouds();
		return !isCovered;
	}

	protected void doLayout() {
		if (myIsSaturatePending) {
			myIsSaturatePending = false;
			if (myArePlanesVisible) {
				saturatePlanes();
			}
		}
	}

	/**
	 * Each dispose removes the first plane from myPlanes through planeRemoved, which shrinks the
	 * list until the loop ends.
	 */
	private void removeAll() {
		while (myPlanes.size() != 0) {
			Plane plane = myPlanes.get(0);
			plane.dispose();
		}
	}

	void planeAdded(Plane plane) {
		myPlanes.add(plane);
	}

	void planeRemoved(Plane plane) {
		int i = myPlanes.indexOf(plane);
		if (i == -1) {
			AppLog.logSevere("planeRemoved(), plane not found");
		} else {
			myPlanes.remove(i);
		}
	}

	public int getNextPlaneIndex() {
		return myPlanes.size();
	}

	public void debugSpawnPlane() {
		spawnPlane();
	}

	private void updateLight() {
		for (int i = 0; i < myPlanes.size(); i++) {
			Plane plane = myPlanes.get(i);
			plane.updateLight();
		}
	}

	/**
	 * No planes 20% of the time; otherwise one, plus a second 30% of the time. Random phases place
	 * them mid-flight rather than at the edge.
	 */
	private void saturatePlanes() {
		double threshold = 0.2f;
		// pity that there were no planes :)
		if (Math.random() < threshold) {
			return;
		}
		int n = 1;
		threshold = 0.3f;
		if (Math.random() < threshold) {
			n++;
		}
		for (int i = 0; i < n; i++) {
			Plane plane = spawnPlane();
			float phase = (float) Math.random();
			plane.setPhase(phase);
		}
	}

	private float getPlaneTickGenerationProbability() {
		if (myPlanes.size() > 1) {
			return 0.25f;
		}
		return 1;
	}

	/**
	 * Yields trace length 100 to 500, scale 0.4 to 0.8 times 1.4 (0.56 to 1.12), and speed 10 to
	 * 25. The Plane constructor already registers the plane with myPlanes.
	 */
	private Plane spawnPlane() {
		Plane plane = new Plane(this, "JetPlane");

		LineSegment eeSeg = myEesGenerator.generateSegment();
		plane.setEntryExitSegment(eeSeg);

		// trace size
		TextureSprite2 trace = plane.getTrace();
		float minTraceLength = 100;
		float traceLength = (float) (minTraceLength + Math.random() * 400);
		trace.setSize(traceLength, trace.getHeight());

		// scale
		float scale = RandomUtil.random(0.4f, 0.8f);
		scale *= 1.4f;
		plane.setPlaneScale(scale);

		// speed
		float speed = (float) (10 + Math.random() * 15);
		plane.setSpeed(speed);
		
		plane.setPlay(true);

		addChild(plane.getSprite());
		
		return plane;
	}

	public SunlightColorInterpolator getSunlightColorInterpolator() {
		return mySunlightColorInterpolator;
	}

	public ClassicSky getClassicSky() {
		return (ClassicSky) mySky;
	}

}
