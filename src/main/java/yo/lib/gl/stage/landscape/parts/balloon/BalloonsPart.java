/*
 * Spawns balloon actors into this part's content container and keeps them inside a sky rectangle,
 * myBounds, rebuilt from the sky model. Attaching sets up a shared projector, lays out bounds, may
 * place one balloon, then arms a timer. Each tick brings a balloon in from the upwind edge and
 * re-arms the timer while wind, weather, temperature and play state allow. Special events trigger
 * a fiesta of rising balloons or a single or debug spawn. myCount tracks live balloons through
 * their dispose signal.
 */
package yo.lib.gl.stage.landscape.parts.balloon;

import rs.lib.AppLog;
import rs.lib.Projector;
import rs.lib.FloatRange;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.event.DataEvent;
import rs.lib.gl.actor.ActorEvent;
import rs.lib.texture.ColorRect;
import rs.lib.util.ObjectUtils;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SkyModelDelta;
import yo.lib.model.weather.model.MomentWeather;

public class BalloonsPart extends LandscapePart {
	
	private ColorRect debugQuad;
	private BalloonFactory myBalloonFactory;
	/**
	 * Depth range each new balloon's world Z is drawn from.
	 */
	public FloatRange zRange = new FloatRange(600, 1200);
	/**
	 * Public and built on a protected host field so a subclass can replace how fiesta launch X is
	 * chosen.
	 */
	public FiestaSpawnScreenXRandomizer fiestaSpawnScreenXRandomizer = new FiestaSpawnScreenXRandomizer(this);
    private float myGroundLevel = Float.NaN;
    private int myCount = 0;
    private Projector myProjector;

    private Rectangle myBounds = new Rectangle(0, 0, 200, 200);

    private RsTimer mySpawnTimer = new RsTimer(1000, 1);

    /**
     * Spawns first, then updateNextSpawn arms a new random delay only if the timer is no longer
     * running.
     */
    private Listener tickSpawn = onEvent -> {
        spawnBalloon(true);
        updateNextSpawn();
    };

    public BalloonsPart(String name, String thread) {
        super(name, thread);
    }

    public BalloonsPart(String name){
        this(name, null);
    }

	public static class FiestaSpawnScreenXRandomizer {
		protected final BalloonsPart myHost;
		
		public FiestaSpawnScreenXRandomizer(BalloonsPart host) {
			myHost = host;
		}
		
		/**
		 * Uniform X across the current bounds width, starting from their left edge.
		 */
		public float randomize() {
            Rectangle bounds = myHost.getBounds();
            float left = bounds.getX();
		    return left + RandomUtil.random(0, bounds.getWidth());
		}
	}

    @Override
    protected void doInit() {
        // BalloonFactory needs the stage model for flag choice, so init fails fast without it.
        if(stageModel == null) throw new RuntimeException("this.stageModel is null");
		myBalloonFactory = new BalloonFactory(stageModel);
    }

    @Override
	protected void doAttach() {
        // The projector is built before saturate so a balloon placed at attach time gets a
        // projector.
        myProjector = new Projector();
        float scale = getVectorScale();
        myProjector.setViewport((int)(1024 * scale), (int)(1024 * scale), 500);
        myProjector.setDistance(400);
        myProjector.setFlipX(false);
        myProjector.setFlipY(false);

        SkyModel biosphere = getLandscapeView().getSkyModel();

        // Bounds are laid out before saturate and the timer because spawn positions read myBounds.
        layoutBounds();
        saturate();
        updateNextSpawn();
		biosphere.onChange.add(onSkyChange);
		mySpawnTimer.getTickSignal().add(tickSpawn);
	}

	@Override
	protected void doDetach() {
		getLandscapeView().getSkyModel().onChange.remove(onSkyChange);
        mySpawnTimer.getTickSignal().remove(tickSpawn);
    }

