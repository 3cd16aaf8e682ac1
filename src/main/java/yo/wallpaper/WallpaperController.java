/*
 * Drives the wallpaper's location and landscape selection and its sleep, animation and sound
 * state. After init, selectLandscapeView shows the first landscape, subscribes to option changes
 * and fades out the wait screen, whose finish callback runs start to subscribe to location,
 * landscape and moment changes. These events, mostly deferred to the stage with callSoon, lead
 * into resolveCurrent. It settles the location first, then the landscape, by launching a
 * SelectLocationTask or YoStageLandscapeSelectTask. At most one of each is held, and a new one
 * replaces the old by cancelling it. The disposed flag guards callbacks that arrive after dispose
 * has nulled context.
 */
package yo.wallpaper;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.defer.Controller;
import rs.lib.defer.ControllerRegistry;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.event.DataEvent;
import rs.lib.time.Moment;
import rs.lib.util.ObjectUtils;

import yo.app.view.UiSchemeController;
import yo.host.Host;
import yo.host.MomentChangeEvent;
import yo.host.skin.WaitScreenController;
import yo.host.skin.YoStageController;
import yo.host.support.DeviceTiltSensor;
import yo.host.support.LocationMomentController;
import yo.host.support.SelectLocationTask;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.ui.screen.wait.WaitScreen;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.repository.Options;
import yo.wallpaper.model.WallpaperModel;
import yo.wallpaper.model.settings.WallpaperSettings;
import yo.wallpaper.view2.WallpaperSizeController;
import yo.wallpaper.view2.WallpaperViewState;

public class WallpaperController {
	/**
	 * When set, the constructor, dispose, pause and resume write extra log lines.
	 */
	public static boolean debug = false;

	private Wallpaper.WallpaperEngine context;
	private DeviceTiltSensor parallaxController;
	private WallpaperSizeController loader;
	private BackgroundUpdate animator;
	private UiSchemeController landscapeView;

	/**
	 * Info of the location whose onChange carries selectedLandscapeListener; selectLocation moves
	 * the listener from the old info to the new one, and dispose removes it and nulls the field.
	 */
	private LocationInfo locationInfo;

	/**
	 * Running landscape task or null; its finish callback clears the field only if no newer task
	 * has replaced it.
	 */
	private YoStageLandscapeSelectTask landscapeSelectTask;
	/**
	 * Running location task or null; while it is set, landscape changes are held back because its
	 * finish runs resolveCurrent again.
	 */
	private SelectLocationTask selectLocationTask;
	/**
	 * Location id selected through a moment change, resolved instead of the home location
	 */
	private String pendingLocationId;
	/**
	 * Starts the controller when the wait screen has faded out
	 */
	private WaitScreen.FinishCallback finishCallback = (thisScreen) -> {
		start();
	};
	
	/**
	 * Any location manager change re-runs resolveCurrent unforced, deferred to the stage.
	 */
	private Listener locationChangeListener = new Listener() {

		public void onEvent(Object event) {
			final Event e = (Event)event;
			context.getStage().callSoon(() -> {
                resolveCurrent(false);
                return null;
        	});
		}
		
	};
	
	/**
	 * The target landscape is the settings choice, or else the one resolved for the model's
	 * location. It is compared with the pending landscape task's id or the landscape on stage, and
	 * nothing starts while a location task is running.
	 */
	private Listener selectedLandscapeListener = new Listener () {
		
		public void onEvent(Object event) {
			final Event e = (Event)event;
			context.getStage().callSoon(() -> {
				String current = context.getViewHolder().view.stage.getLandscape().info.getId();
				if (landscapeSelectTask != null) {
					current = landscapeSelectTask.getLandscapeId();
				}
				String next = WallpaperSettings.getSelectedLandscapeId();
				if (next == null) {
					String locationId = context.getModel().getLocation().getId();
					next = Host.getInstance().getModel().resolveLandscapeId(locationId);
				}
				boolean landscapeChanged = !ObjectUtils.equal(current, next);
				if (landscapeChanged && selectLocationTask == null) {
					selectLandscape(next, false);
				}
                return null;
        	});
		}
		
	};
	
