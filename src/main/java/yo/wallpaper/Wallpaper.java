/*
 * Runs the live wallpaper as one engine per wallpaper instance, each with its own GL view fed by
 * the wallpaper surface. Setup spans two threads: the host load finishes on the main thread and
 * the surface's created event arrives on the GL thread, and whichever comes later builds the stage
 * on the GL thread. Textures load next, then the landscape, and then WallpaperController takes
 * over. Visibility drives pause and resume, home screen offsets drive the pan, and onDestroy tears
 * the GL objects down on the GL thread before the thread exits.
 */
package yo.wallpaper;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.Stage;
import rs.lib.gl.ActorFactory;
import rs.lib.gl.GlView;
import rs.lib.gl.RenderTools;
import rs.lib.sound.DebugFactory;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.task.CompositeTask;
import yo.host.DpiUiLoadTask;
import yo.lib.gl.GlResources;
import rs.lib.thread.GlThreadController;

import yo.host.Host;
import yo.host.skin.WaitScreenController;
import yo.host.skin.YoStageController;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.model.location.Location;
import yo.wallpaper.model.WallpaperModel;
import yo.wallpaper.model.settings.WallpaperSettings;
import yo.wallpaper.view2.ClassicWallpaperView;
import yo.wallpaper.view2.PhoneWallpaperView;
import yo.wallpaper.view2.WallpaperStageProvider;
import yo.wallpaper.view2.WallpaperViewState;

/**
 * The live wallpaper: each engine draws the landscape of the home location on the wallpaper's
 * surface through its own GL view, and WallpaperController keeps location, landscape and settings
 * in step.
 */
public class Wallpaper extends WallpaperService {
	/**
	 * Turns on lifecycle logging for every engine.
	 */
	public static boolean debug = false;

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	/**
	 * One wallpaper instance. The GL view and its renderer exist from onCreate; the controller once
	 * the host is loaded; the model, stage, views and wait screen once the GL surface is created,
	 * on the GL thread.
	 */
	public class WallpaperEngine extends Engine {
		private GlView glView;
		private WallpaperViewState viewHolder;
		private WallpaperModel model;
		private WallpaperController wallpaperController;
		private WallpaperStageProvider stageController;
		private DebugFactory soundController;
		private YoStageLandscapeSelectTask landscapeTask;
		/**
		 * The pan stays centred until the launcher reports an offset.
		 */
		private float offsetX = 0.5f;
		/**
		 * Starts as true so that the first visible report resumes the GL view.
		 */
		private boolean paused = true;
		/**
		 * hostReady and surfaceReady are set on different threads. createStage needs both,
		 * stageCreated limits it to one run, and disposed makes every later callback do nothing.
		 */
		private boolean hostReady;
		private boolean surfaceReady;
		private boolean stageCreated;
		private boolean disposed;

		/**
		 * Dispatched on the GL thread once the renderer has its stage and size.
		 */
		private final Listener surfaceCreatedListener = new Listener() {
			@Override
			public void onEvent(Object event) {
				// Other lifecycle events of the surface are ignored.
				if (!"created".equals(((Event) event).getType())) return;
				surfaceReady = true;
				createStage();
			}
		};

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			if (debug) AppLog.log("Wallpaper.onCreate()");
			// The wallpaper takes no touches.
			setTouchEventsEnabled(false);
			viewHolder = new WallpaperViewState();
			glView = new GlView(Wallpaper.this);
			// Requests an OpenGL ES 2 context.
			glView.setEGLContextClientVersion(2);
			viewHolder.surface = new ActorFactory(glView.getRenderContextFactory(), "wallpaper");
			viewHolder.surface.lifecycleEvents.add(surfaceCreatedListener);
			viewHolder.soleRenderer = new RenderTools.Renderer(viewHolder.surface);
			glView.setRenderer(viewHolder.soleRenderer);
			glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			// This may arrive before or after the surface is created.
			Host.getInstance().requestLoad(this::onHostReady);
		}

		/**
		 * Main thread, after the host model is loaded.
		 */
		private void onHostReady() {
			if (disposed) return;
			soundController = new DebugFactory(Wallpaper.this, "wallpaper sound");
			wallpaperController = new WallpaperController(this);
			wallpaperController.init();
			hostReady = true;
			// The surface may already be there; the stage is then made on the GL thread now.
			glView.queueEvent(this::createStage);
		}