    private Listener onSkyChange = e-> {
        // Only full or size changes move the sky rectangle; other deltas are ignored.
        SkyModelDelta delta = (SkyModelDelta) ((DataEvent) e).data;
        boolean doLayout = delta.all || delta.size;
        if(doLayout) {
            layoutBounds();
        }
    };

    private Listener onBalloonDisposed = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            ((ActorEvent)e).actor.onDisposed.remove(this);
            myCount--;
        }
    };

    @Override
	protected boolean doSpecialEvent(String e) {
		if(ObjectUtils.equal(e, "fiesta")) {
			startFiesta();
		} else if(ObjectUtils.equal(e, "spawnBalloon")) {
		    spawnBalloon(false);
        } else if(ObjectUtils.equal(e, "spawnDebugBalloon")) {
            spawnDebugBalloon();
        } else {
            return false;
        }
		return true;
	}
	
	@Override
	protected void doPlay(boolean play) {
		super.doPlay(play);
		if(!play) {
            mySpawnTimer.stop();
        }
        // When paused canSpawn is false, so this also stops the timer; on resume it arms a fresh
        // delay if conditions allow.
        updateNextSpawn();
	}

	private void saturate() {
		if(stageModel.haveFun() && canSpawn() ) {
			// At most one balloon, with a 10% chance, placed anywhere in bounds rather than
			// entering from an edge.
			if(Math.random() < .1) {
				spawnBalloon(false);
			}
		}
	}

    /**
     * Rebuilds myBounds in place: sky size times scale, mapped from landscape-local to global to
     * content-container-local space. With a ground level set, height grows by groundLevel minus
     * the horizon, e.g. 300 + (500 - 420) = 380.
     */
    private void layoutBounds() {
        SkyModel biosphere = getLandscapeView().getSkyModel();
        Rectangle bounds = myBounds;
        bounds.setX(0);
        bounds.setY(0);
        bounds.setWidth(biosphere.getWidth() * biosphere.getScale());
        bounds.setHeight(biosphere.getHeight() * biosphere.getScale());
        Landscape landscape = getLandscape();
        bounds = landscape.rectLocalToGlobal(bounds, bounds);
        DisplayObjectContainer c = myParent.getContentContainer();
        bounds = c.rectGlobalToLocal(bounds, bounds);

        float skyHorizon = getLandscapeView().getLand().getSkyHorizonLevel();
        if(!Float.isNaN(myGroundLevel)) {
            float sky = bounds.getHeight() + (myGroundLevel - skyHorizon);
            bounds.setHeight(sky);
        }
    }

    public void setGroundLevel(float v) {
        myGroundLevel = v;
        // When detached, doAttach calls layoutBounds anyway.
        if(myIsAttached) {
            layoutBounds();
        }
    }

    private void debugZoomIn() {
        myDebugBalloon.setWorldZ(myDebugBalloon.getWorldZ() - 10);
    }

    private void debugZoomOut() {
        myDebugBalloon.setWorldZ(myDebugBalloon.getWorldZ() + 10);
    }

    private void updateNextSpawn() {
        if(!canSpawn()) {
            mySpawnTimer.stop();
        } else if(!mySpawnTimer.isRunning()) {
            // Random delay between 5 and 2700 seconds, converted to milliseconds; the running
            // check keeps a pending spawn from being rescheduled.
            long delay =(long)(1000 * RandomUtil.random(5, 45 * 60));
            mySpawnTimer.setDelay(delay);
            mySpawnTimer.start();
        }
    }

    /**
     * True only when playing, absolute wind speed is within 2..15 inclusive, there is no rain,
     * snow or hail, temperature is at least -15 and haveFun holds. Example: wind -3 passes, 1.5
     * fails.
     */
    private boolean canSpawn() {
        float windSpeed = stageModel.getWindSpeed2d();
        boolean out = isPlay();
        if(Math.abs(windSpeed) >=2 && Math.abs(windSpeed) <= 15) {
        }
        else {
            out = false;
        }

        MomentWeather moment = stageModel.momentModel.weather;
        if(moment.sky.precipitation.isRain() || moment.sky.precipitation.isSnow() || moment.sky.precipitation.isHail()) {
            out = false;
        }
        if(moment.temperature.value < -15) out = false;
        if(!stageModel.haveFun()) out = false;
        return out;
    }

    public void	startFiesta() {
		if(getContentContainer() == null) return;
        // Six or more live balloons block the fiesta; five or fewer allow twelve more.
        if(myCount > 5) {
            AppLog.log("Fiesta skipped because there are more than 5 balloons");
            return;
        }
        for(int i = 0; i < 12; i++) {
            spawnFiestaBalloon();
        }
	}

	public void spawnBalloon(boolean fromDirection) {
        Balloon dob = randomiseBalloon();
        float screenX;
        if(fromDirection) {
       		// Starts half a scaled balloon width off the left edge, or off the right edge when
       		// wind is negative, so it drifts in with the wind.
       		screenX = -dob.getWidth() * dob.getDobScale() / 2;
             if(stageModel.getWindSpeed2d() < 0 ) screenX = myBounds.getWidth() + dob.getWidth() * dob.getDobScale() / 2;
        }
        else {
            screenX = (float)(myBounds.getX() + Math.random() * myBounds.getWidth());
        }
        float screenY = (float)(myBounds.getY() + Math.random() * myBounds.getHeight());
        spawnBalloon(dob, screenX, screenY);
	}

    private void spawnBalloon(Balloon dob, float screenX, float screenY) {
        dob.setScreenX(screenX);
        dob.setScreenY(screenY);
        dob.setScale(getVectorScale());
        float z = randomiseTargetZ();
        dob.setWorldZ(z);
        DisplayObjectContainer cont = getContentContainer();
        cont.addChild(dob);
        // Remembers the last balloon placed here; fiesta balloons do not update it.
        myDebugBalloon = dob;
    }

    public void spawnDebugBalloon() {
        float screenX = myBounds.getX() + myBounds.getWidth() / 2;
        float screenY = (float)(myBounds.getY() + Math.random() * myBounds.getHeight());
        spawnBalloon(randomiseBalloon(), screenX, screenY);
    }

	private void spawnFiestaBalloon() {
		Balloon dob = randomiseBalloon();
		dob.fiestaLaunch = true;
        float factor = getVectorScale();
		// Vertical speed lies between -15 and -40, scaled by the vector scale.
		dob.ySpeed = (float)((-15 - 25 * Math.random()) * factor);
        float z = randomiseTargetZ();
       	dob.setWorldZ(z);

		float screenX = fiestaSpawnScreenXRandomizer.randomize();
		dob.setScreenX(screenX);
        // Starts one scaled balloon height below the bottom of the bounds.
        float screenY = myBounds.getY() + myBounds.getHeight() + dob.getHeight() * dob.getDobScale();
		dob.setScreenY(screenY);
        getContentContainer().addChild(dob);
	}
	
	/**
	 * Builds the balloon symbol from the aircraft texture tree and paints it via the factory. It
	 * wraps it in a Balloon and counts it live until its dispose signal fires. It also gives it
	 * the shared projector.
	 */
	private Balloon randomiseBalloon() {
		DisplayObjectContainer instance = (DisplayObjectContainer)getYoStage().getTextureController().aircraftsTask.getTree().buildDisplayObject(Balloon.SYMBOL_ID);
		myBalloonFactory.randomiseBalloon(instance);
		Balloon dob = new Balloon(this, instance);
        myCount++;
        dob.onDisposed.add(onBalloonDisposed);
		dob.setProjector(myProjector);
		dob.autodispose = true;
		dob.autoHeatControl = true;
		dob.autoZFloat = true;
		return dob;
	}

    public float randomiseTargetZ() {
        return RandomUtil.random(zRange);
    }

	private Balloon myDebugBalloon;

    public Rectangle getBounds() {
        return myBounds;
    }
}
