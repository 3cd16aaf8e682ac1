/*
 * Keeps one sprite tree per season, loaded from app assets or downloaded from the app data server,
 * and shows that tree's root as the book's content container. The first load is wrapped in a 2000
 * ms CallbackTask by doCreatePreloadTask(). Later loads start from updateSeasonLoading(), or from
 * reloadSeason() after a GL context restore. All loads report through onSeasonLoadStart and
 * onSeasonLoadFinish, which swap the new tree in and notify the landscape. Until a tree is loaded,
 * a land-role book covers the land with a sky stub; the tree then fades in over about 600 ms
 * before the stub is removed. The season file is marked as used in the app data repository on
 * half-day ticks and on the download task's signal.
 */
package yo.lib.gl.stage.landscape.parts;

import android.content.Context;

import java.io.File;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.android.util.DeviceInfo;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.SignalSource;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.gl.sprite.SpriteTreeDiskLoadTask;
import rs.lib.gl.sprite.SpriteTreeDownloadTask;
import rs.lib.gl.sprite.SpriteTreeTask;
import rs.lib.task2.CallbackTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.texture.SceneRenderer;
import rs.lib.timer.RsTimer;
import rs.lib.util.ObjectUtils;

import com.crashlytics.android.Crashlytics;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeStubOfSky;
import yo.lib.model.appdata.AppdataRepository;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.AppdataServer;

public class SpriteTreeSeasonBook extends SeasonBook {
	public final static int RESIDENCE_ASSETS = 1;
	public final static int RESIDENCE_SERVER = 2;

	/**
	 * The tree whose root is shown; it is replaced and disposed in onFinish2() and disposed in
	 * doDispose().
	 */
	protected SpriteTree mySeasonSpriteTree;
	
	private LandscapeStubOfSky myLandscapeStub;
	/**
	 * Ranges from 0 to 1 during a fade; onFadeTick clamps it at 1.
	 */
	private float mySeasonAlpha;
	private RsTimer mySeasonFadeInTimer;
	
	/**
	 * The load in progress; myLoadingSeasonId names the season it loads.
	 */
	private SpriteTreeTask mySeasonLoadTask;
	