		/**
		 * GL thread. Runs once both the host and the GL surface are ready, whichever comes last.
		 */
		private void createStage() {
			// Both ready paths call this after setting their own flag, so the later of the two
			// passes the checks; stageCreated blocks a second build.
			if (disposed || stageCreated || !hostReady || !surfaceReady) return;
			stageCreated = true;
			// The model lives on the GL thread, as the stage and the controller's listeners use it there.
			model = new WallpaperModel();
			model.getLocation().setId(Location.ID_HOME);
			// Its weather loads and renews itself, as the main screen's does; disposing the model stops it.
			model.getLocation().weather.current.setAutoUpdate(true);
			model.getLocation().weather.forecast.setAutoUpdate(true);
			Stage stage = viewHolder.getLandscapeModel();
			stage.name = "Wallpaper stage";
			WaitScreenController waitController = new WaitScreenController(viewHolder.surface);
			waitController.name = "WaitScreenController.Wallpaper";
			wallpaperController.getLoader().setSurfaceHolder(waitController);
			viewHolder.waitScreen = waitController.getScreen();

			stageController = new WallpaperStageProvider(this);
			YoStage yoStage = stageController.getStage();
			// Phone screens get PhoneWallpaperView and all others get ClassicWallpaperView; both
			// draw the same YoStage.
			viewHolder.view = DisplayConfig.isPhone ? new PhoneWallpaperView(this) : new ClassicWallpaperView(this);
			viewHolder.view.stage = yoStage;
			stage.addChild(viewHolder.view);
			stage.addChild(viewHolder.waitScreen);
			viewHolder.waitScreen.setVisible(true);

			// The UI atlas of this GL thread (for the wallpaper's labels and inspector) and the
			// stage's shared textures (sky atlas and the like) load before the stage starts.
			GlResources.create(Thread.currentThread());
			// Sets the shared UI dpi level from the device before the stage's level and the UI
			// load task use it.
			DisplayConfig.uiDpiId = DisplayConfig.suggestUiDpiId(Wallpaper.this);
			stage.getViewController().setLevel(DisplayConfig.uiDpiId);
			DpiUiLoadTask uiTask = new DpiUiLoadTask(viewHolder.surface);
			CompositeTask textureTask = new CompositeTask();
			textureTask.setName("Wallpaper textures");
			textureTask.add(uiTask);
			textureTask.add(yoStage.getTextureController().requestLoadTask());
			// Runs once both loads have ended; on failure only a log is written, and the stage
			// never starts.
			textureTask.setOnFinishCallback(event -> {
				if (disposed) return;
				if (!textureTask.isSuccess()) {
					AppLog.logSevere("Wallpaper, textures failed to load, error=" + textureTask.getError());
					return;
				}
				// The loaded UI atlas becomes this thread's shared atlas and the font source
				// before the stage starts.
				SpriteAtlas atlas = uiTask.getView().getAtlas();
				GlResources.get().uiAtlas = atlas;
				stage.getFontManager().initialize(atlas);
				startStage(yoStage, waitController);
			});
			waitController.showTask(textureTask, true);
			textureTask.start();
		}

		/**
		 * GL thread, once the stage's textures are loaded: the stage starts and the landscape of
		 * home is loaded; the controller takes over when it is there.
		 */
		private void startStage(YoStage yoStage, WaitScreenController waitController) {
			stageController.onStart();

			// A landscape chosen in settings takes precedence; otherwise the host resolves one for
			// the home location.
			String landscapeId = WallpaperSettings.getSelectedLandscapeId();
			if (landscapeId == null) {
				landscapeId = Host.getInstance().getModel().resolveLandscapeId(model.getLocation().getId());
			}
			landscapeTask = new YoStageLandscapeSelectTask(yoStage, landscapeId);
			landscapeTask.setOnFinishCallback(event -> {
				// The field is cleared first, so disposeOnGlThread will not cancel a task that has
				// already finished.
				YoStageLandscapeSelectTask task = landscapeTask;
				landscapeTask = null;
				if (disposed || task.isCancelled()) return;
				// A failed load is only logged; the controller still gets whatever landscape the
				// stage holds.
				if (task.getError() != null) {
					AppLog.logSevere("Wallpaper, landscape load failed, error=" + task.getError());
				}
				wallpaperController.selectLandscapeView(yoStage.getLandscape());
			});
			waitController.showTask(landscapeTask, true);
			landscapeTask.start();
		}