	private Listener emptyListener = (Listener<Event>) event -> {
	};
	
	/**
	 * Redraws the wallpaper when the wait screen controller signals finish.
	 */
	private Listener resetListener = new Listener() {

		public void onEvent(Object event) {
			context.updateWallpaper();
		}
		
	};
	
	/**
	 * Only a delta flagged home re-resolves; it runs at once rather than deferred, and is ignored
	 * after dispose.
	 */
	private Listener locationDeltaListener = new Listener() {
		
		public void onEvent(Object event) {
			if (disposed) return;
			LocationDelta delta = (LocationDelta)((DataEvent)event).data;
			if (delta.home) {
				resolveCurrent(false);
			}
		}
	};
	
	/**
	 * Applies a moment pushed by the helper. If the event's widget id matches neither the
	 * location's id nor its resolved id, it cancels any location task in flight, records the id as
	 * pending and switches location.
	 */
	private Listener momentListener = new Listener () {
		
		public void onEvent(Object event) {
			final MomentChangeEvent e = (MomentChangeEvent)event;
			context.getStage().callSoon(() -> {
	            MomentModel mm = context.getModel().getMomentModel();
	            // The moment is copied in, then invalidated and applied so the model recomputes
	            // from it.
	            mm.moment.assign(e.moment);
	            mm.invalidateAll();
	            mm.apply();

                Location location = context.getModel().getLocation();
                boolean locationChanged = !ObjectUtils.equal(location.getId(), e.widgetId) &&
                        !ObjectUtils.equal(location.getResolvedId(), e.widgetId);
                if (locationChanged) {
                    if (selectLocationTask != null) selectLocationTask.cancel();
                    pendingLocationId = e.widgetId;
                    selectLocation(e.widgetId, false);
                }
                return null;
        	});
		}
		
	};
	
	/**
	 * Set true only inside start's main-thread callback, so pause and resume do nothing until
	 * startup has run.
	 */
	private boolean paused = false;
	private boolean disposed = false;
	/**
	 * Starts true, so updateAnimationMode2 acts only when the dynamic setting turns it off or back
	 * on; refreshFrame maps it to render mode 1 or 0.
	 */
	private boolean animationEnabled = true;

	public WallpaperController(Wallpaper.WallpaperEngine context) {
		if (debug) {
			AppLog.log("WallpaperController()");
		}
		this.context = context;
		parallaxController = new DeviceTiltSensor();
	}

	/**
	 * Must run before selectLandscapeView, which starts the loader; dispose checks loader for null
	 * in case this never ran.
	 */
	public void init() {
		this.loader = new WallpaperSizeController(this);
		this.animator = new BackgroundUpdate(this);
	}

	/**
	 * Sets disposed first so already queued callbacks return early, then stops views, cancels both
	 * tasks and removes the listeners on the helper, options, location manager, location info and
	 * model location. It nulls context last because the removals read the model through it.
	 */
	public void dispose() {
		if (debug) {
			AppLog.log("WallpaperController.dispose()");
		}
		disposed = true;
		if (landscapeView != null) landscapeView.stop();

		LocationMomentController helper = Host.getInstance().getHelper();
        if (helper != null) {
            helper.changedSignal.remove(momentListener);
        }
		Options.getRead().onChange.remove(invalidateListener);
		if (loader != null) {
			loader.stop();
			animator.stopObserving();
		}
		parallaxController.setActive(false);
		if (landscapeSelectTask != null) {
			landscapeSelectTask.cancel();
			landscapeSelectTask = null;
		}
		if (selectLocationTask != null) {
			selectLocationTask.cancel();
			selectLocationTask = null;
		}
		Host.getInstance().getModel().getLocationManager().onChange.remove(locationChangeListener);
		if (locationInfo != null) {
			locationInfo.onChange.remove(selectedLandscapeListener);
			locationInfo = null;
		}
		// release context
		WallpaperModel model = context.getModel();
		if (model != null) {
			model.getLocation().onChange.remove(locationDeltaListener);
		}
		context = null;

	}

