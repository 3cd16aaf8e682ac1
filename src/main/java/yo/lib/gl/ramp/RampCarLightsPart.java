/*
 * Animates tiny car lights along a ramp. On attach it inserts a lights layer just above the ramp's
 * display object, matching its position and scale, and fills it with 20 lights, plus one more in
 * the dark. Its own 25 frames-per-second timer moves each light and wraps it between minX and
 * maxX, and the timer runs only while playing. Every weather or light change discards all lights
 * and creates new ones at fresh random positions.
 */
package yo.lib.gl.ramp;

import java.util.ArrayList;

import rs.lib.AppLog;
import rs.lib.color.ColorUtils;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class RampCarLightsPart extends LandscapePart {
	/**
	 * Daytime body colours. Repeated entries are picked more often; for example, 0xaa2610 appears
	 * 3 times in 11.
	 */
	private static final int[] colors = new int[] {
		0x10670e,
		0x2b268b,
		0x2b268b,
		0x000000,
		0x000000,
		0x8762a3,
		0xaa2610,
		0xaa2610,
		0xaa2610,
		0xcb390c,
		0x8d5e0d
	};
	
	private static float fps = 25;
	private static float minX = 10;
	private static float maxX = 510;
	public static String rampLightName = "ramp_car_light";
	private DisplayObjectContainer lightsContainer;
	private ArrayList<CarLight> lights;
	private Listener tickListener = (e) -> {
		moveLights((Event)e);
	};
	/**
	 * The period is 1000 / 25 = 40 ms, multiplied by AppLog.logScale.
	 */
	private RsTimer ticker = new RsTimer((long)(1000 / fps * AppLog.logScale));
	
	public RampCarLightsPart() {
		super("ramp_mc");
		setParallaxDistance(1500);
	}
	
	@Override
	protected void doAttach() {
		DisplayObjectContainer parent = getDob().parent;
		DisplayObjectContainer lightsContainer = new DisplayObjectContainer();
		lightsContainer.name = "carLights_" + getDob().name;
		// the lights layer sits right above the ramp
		parent.addChildAt(lightsContainer, parent.getChildren().indexOf(getDob()) + 1);
		lightsContainer.setX(getDob().getX());
		lightsContainer.setY(getDob().getY());
		lightsContainer.setScaleX(myDob.getScaleX());
		lightsContainer.setScaleY(myDob.getScaleY());
		this.lightsContainer = lightsContainer;
		
		lights = new ArrayList<CarLight>();
		refresh();
		
		ticker.getTickSignal().add(tickListener);
		updateTicker();
		
	}

	@Override
	protected void doDetach() {
		ticker.stop();
		removeLights();
		lightsContainer.parent.removeChild(lightsContainer);
		
		ticker.getTickSignal().remove(tickListener);
	}

	@Override
	protected void doPlay(boolean play) {
		updateTicker();
	}
	

	@Override
	protected void doStageModelChange(YoStageModelDelta d) {
		if (d.all || d.weather) {
			refresh();
		} else if (d.light) {
			updateColors();
		}
	}
	
	
	
	private void refresh() {
		updateColors();
	}
	
	private void updateColors() {
		setDistanceColorTransform(myDob, 1500);
		float[] ct = lightsContainer.requestColorTransform();
		stageModel.findColorTransform(ct, 500, "light");
		lightsContainer.applyColorTransform();

		boolean dark = stageModel.light.isDarkForHuman();
		
		// Rebuilding the lights also rerandomizes their positions, speeds and colours.
		removeLights();
		createLights(dark);
	}
	
	private CarLight createLight(String symbolId, boolean dark) {
		CarLight light = new CarLight(2 * getVectorScale(), 2 * getVectorScale());
		lightsContainer.addChild(light);
		light.movesRight = Math.random() < 0.5;
		float minSpeed = 0.2f;
		float maxSpeed = 0.6f;
		float speed = minSpeed;
		// Speed is uniform in 0.2 to 0.6, replaced by 1.0 in about one case in ten, then scaled
		// and made negative for lights moving left.
		speed += Math.random() * (maxSpeed - minSpeed);
		if (Math.random() < 0.1) {
			speed = 1.0f;
		}
		speed *= getVectorScale();
		light.speed = light.movesRight ? speed: -speed;
		lights.add(light);
		int color;
		if (dark) {
			// headlights one way, tail lights the other
			color = light.movesRight ? 0xffffff : 0xff0000;
		} else {
			color = RandomUtil.pick(colors);
			color = ColorUtils.adjustBrightness(color, 0.2f);
		}
		light.setColor(color);
		return light;
	}
	
	private void removeLights() {
		for (int i = 0; i < lights.size(); i++) {
			CarLight light = lights.get(i);
			light.parent.removeChild(light);
		}
		lights = new ArrayList<CarLight>();
	}
	
	private void createLights(boolean dark) {
		float vectorScale = getVectorScale();
		
		removeLights();
		int n = 20;
		for(int i = 0; i < n; i++) {
			CarLight light = (CarLight)createLight("light_" + (i + 1) + "_mc", dark);
			light.setX(RandomUtil.random(minX, maxX) * vectorScale);
			light.setY(0);
		}
		
		if (dark) {
			// In the dark one extra light is added, giving 21 in all.
			CarLight light = (CarLight)createLight("police_mc", dark);
			light.setX(RandomUtil.random(minX, maxX) * vectorScale);
			light.setY(0);
		}
	}
	
	private void moveLights(Event e) {
		float vectorScale = getVectorScale();
		float dt = AppLog.logScale;
		for(int i = 0; i < lights.size(); i++) {
			CarLight light = lights.get(i);
			// Each timer tick moves a light by speed / logScale, whatever the time actually
			// elapsed.
			light.setX(light.getX() + light.speed / dt);
			// wrap around at the ends of the ramp
			if (light.getX() > maxX * vectorScale) {
				// A light passing maxX reappears at minX and vice versa, so the number on the ramp
				// stays constant.
				light.setX(minX * vectorScale);
			} else if (light.getX() < minX * vectorScale) {
				light.setX(maxX * vectorScale);
			}
		}
	}

	private void updateTicker() {
		ticker.setRunning(isPlay());
	}
}