		/**
		 * The GL view is not in a window: the wallpaper's surface gives it its size.
		 */
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			glView.getGlThread().setSize(width, height);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (debug) AppLog.log("Wallpaper.onVisibilityChanged(), visible=" + visible);
			// A repeated report of the same visibility does nothing.
			if (paused == !visible) return;
			paused = !visible;
			if (visible) {
				glView.onResume();
				// The controller is null until the host is ready. On resume it follows the GL
				// view; on pause it goes before it.
				if (wallpaperController != null) wallpaperController.resume();
			} else {
				if (wallpaperController != null) wallpaperController.pause();
				glView.onPause();
			}
		}

		/**
		 * The home screen page becomes the landscape's horizontal pan, 0 at the left page.
		 */
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			// The offset is kept even before the stage exists, for getOffsetX.
			offsetX = xOffset;
			if (stageController == null) return;
			// The queued task reads offsetX when it runs, so a burst of scroll events pans to the
			// latest value.
			glView.queueEvent(() -> {
				if (!disposed && stageController != null) stageController.setPan(offsetX);
			});
		}

		@Override
		public void onDestroy() {
			if (debug) AppLog.log("Wallpaper.onDestroy()");
			// Set first so that texture and landscape callbacks and queued pan tasks that run
			// later do nothing.
			disposed = true;
			viewHolder.soleRenderer.setEnabled(false);
			// The tasks, the stage and the model live on the GL thread, so they are torn down there;
			// the sound, made on the main thread, after that.
			CountDownLatch glDone = new CountDownLatch(1);
			glView.queueEvent(() -> {
				try {
					disposeOnGlThread();
				} finally {
					glDone.countDown();
				}
			});
			try {
				// Waits at most 5 seconds for the GL-thread teardown; on time-out it logs and
				// continues, so onDestroy never blocks longer than that.
				if (!glDone.await(5, TimeUnit.SECONDS)) AppLog.logSevere("Wallpaper.onDestroy(), GL thread did not answer");
			} catch (InterruptedException e) {
				// Restores the interrupt flag that await cleared.
				Thread.currentThread().interrupt();
			}
			viewHolder.surface.lifecycleEvents.remove(surfaceCreatedListener);
			if (soundController != null) {
				soundController.dispose();
				soundController = null;
			}
			// The GL thread is ended only after its teardown task has run or the wait has timed
			// out.
			glView.exitGlThread();
			super.onDestroy();
		}

		private void disposeOnGlThread() {
			// Teardown order: the pending landscape task, then the controller, then the stage, and
			// last the model the others use.
			if (landscapeTask != null) {
				landscapeTask.cancel();
				landscapeTask = null;
			}
			if (wallpaperController != null) {
				wallpaperController.dispose();
				wallpaperController = null;
			}
			if (stageController != null) {
				stageController.onStop();
				stageController = null;
			}
			if (model != null) {
				model.dispose();
				model = null;
			}
		}

		public GlThreadController getStage() {
			return viewHolder.surface.getRenderContext();
		}

		public WallpaperViewState getViewHolder() {
			return viewHolder;
		}

		public WallpaperModel getModel() {
			return model;
		}

		public WallpaperController getWallpaperController() {
			return wallpaperController;
		}

		public YoStageController getStageController() {
			return stageController;
		}

		public DebugFactory getSoundController() {
			return soundController;
		}

		public float getOffsetX() {
			return offsetX;
		}

		/**
		 * True while the wallpaper is not visible.
		 */
		public boolean isPaused() {
			return paused;
		}

		/**
		 * 1 draws continuously, 0 only when a frame is requested.
		 */
		public void setRenderMode(int mode) {
			// Any value other than 1 counts as 0.
			glView.setRenderMode(mode == 1 ? GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}

		/**
		 * Asks for one more frame.
		 */
		public void updateWallpaper() {
			// Only needed in the on-request mode; in continuous mode frames come anyway.
			glView.requestRender();
		}
	}
}
