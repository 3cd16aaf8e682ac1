/*
 * Spawns the occasional special cloud, here called Amelie, in the cumulus cloud field. A
 * stage-model listener enables spawning while the stage model's haveFun() is true, and setPlay
 * supplies the play state; the timer runs only while both hold. Each timer tick spawns one cloud
 * and starts the timer again with a new random delay. Every spawn request goes through
 * callSpawnFunction, which loads the texture atlas the first time and runs the request once
 * loading finishes. After that, requests run only if loading ended without error; requests made
 * while it is still loading are dropped.
 */
package yo.lib.gl.stage.sky.clouds;

import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.timer.RsTimer;
import rs.lib.event.DataEvent;
import rs.lib.FloatRange;
import rs.lib.gl.sprite.TextureAtlasLoadTask;
import rs.lib.util.ObjectUtils;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.sky.clouds.classicCloudField.ClassicCloudField;

public class AmelieController {
	public static String ATLAS_URL = "stage/sky/amelie_clouds";
	private CumulusCloudsBox myHost;
	private RsTimer mySpawnTimer;
	private TextureAtlasLoadTask myPreloadTask;
	private Runnable myPreloadCallback;
	
	/**
	 * Re-reads haveFun() only when the delta marks the whole model as changed; partial deltas
	 * leave the enabled state as it is.
	 */
	private final Listener onStageModelChange = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta deltaModel = (YoStageModelDelta) ((DataEvent) event).data;
			if (deltaModel.all) setEnabled(myHost.getStageModel().haveFun());
		}
	};

	/**
	 * Spawns first and then reschedules, so each tick starts the timer again with a freshly drawn
	 * delay.
	 */
	private Listener tickSpawn = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			spawnInRandomCloud();
			scheduleNextSpawn();
		}
	};
	
	private Runnable spawnInRandomCloud2 = new Runnable() {
		@Override
		public void run() {
			myHost.getField().getAmelieClouds().spawnInRandomCloud();
		}
	};

	/**
	 * Spawns only while the weather is one of the cloud modes accepted by isReady() and the field
	 * is playing.
	 */
	private Runnable spawnInAll2 = new Runnable() {
		@Override
		public void run() {
			boolean valid = isReady() && getField().isPlay();
			if (!valid) return;
			myHost.getField().getAmelieClouds().spawnSurprise();
		}
	};
	
	/**
	 * A cancelled or failed load leaves the atlas unset and never runs the pending callback.
	 */
	private Task2.OnFinishListener onPreloadFinish = new Task2.OnFinishListener() {
		@Override
		public void onFinish(TaskEvent event) {
			if (myPreloadTask.isCancelled()) return;
			if (myPreloadTask.getError() != null) return;
			myHost.getField().getAmelieClouds().atlas = myPreloadTask.getAtlas();
			if (myPreloadCallback != null) myPreloadCallback.run();
		}
	};
	private boolean myIsEnabled = false;
	private boolean myIsPlay = false;

	/**
	 * The timer's tick listener is attached once here; the timer itself is started and stopped
	 * only through updateSpawnTimer.
	 */
	public AmelieController(CumulusCloudsBox host) {
		myHost = host;
		mySpawnTimer = new RsTimer(1000);
		mySpawnTimer .getTickSignal().add(tickSpawn);
		
		YoStageModel stageModel = host.getStageModel();
		stageModel.onChange.add(onStageModelChange);
		setEnabled(stageModel.haveFun());
	}
	
	/**
	 * Cancelling a running preload keeps onPreloadFinish from storing the atlas or running the
	 * callback after disposal.
	 */
	public void dispose () {
		mySpawnTimer.getTickSignal().remove(tickSpawn);
		myHost.getStageModel().onChange.remove(onStageModelChange);
		if (myPreloadTask != null) myPreloadTask.cancel();
		myHost = null;
	}

	private void setEnabled(boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		updateSpawnTimer();
	}
	
	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		updateSpawnTimer();
	}
	
	/**
	 * Returns early when the timer already matches the wanted state, so a running timer keeps its
	 * current delay instead of being restarted.
	 */
	private void updateSpawnTimer() {
		boolean value = myIsEnabled && myIsPlay;
		if (mySpawnTimer.isRunning() == value) return;
		if (value) scheduleNextSpawn();
		else mySpawnTimer.stop();
	}
	
	/**
	 * With no task yet, the action becomes the preload callback. While the task runs, the request
	 * is dropped. After a failed load, it is dropped too.
	 */
	private void callSpawnFunction (Runnable func) {
		if (myPreloadTask == null) preload(func);
		else if (!myPreloadTask.isRunning() && myPreloadTask.getError() == null)  func.run();
	}
	
	public void spawnInRandomCloud() {
		callSpawnFunction(spawnInRandomCloud2);
	}
	
	public void spawnInAll() {
		callSpawnFunction(spawnInAll2);
	}
	
	private boolean isReady() {
		String cloudsMode = myHost.getStageModel().momentModel.weather.sky.clouds.getValue();
		return ObjectUtils.equal(cloudsMode, "partlyCloudy") || ObjectUtils.equal(cloudsMode, "fair") || ObjectUtils.equal(cloudsMode, "mostlyCloudy");
}
	/**
	 * The early returns below leave myPreloadTask null, so a later spawn request tries the load
	 * again and replaces the stored callback.
	 */
	private void preload(Runnable callback) {
		if (myPreloadTask != null) return;
		myPreloadCallback = callback;
		if (myHost == null) {
			// Throws only when profiling is enabled; otherwise the load is silently skipped.
			if (BuildFlags.profilingEnabled) throw new RuntimeException("myHost is null");
			return;
		}
		if (myHost.getStage() == null) {
			if (BuildFlags.profilingEnabled) throw new RuntimeException("myHost.stage is null");
			return;
		}
		String atlasProjectUrl = myHost.getStageModel().clipDir + "/" + ATLAS_URL;
		myPreloadTask = new TextureAtlasLoadTask(myHost.getStage().getRenderer(), atlasProjectUrl);
		myPreloadTask.filtering = 2;
		myPreloadTask.setOnFinishCallback(onPreloadFinish);
		myPreloadTask.start();
		
	}
	/**
	 * The value drawn from the 0..2400 range is multiplied by 1000, so a draw of 90 gives a delay
	 * of 90000.
	 */
	private void scheduleNextSpawn() {
		long period = (long)(RandomUtil.random(new FloatRange(0, 2400)) * 1000);
		mySpawnTimer.setDelay(period);
		mySpawnTimer.start();
	}
	
	private ClassicCloudField getField() {
		return myHost.getField();
	}

	
}