	private Listener onGlContextRestored = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			// A restore while detached is deferred, so that doAttach() reloads instead of
			// attaching the old tree.
			if (myIsAttached) {
				reloadSeason();
			}
			else myGlContextRestorePending = true;
		}
	};
	
	private Listener onSeasonLoadStart = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			// Recorded so that the finish handler can log a finish that had no matching start.
			mySeasonLoadStarted = true;
			if (myIsDisposed) {
				AppLog.analyticsAssertAction("SpriteTreeSeasonBook LoadTask.onStartSignal(), but part disposed");
				return;
			}
			myLandscape.notifyOnSeasonLoadStart();
		}
		
	};
	
	private boolean mySeasonLoadStarted = false;
	private Task2.OnFinishListener onSeasonLoadFinish = new Task2.OnFinishListener() {
		
		@Override
		public void onFinish(TaskEvent e) {
			SpriteTreeTask task = (SpriteTreeTask) e.getTypedTarget();
			if (!mySeasonLoadStarted) {
				AppLog.logSevere("Season load start is not recorded, myPath=" + myPath);
			}
			mySeasonLoadStarted = false;
			// Runs before the null-landscape check, so the load state is cleared even when that
			// check throws.
			onFinish2();
			if (myLandscape == null) {
				String error = "myLandscape is null, isDisposed()=" + myIsDisposed + ", isAttached=" + myIsAttached + ", this=" + this + ", myPath=" + myPath + ", mySeasonLoadTask=" + mySeasonLoadTask;
				if (mySeasonLoadTask != null) {
					error += ", mySeasonLoadTask.isCancelled()=" + mySeasonLoadTask.isCancelled() 
							+ ", mySeasonLoadTask.getError()=" + mySeasonLoadTask.getError()
							+ ", mySeasonLoadTask.isRunning()=" + mySeasonLoadTask.isRunning();
				}
				throw new IllegalStateException(error);
			}
			myLandscape.notifyOnSeasonLoadFinish(task);
		};
		
		private void onFinish2() {
			// Preconditions: the finishing task must be the current one and must have finished.
			if (mySeasonLoadTask.isRunning()) {
				throw new IllegalStateException("mySeasonLoadTask is running");
			}
			if (!mySeasonLoadTask.isStarted()) {
				throw new IllegalStateException("mySeasonLoadTask was not started");
			}
			if (myLoadingSeasonId == null) {
				throw new IllegalStateException("SeasonBook, myLoadingSeasonId is null, skipped, this=" + this);
			}

			// The task and id are copied to locals and the fields cleared before any early return,
			// so an unsuccessful load or one that finishes after dispose leaves nothing pending;
			// unhooking the listeners stops this task from calling back again.
			SpriteTreeTask loadTask = mySeasonLoadTask;
			String loadedSeasonId = myLoadingSeasonId;
			mySeasonLoadTask.getOnStartSignal().remove(onSeasonLoadStart);
			mySeasonLoadTask.setOnFinishCallback(null);
			mySeasonLoadTask = null;
			myLoadingSeasonId = null;
			if (myIsDisposed) {
				return;
			}
			// An unsuccessful load keeps the previous season id and tree.
			if (!loadTask.isSuccess()) {
				return;
			}
			
			// The old root is detached before its tree is disposed, and the new root is attached
			// in its place.
			mySeasonId = loadedSeasonId;
			if (myIsAttached) {
				detachSeason();
			}
			if (mySeasonSpriteTree != null) {
				mySeasonSpriteTree.dispose();
			}
			mySeasonSpriteTree = loadTask.getTree();
			if (mySeasonSpriteTree == null) {
				String error = "spriteTree is null, loadedSeasonId=" + mySeasonId + ", landscape=" + myLandscape.info.getId() + ", task.error=" + loadTask.getError();
				throw new IllegalStateException(error);
			}
			if (myIsAttached) {
				attachSeason();
			}
		}
	};
	
	private Listener onHalfDayTick = (event) -> {
		markUsedFiles();
	};
	
	private Listener onFadeTick = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			// With the 16 ms timer each tick adds 16/600 ≈ 0.027, so alpha passes 1 on tick 38,
			// after about 0.6 s.
			mySeasonAlpha += mySeasonFadeInTimer.getDelay()/600f;
			if (mySeasonAlpha > 1) {
				mySeasonAlpha = 1;
				mySeasonFadeInTimer.stop();
				mySeasonFadeInTimer.getTickSignal().remove(this);
				mySeasonFadeInTimer = null;
				// The stub is removed only once the season is fully opaque.
				if (myLandscapeStub != null) {
					detachLandscapeStub();
				}
			}
			reflectSeasonAlpha();
		}
		
	};
	
	/**
	 * Selects the branch in createSeasonLoadTask(); any value other than the two constants throws
	 * there.
	 */
	public int fileResidence = RESIDENCE_ASSETS;
	public int fileVersionIndex = 0;
	public String serverPath = null;
	/**
	 * Only a land-role book shows the sky stub while no tree is loaded.
	 */
	protected boolean myIsLandRole = true;
	private String myLoadingSeasonId = null;
	private boolean myGlContextRestorePending = false;
	
	
	public SpriteTreeSeasonBook(String path) {
		super(path);
	}
	
	public SpriteTreeSeasonBook(String path, String name) {
		super(path, name);
	}
	
	@Override
	protected void doInit () {
		// Registered here and removed in doDispose().
		getYoStage().getRenderer().lifecycleEvents.add(onGlContextRestored);
	}

	@Override
	protected void doDispose () {
		AppLog.log("SpriteTreeSeasonBook.doDispose(), path=" + myPath + ", mySeasonLoadTask=" + mySeasonLoadTask);
		getYoStage().getRenderer().lifecycleEvents.remove(onGlContextRestored);
		if (mySeasonLoadTask != null) {
			AppLog.log("mySeasonLoadTask.isRunning()=" + mySeasonLoadTask.isRunning());
			// A running task is cancelled, while an idle one is unhooked directly so it cannot
			// call back.
			if (mySeasonLoadTask.isRunning()) {
				mySeasonLoadTask.cancel();
			}
			else {
				mySeasonLoadTask.getOnStartSignal().remove(onSeasonLoadStart);
				mySeasonLoadTask.setOnFinishCallback(null);
			}
			mySeasonLoadTask = null;
		}
		if (mySeasonSpriteTree != null) {
			mySeasonSpriteTree.dispose();
			mySeasonSpriteTree = null;
		}
		if (mySeasonFadeInTimer != null) {
			mySeasonFadeInTimer.stop();
			mySeasonFadeInTimer.getTickSignal().remove(onFadeTick);
			mySeasonFadeInTimer = null;
		}
		super.doDispose();
	}

	@Override
	protected Task2 doCreatePreloadTask () {
		YoStage stage = getYoStage();
		SceneRenderer r = stage.getRenderer();
		String seasonId = resolveSeasonId();
		if (seasonId == null) throw new RuntimeException("seasonId is null, momentModel...\n" + stage.getModel().momentModel);
		if (mySeasonLoadTask != null) {
			throw new IllegalStateException("mySeasonLoadTask is not null, mySeasonId=" + mySeasonId);
		}
		mySeasonLoadTask = createSeasonLoadTask(r, seasonId);
		myLoadingSeasonId = seasonId;
		// The caller receives this wrapper, while the season load itself still reports through
		// onSeasonLoadFinish.
		CallbackTask timeoutTask = new CallbackTask(2000, mySeasonLoadTask);
		timeoutTask.setName("SpriteTreeSeasonBook.doCreatePreloadTask, timeoutTask");
		return timeoutTask;
	}

	@Override
	protected void doAttach() {
		if (myGlContextRestorePending) {
			myGlContextRestorePending = false;
			reloadSeason();
			return;
		}
		// With no tree yet, only the stub is shown, and half-day ticks are not subscribed.
		if (mySeasonSpriteTree == null) {
			if (myIsLandRole) {
				attachLandscapeStub();	
			}
			return;
		}

		if (mySeasonSpriteTree.getRoot() == null) {
			throw new RuntimeException("SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, mySeasonId=" + mySeasonId + ", path=" + myPath);
		}
		getLandscape().getStage().getHalfDayTickSignal().add(onHalfDayTick);
		attachSeason();	
		// The attached tree may already be stale: if the resolved season now differs from
		// mySeasonId, a new load starts.
		updateSeasonLoading();
	}
	
	@Override
	protected void doDetach() {
		if (myLandscapeStub != null) {
			detachLandscapeStub();
		}

		getLandscape().getStage().getHalfDayTickSignal().remove(onHalfDayTick);
		detachSeason();
	}

	private void reloadSeason () {
		SceneRenderer r = getYoStage().getRenderer();
		// Drops the current root and shows the stub until the new load finishes.
		if (myContentContainer != null) detachSeason();
		if (myLandscapeStub == null && myIsLandRole) {
			attachLandscapeStub();
		}
		if (mySeasonLoadTask != null) {
			mySeasonLoadTask.cancel();
		}
		String seasonId = resolveSeasonId();
		mySeasonLoadTask = createSeasonLoadTask(r, seasonId);
		myLoadingSeasonId = seasonId;
		mySeasonLoadTask.start();
	}
	
	/**
	 * The season's tree, or null while none is loaded: the parts inside attach once it is in
	 * (attachSeason), not to the stub that covers the land until then.
	 */
	@Override
	public DisplayObjectContainer getContentContainer() {
		return myContentContainer;
	}

	private void attachLandscapeStub() {
		if (myLandscapeStub != null) throw new RuntimeException("myLandscapeStub is not null");
		myLandscapeStub = new LandscapeStubOfSky(getLandscapeView());
		LandPart land = getLandscapeView().getLand();
		int horizonY = land.getSkyHorizonLevel();
		((DisplayObjectContainer)getDob()).addChild(myLandscapeStub);	
		// For example, horizon 300, land height 800 and vector scale 2 give y 298 and height 500:
		// one scaled unit above the horizon, down to the land's bottom.
		myLandscapeStub.setY(horizonY - 1 * getVectorScale());
		myLandscapeStub.setWidth(land.getWidth());
		myLandscapeStub.setHeight(land.getHeight() - horizonY);
	}
	
	private void detachLandscapeStub() {
		((DisplayObjectContainer)getDob()).removeChild(myLandscapeStub);
		myLandscapeStub.dispose();	
		myLandscapeStub = null;	
	}
	
	private void attachSeason() {
		DisplayObjectContainer contentContainer = mySeasonSpriteTree.getRoot();
		((DisplayObjectContainer)getDob()).addChild(contentContainer);	
		setContentContainer(contentContainer);
		// Fades in only when replacing the stub; otherwise the root keeps its current alpha.
		if (myLandscapeStub != null) {
			fadeInSeason();
		}
		this.doAfterAttachSeason();
		// Invalidating and then applying lets the landscape pick up the new container.
		getLandscape().invalidate();
		getLandscape().apply();
	}
	
	private void detachSeason () {
		doBeforeDetachSeason();
		// Stopping the fade here keeps onFadeTick from setting alpha on a container that is about
		// to be cleared.
		if (mySeasonFadeInTimer != null) {
			mySeasonFadeInTimer.stop();
			mySeasonFadeInTimer.getTickSignal().remove(onFadeTick);
			mySeasonFadeInTimer = null;
		}
		if (myContentContainer != null) {
			((DisplayObjectContainer)getDob()).removeChild(myContentContainer);
			setContentContainer(null);
		}
	}
	
	protected void doAfterAttachSeason () {
		
	}
	
	protected void doBeforeDetachSeason () {
		
	}
	
	@Override
	protected void doPossibleSeasonChange() {
		updateSeasonLoading();
	}

	@Override
	public DisplayObject buildDobForKey(String key) {
		if (!myIsAttached) throw new RuntimeException("SeasonBook is not attached");
		
		if (mySeasonSpriteTree == null) throw new RuntimeException("myCurrentSpriteTree is null, name=" + key + ", seasonBook is attached");
		return mySeasonSpriteTree.buildDisplayObject(key);
	}

	private void updateSeasonLoading() {
		String seasonId = resolveSeasonId();
		// A load for the same season is left running, and a load for another season is cancelled.
		if (myLoadingSeasonId != null) {
			if (ObjectUtils.equal(myLoadingSeasonId, seasonId)) {
				return;
			}
			mySeasonLoadTask.cancel();
			mySeasonLoadTask = null;
		}
		// A new load starts only when the wanted season differs from the one shown.
		if (!ObjectUtils.equal(mySeasonId, seasonId)) {
			SceneRenderer r = getYoStage().getRenderer();
			if (mySeasonLoadTask != null) {
				throw new IllegalStateException("mySeasonLoadTask is not null, mySeasonId=" + mySeasonId);
			}
			mySeasonLoadTask = createSeasonLoadTask(r, seasonId);
			myLoadingSeasonId = seasonId;
			mySeasonLoadTask.start();
		}
	}
	
	private String resolveAssetsUrlForSeasonId(String seasonId) {
		String landscapeDir = getLandscape().assetsDir; 
		// The book's own assetsDir wins over the landscape's; for example, dir "d" and seasonId
		// "s" give "assets:d/s".
		String dir = "assets:" + (this.assetsDir != null ? this.assetsDir : landscapeDir);
		
		return dir + "/" + seasonId;
	}

	private SpriteTreeTask createSeasonLoadTask(SignalSource r, String seasonId) {
		SpriteTreeTask task;
		if (fileResidence == RESIDENCE_SERVER) {
			task = createDownloadTask(r, seasonId);
		}
		else if (fileResidence == RESIDENCE_ASSETS) {
			task = createAssetsLoadTask(r, seasonId);
		}
		else throw new IllegalStateException("Unexpected fileResidence=" + fileResidence);
		task.getOnStartSignal().add(onSeasonLoadStart);
		task.setOnFinishCallback(onSeasonLoadFinish);
		return task;
	}

	private void markUsedFiles() {
		if (mySeasonId == null) return;
		// The repository call runs on the engine executor and is skipped if the book has been
		// disposed by then.
		String relativePath = AppdataServer.buildRelativePathForLandscapeResource(serverPath + "/" + mySeasonId);
		Engine.getInstance().executor.submit(() -> {
			if (!myIsDisposed) {
				mainMarkUsedFiles(relativePath);
			}
			return null;
		});
	}

	private void mainMarkUsedFiles(String relativePath) {
		int slashIndex = relativePath.lastIndexOf("/");
		if (slashIndex == -1) throw new IllegalStateException("slash missing in path");
		String fileName = relativePath.substring(slashIndex + 1);
		// The last path segment must be one of SeasonMap.SEASONS.
		if (!SeasonMap.SEASONS.contains(fileName)) {
			Crashlytics.setString("season", fileName);
			Crashlytics.setString("filePath", relativePath);
			throw new IllegalStateException("File name is not a season");
		}
		long time = AppdataRepository.LANDSCAPE_EXPIRATION_AGE_MS;
		if (BuildFlags.profilingEnabled) {
			// Profiling builds use 12 hours: 12 × 60 × 60000 = 43,200,000 ms.
			time = 12 * 60 * 60000;
		}
		YoRepository.geti().getAppDataRepository().markFileUsage(relativePath, time);
	}
	
	private SpriteTreeTask createDownloadTask(SignalSource r, String seasonId) {
		Context context = Engine.getInstance().getContext();
		String dirId = serverPath;
		// Downloads from landscapeUrl/serverPath into appdata/landscape/serverPath under the app
		// files dir, with a cache dir at the same relative path.
		String url = AppdataServer.landscapeUrl + "/" + dirId;
		String relativePath = AppdataServer.buildRelativePathForLandscapeResource(serverPath + "/" + seasonId);
		String relativeFileDir = "appdata/landscape/" + dirId;
		File parentDir = new File(context.getFilesDir(), relativeFileDir);
		SpriteTreeDownloadTask task = new SpriteTreeDownloadTask(seasonId, fileVersionIndex, (SceneRenderer)r, parentDir, url);
		File cacheDir = new File(DeviceInfo.getCacheDir(context), relativeFileDir);
		task.setCacheDir(cacheDir);
		// This marking runs directly in the signal handler, not on the executor.
		task.signal.add((Listener<Event>) (event) -> {
			mainMarkUsedFiles(relativePath);
		});
		task.getOnStartSignal().add((event) -> {
			getLandscape().contentLoadTaskStart(task);
		});
		return task;
	}

	private SpriteTreeTask createAssetsLoadTask(SignalSource r, String seasonId) {
		String url = resolveAssetsUrlForSeasonId(seasonId);
		if (url == null) throw new RuntimeException("createSeasonLoadTask(), url is null, seasonId=" + seasonId);
		String path;
		boolean isAssets;
		if (url != null && url.startsWith("assets:")) {
			// The prefix is stripped and isAssets set so the disk loader reads from app assets.
			path = url.substring("assets:".length());
			isAssets = true;
		}
		else {
			path = url;
			isAssets = false;
		}
		return new SpriteTreeDiskLoadTask((SceneRenderer)r, path, isAssets);
	}


	public void fadeInSeason() {
		// With the skip-fade preference, the stub goes and full alpha is applied at once.
		if (myLandscape.getStage().getPreferences().isSkipFadeIn()) {
			if (myLandscapeStub != null) {
				detachLandscapeStub();
			}
			mySeasonAlpha = 1;
			reflectSeasonAlpha();
			return;
		}
		mySeasonAlpha = 0;
		reflectSeasonAlpha();
		if (mySeasonFadeInTimer != null) {
			AppLog.assertLabeled("mySeasonFadeInTimer != null");
		}
		mySeasonFadeInTimer = new RsTimer(16);
		mySeasonFadeInTimer.getTickSignal().add(onFadeTick);
		mySeasonFadeInTimer.start();
	}
	
	private void reflectSeasonAlpha() {
		// Needs a non-null content container, so it is called only while a season root is
		// attached.
		myContentContainer.setAlpha(mySeasonAlpha);
	}

	public void setServerResidenceForNativeLandscape(Landscape landscape, int fileVersionIndex) {
		fileResidence = RESIDENCE_SERVER;
		// Switches this book to downloads, with the server path derived from the landscape id.
		serverPath = AppdataServer.resolveNativeLandscapePath(landscape.info.getId());
		this.fileVersionIndex = fileVersionIndex;
	}
}