	/**
	 * Puts the landscape on stage, starts the scheme controller and applies settings through
	 * refreshLandscape. It then clears pending deferred calls and fades out the wait screen, whose
	 * finish callback runs start.
	 */
	public void selectLandscapeView(Landscape landscape) {
		loader.start();

        LocationMomentController helper = Host.getInstance().getHelper();
        if (helper != null) {
            helper.changedSignal.add(momentListener);
        }

		WallpaperViewState viewHolder = context.getViewHolder();
        viewHolder.view.stage.setLandscape(landscape);
		landscapeView = new UiSchemeController(viewHolder.getLandscapeModel().getViewController(), viewHolder.view.stage);
		landscapeView.start();

        refreshLandscape();
		Options options = Options.getRead();
		options.onChange.add(invalidateListener);

		Controller controller = ControllerRegistry.instance.currentController();
		// Dropping deferred work on the current controller leaves the fade-out as the call queued
		// here.
		controller.getDeferrer().clear();
		controller.callSoon(() -> {
			context.getViewHolder().waitScreen.fadeOut(finishCallback);
            return null;
        });

	}

	private void start(){
        if (disposed) return;
        final WaitScreenController waitController = loader.getSurfaceHolder();
        waitController.onStartSignal.add(emptyListener);
        waitController.onFinishSignal.add(resetListener);
        waitController.start();
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        // The home id is resolved to a concrete location id before looking up its info, so the
        // landscape listener watches the actual home location.
        String homeId = locationManager.resolveId(Location.ID_HOME);
        LocationInfo locationInfo = LocationInfoCollection.geti().get(homeId);
        locationInfo.onChange.add(selectedLandscapeListener);
        this.locationInfo = locationInfo;
        locationManager.onChange.add(locationChangeListener);

        context.getModel().getLocation().onChange.add(locationDeltaListener);

        // On the main thread, this pushes the current location and moment to the helper and marks
        // the controller started. It then refreshes the frame on the stage and sends it to sleep
        // if the engine was already paused.
        Engine.getInstance().mainThreadController.callSoon(() -> {
            if (disposed) return null;
            String locationId = context.getModel().getLocation().getId();
            Moment moment = context.getModel().getMomentModel().moment;
            LocationMomentController helper1 = Host.getInstance().getHelper();
            if (helper1 != null) {
                helper1.update(locationId, moment);
            }

            paused = true;
            // The paused state is read on the main thread and captured for the stage callback.
            final Boolean mainPaused = context.isPaused();
            context.getStage().callSoon(() -> {
                refreshFrame();
                YoStageController stageController = context.getStageController();
                if (mainPaused) {
                    AppLog.log("onStart(), before requestSleep() because mainPaused");
                    stageController.requestSleep2();
                }
                return null;
            });
            return null;
        });
    }

    /**
     * Disables tilt input, mutes sound because the engine is paused, redraws once and asks the
     * stage to sleep.
     */
    public void pause() {
		if (!paused) return;
		parallaxController.setActive(false);
		updateVolume();
		context.getStage().callSoon(() -> {
            refreshFrame();
            YoStageController stageController = context.getStageController();
            if (debug) {
                AppLog.log("onPause() before requestSleep()");
            }
            stageController.requestSleep2();
            return null;
        });
	}
	
	public void resume() {
		if (!paused) return;
		// Tilt becomes active only when the dynamic setting is on.
		parallaxController.setActive(WallpaperSettings.isDynamic());
		updateVolume();
		context.getStage().callSoon(() -> {
            refreshFrame();
            YoStageController stageController = context.getStageController();
            if (debug) {
                AppLog.log("onResume() before releaseSleep()");
            }
            stageController.releaseSleep2();
            return null;
        });
	}
	
	/**
	 * Re-applies settings: parallax and volume at once, then on the next frame it invalidates the
	 * view, re-resolves location and landscape and updates the animation mode.
	 */
	private void refreshLandscape() {
		parallaxController.setEnabled(WallpaperSettings.isParallaxEnabled());
		updateVolume();
		context.getStage().callNextFrame(() -> {
			if (disposed) return null;
            context.getViewHolder().view.invalidate();
            resolveCurrent(false);
            updateAnimationMode2();
            return null;
        });
	}
	
	/**
	 * Uses the settings volume, forced to 0 while paused; a stored 0.5 plays as 0 until resume
	 * calls this again.
	 */
	public void updateVolume() {
		float volume = WallpaperSettings.getSoundVolume();
		if (context.isPaused()) {
			volume = 0;
		}
		context.getSoundController().setVolume(volume);
	}

	/**
	 * The target location is home unless a moment change left a pending id. A mismatch with the
	 * running location task's resolved id, or else the model's location id, starts a location task
	 * and returns; that task's finish calls back with force true. Otherwise the landscape target
	 * is the settings choice or the location's resolved landscape, compared with the pending
	 * landscape task's id or the stage landscape.
	 */
	public void resolveCurrent(boolean force) {
	    String locationId = Location.ID_HOME;
	    if (pendingLocationId != null) {
	        locationId = pendingLocationId;
        }
        if (locationId == null) {
            AppLog.logSevere("resolveCurrentLocationAndLandscape(), locationId is null, skipped");
            return;
        }

		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		String current = context.getModel().getLocation().getId();
		if (selectLocationTask != null) {
			current = locationManager.resolveId(selectLocationTask.getLocationId());
		}
		
		if (!ObjectUtils.equal(current, locationId)) {
			selectLocation(locationId, force);
			return;
		}
		
		Landscape landscape = context.getViewHolder().view.stage.getLandscape();

		String nextLandscapeId = WallpaperSettings.getSelectedLandscapeId();
		if (nextLandscapeId == null) {
			nextLandscapeId = Host.getInstance().getModel().resolveLandscapeId(locationId);
		}
		if (nextLandscapeId == null) {
			AppLog.assertFailed("WallpaperController, landscapeId is null, locationInfo...\n + " + locationInfo);
		}

        String landscapePendingId = landscape.info.getId();
        if (landscapeSelectTask != null) {
            landscapePendingId = landscapeSelectTask.getLandscapeId();
        }

        // Both sides are normalized so ids that differ only in form do not restart a task.
        landscapePendingId = LandscapeInfo.normalizeId(landscapePendingId);
        String landscapeNextId = LandscapeInfo.normalizeId(nextLandscapeId);
        boolean landscapeChanged = !ObjectUtils.equal(landscapePendingId, landscapeNextId);

		if (!landscapeChanged) {
			return;
		}
		
		// Even a changed landscape waits while a location task runs, since its finish re-runs this
		// method.
		if (selectLocationTask != null) {
			return;
		}
		this.selectLandscape(nextLandscapeId, false);
	}

	
	/**
	 * Option changes re-apply wallpaper settings; after dispose it only reports and returns.
	 */
	private Listener invalidateListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			if (disposed) {
				AppLog.assertFailed("WallpaperController is disposed, skipped");
				new RuntimeException("WallpaperController is disposed, skipped");
				return;
			}
			refreshLandscape();
		}
	};
	
	/**
	 * Clears the current controller's deferred calls, sets render mode 1 when animated or 0 when
	 * still, and redraws.
	 */
	private void refreshFrame() {
		Controller controller = ControllerRegistry.instance.currentController();
		controller.getDeferrer().clear();
		context.setRenderMode(animationEnabled ? 1 : 0);
		context.updateWallpaper();
	}

	/**
	 * Acts only when the dynamic setting differs from animationEnabled. For example, dynamic off
	 * while animationEnabled is true sets the flag false, requests sleep, turns on the background
	 * updater's observing and switches to render mode 0.
	 */
	private void updateAnimationMode2() {
		boolean on =  WallpaperSettings.isDynamic();
		if (animationEnabled != on) {
			animationEnabled = on;
			YoStageController stageController = context.getStageController();
			if (on) {
				AppLog.log("updateAnimationMode() before releaseSleep()");
				stageController.releaseSleep2();
			} else {
				AppLog.log("updateAnimationMode() before requestSleep()");
				stageController.requestSleep2();
			}

			animator.setObserving(!on);
			refreshFrame();
		}
	}

    /**
     * Moves the landscape listener to the target location's info, builds a task and shows it
     * through the wait screen controller. A previous task is only logged at first and is cancelled
     * after the new one is shown.
     */
    public void selectLocation(String locationId, boolean force) {
        if (locationId == null) {
            AppLog.logSevere("atomicSelectLocation(), locationId=null, skipped");
            return;
        }
        if (selectLocationTask != null) {
            AppLog.logSevere("WallpaperController.atomicSelectLocation() SelectLocationTask is running, " +
                    "locationId=" + locationId);
        }

        if (locationInfo != null) {
            locationInfo.onChange.remove(selectedLandscapeListener);
        }

        // after this line, this.locationInfo is target location
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        String resolvedId = locationManager.resolveId(locationId);
        locationInfo = LocationInfoCollection.geti().get(resolvedId);
        locationInfo.onChange.add(selectedLandscapeListener);

        WallpaperViewState viewHolder = context.getViewHolder();
        SelectLocationTask t = new SelectLocationTask(viewHolder.view.stage, locationId);
        // Only the home location takes the landscape chosen in settings.
        if (Location.ID_HOME.equals(locationId)) {
            t.setLandscapeId(WallpaperSettings.getSelectedLandscapeId());
        }
        loader.getSurfaceHolder().showTask(t, force);
        if (selectLocationTask != null) {
            selectLocationTask.cancel();
        }
        selectLocationTask = t;
        t.setOnFinishCallback(new LocationSelectFinishListener());
    }

    /**
     * Cancels any running landscape task before starting a new one on the stage.
     */
    public void selectLandscape(String landscapeId, boolean forced) {
        if (landscapeSelectTask != null) {
            landscapeSelectTask.cancel();
        }
        YoStage stage = context.getViewHolder().view.stage;
        final YoStageLandscapeSelectTask selectTask = new YoStageLandscapeSelectTask(stage, landscapeId);
        landscapeSelectTask = selectTask;
        // The callback disposes its own task and clears the field only when no newer task has
        // replaced it.
        landscapeSelectTask.setOnFinishCallback(task -> {
            selectTask.dispose();
            if (landscapeSelectTask == selectTask) {
                landscapeSelectTask = null;
            }

        });
        landscapeSelectTask.start();
        // If the task finished synchronously inside start, the callback has already nulled the
        // field and there is nothing to show.
        if (landscapeSelectTask != null) {
            loader.getSurfaceHolder().showTask(landscapeSelectTask, forced);
        }
    }

	/**
	 * Clears selectLocationTask only if it is this task, since a newer one may have replaced it.
	 * On success it clears the stage's deferred calls and forces resolveCurrent so the landscape
	 * follows the new location.
	 */
	class LocationSelectFinishListener implements Task2.OnFinishListener {

		@Override
		public void onFinish(TaskEvent event) {
			SelectLocationTask ltask = (SelectLocationTask)event.getTypedTarget();
			if (ltask == selectLocationTask) {
				selectLocationTask = null;
			}
			if (!ltask.isCancelled() && ltask.getError() == null) {
				context.getStage().getDeferrer().clear();
				resolveCurrent(true);
			}
		}
	};

	public WallpaperSizeController getLoader() {
		return loader;
	}

	public Wallpaper.WallpaperEngine getContext() {
		return context;
	}

	public DeviceTiltSensor getParallaxController() {
		return parallaxController;
	}

}
