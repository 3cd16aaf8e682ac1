/*
 * Base display box for a landscape scene: it owns the root part tree, the current view, a
 * precipitation box, horse and cow atlas loading, and a watcher task that collects failed content
 * loads. Calls go init, then attach, then detach and dispose. init stores stage and info and
 * builds the atlas tasks; attach wires the root part, the precipitation box and the stage-model
 * listener, and detach undoes these. Subclasses customise behaviour through the empty do* hooks,
 * and stage-model changes reach both the subclass hook and the root part.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.event.DataEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.gl.display.Box;
import rs.lib.gl.display.MovieClipVectorSource;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.gl.sprite.TextureAtlasLoadTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;

import yo.lib.gl.animals.horse.Horse;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.cover.PrecipiBox;
import yo.lib.gl.stage.landscape.parts.HouseSmokePart;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class Landscape extends Box {
	public static final float DEFAULT_FLASH_SCALE = 1.3333334f;
	public static boolean DISABLE_SMOKE;
	public String assetsDir;
	public LandscapeInfo info;
	public EventDispatcher<Event>
		onInit = new EventDispatcher(),
		onHostEvent = new EventDispatcher(),
		onSeasonLoadFinish = new EventDispatcher(),
		onViewChange = new EventDispatcher();
	/**
	 * An exception created in the constructor, so its stack trace records where this landscape was
	 * built.
	 */
	public Exception constructionStack = null;
	private boolean myIsInitialised = false;
	private LandscapeView myView;
	protected YoStage myYoStage;
	protected int myViewportWidth = -1;
	protected int myViewportHeight = -1;
	protected Point2 myTempPoint = new Point2();
	protected LandscapeRootPart myRootPart;
	private ArrayList<TaskEvent> myContentErrorEvents = new ArrayList();
	private CompositeTask myContentTask;
	private String myClimateId = null;
	private PrecipiBox myPrecipiBox;
	private TextureAtlasLoadTask[] myHorseAtlasTasks;
	private MovieClipVectorSource[] myHorseSources;
	/**
	 * Counts season loads started but not yet finished; see notifyOnSeasonLoadStart and
	 * notifyOnSeasonLoadFinish.
	 */
	private int mySeasonLoadRequestCounter = 0;
	private Listener onViewResize = new Listener<Event>() {

		@Override
		public void onEvent(Event event) {
			// Mirrors the view's size onto this box, so layout and onResize listeners see the view
			// dimensions.
			Landscape.this.myWidth = Landscape.this.myView.getWidth();
			Landscape.this.myHeight = Landscape.this.myView.getHeight();
			Landscape.this.onResize.dispatch(null);
		}
	};
	private Listener onInfoChange = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			LandscapeInfoDelta delta = (LandscapeInfoDelta) ((DataEvent) event).data;
			// The invalidation is deferred to the thread controller, and only a delta marked all
			// triggers it.
			getThreadController().callSoon(()->{
				if (delta.all) invalidate();
				return null;
			});
		}
	};

	private Listener<Event> onStageModelChange = new Listener<Event>() {
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta) ((DataEvent) event).data;
			doStageModelChange(delta);
			myRootPart.stageModelChange(delta);
		}
	};

	private final Listener onContentError = new Listener<Event>() {
		public void onEvent(Event event) {
			TaskEvent te = (TaskEvent) event;
			// The failed event is kept and marked completed; resumeContentTasks later calls its
			// completion listener to retry or finish it.
			myContentErrorEvents.add(te);
			te.markCompleted();
		}

	};

	public Landscape() {
		super();
		myIsPlay = false;
		myRootPart = new LandscapeRootPart(this);
		myContentTask = new CompositeTask();
		myContentTask.setName("Landscape content watcher");
		myContentTask.setWatcher(true);
		myContentTask.getOnErrorSignal().add(onContentError);

		constructionStack = new Exception();
	}

	public final void init(YoStage stage, LandscapeInfo info) {
		// Order matters here. Stage and info must be set before the horse tasks and the subclass
		// doInit, and the root part initialises after the subclass, so onInit fires only once both
		// are done.
		myIsInitialised = true;
		myYoStage = stage;
		setStage(stage.getStage());
		this.info = info;
		assetsDir = info.getLocalPath();
		initHorseTasks(stage);
		doInit();
		myRootPart.init();
		onInit.dispatch(null);
	}

	private void initHorseTasks(YoStage stage) {
		int dpiId = -1;
		if (DisplayConfig.uiDpiId == 4 || DisplayConfig.uiDpiId == 3 || DisplayConfig.uiDpiId == 2) dpiId = 3;
		// Index 0 loads the horse atlas and index 1 the cow atlas; the same index is the role used
		// by requestHorseSource and getHorseSource.
		myHorseAtlasTasks = new TextureAtlasLoadTask[2];
		myHorseSources = new MovieClipVectorSource[2];
		TextureAtlasLoadTask task = new TextureAtlasLoadTask(stage.getRenderer(), "horse");
		task.dpiId = dpiId;
		task.filtering = 1;
		myHorseAtlasTasks[0] = task;
		task = new TextureAtlasLoadTask(stage.getRenderer(), "cow");
		task.dpiId = dpiId;
		task.filtering = 1;
		myHorseAtlasTasks[1] = task;
	}

	protected void doInit() {
	}

	protected void doDispose() {
		myContentTask.getOnErrorSignal().remove(onContentError);
		if (myHorseAtlasTasks != null) {
			TextureAtlasLoadTask task = myHorseAtlasTasks[0];
			// Unfinished loads are cancelled before any atlas they produced is disposed. The
			// arrays are nulled so a late atlas callback can detect disposal.
			if (!task.isFinished()) task.cancel();
			SpriteAtlas atlas = task.getAtlas();
			if (atlas != null) atlas.dispose();
			task = myHorseAtlasTasks[1];
			if (!task.isFinished()) task.cancel();
			atlas = task.getAtlas();
			if (atlas != null) atlas.dispose();
			myHorseAtlasTasks = null;
		}
		if (myHorseSources != null) {
			MovieClipVectorSource s = myHorseSources[0];
			if (s != null) s.dispose();
			s = myHorseSources[1];
			if (s != null) s.dispose();
			myHorseSources = null;
		}
		myYoStage = null;
		super.doDispose();
	}

	public final Task2 createPreloadTask(YoStage stage) {
		CompositeTask task = new CompositeTask();
		task.setName("Landscape preload, landscape=" + this);
		// Subclass contributions are added first, then the root part's composite preload task if
		// it has one.
		doContributePreloadTask(task, stage);
		Task2 rootTask = this.myRootPart.requestCompositePreloadTask();
		if (rootTask != null) {
			task.add(rootTask);
		}

		return task;
	}


	@Override
	protected void doContentPlay(boolean playing) {
		myRootPart.setPlay(playing);
		myPrecipiBox.setPlay(playing);
	}

	public final void attach() {
		attach(null);
	}

	public final void attach(LandscapeInfo landscapeInfo) {
		myRootPart.attach();
		doAttach();
		if (landscapeInfo != null) {
			info = landscapeInfo;
			landscapeInfo.onChange.add(onInfoChange);
		}
		// A new precipitation box is created on each attach, sized to this box and following its
		// current play state; detach disposes it.
		myPrecipiBox = new PrecipiBox(myYoStage);
		myPrecipiBox.setPlay(this.isPlay());
		myPrecipiBox.setSize(getWidth(), getHeight());
		addChild(myPrecipiBox);
		getStageModel().onChange.add(this.onStageModelChange);
	}

	public final void detach() {
		getStageModel().onChange.remove(this.onStageModelChange);
		if (info != null) info.onChange.remove(onInfoChange);
		myPrecipiBox.dispose();
		myRootPart.detach();
		doDetach();
	}

	protected void doBeforeChildrenDispose() {
		myRootPart.dispose();
	}

	protected void doContributePreloadTask(CompositeTask container, YoStage host) {
	}

	protected void doAttach() {
	}

	protected void doDetach() {
	}

	protected void doLayout() {
		myRootPart.layout();
		if (myPrecipiBox != null) myPrecipiBox.setSize(getWidth(), getHeight());
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
	}

	public final void setViewport(int width, int height) {
		// Only a real change of size invalidates, so repeated calls with the same viewport cause
		// no relayout.
		if (myViewportWidth != width || myViewportHeight != height) {
			if (!Float.isNaN(width) && !Float.isNaN(height)) {
				myViewportWidth = width;
				myViewportHeight = height;
				invalidate();
			} else {
				AppLog.logSevere("Landscape.setViewWidth(), unexpected input, viewportWidth=" + width + ", viewportHeight=" + height);
			}

		}
	}

	public int getViewportWidth() {
		return myViewportWidth;
	}

	public int getViewportHeight() {
		return myViewportHeight;
	}

	public boolean haveContentTasks() {
		return myContentErrorEvents.size() != 0;
	}

	public void resumeContentTasks(boolean reloadAssets, boolean notify) {
		if (myContentErrorEvents.size() != 0) {
			// The list is swapped before the callbacks run, so events that fail again are
			// collected into the fresh list instead of the one being iterated.
			ArrayList<TaskEvent> events = myContentErrorEvents;
			myContentErrorEvents = new ArrayList();
			int i = 0;

			for (int n = events.size(); i < n; ++i) {
				events.get(i).getCompletionListener().onComplete(reloadAssets, notify);
			}
		}

	}

	public boolean isSeasonLoading() {
		return mySeasonLoadRequestCounter != 0;
	}

	public void notifyOnSeasonLoadStart() {
		++mySeasonLoadRequestCounter;
	}

	public void notifyOnSeasonLoadFinish(Task2 task) {
		--mySeasonLoadRequestCounter;
		// Starts and finishes must pair. For example, two starts and two finishes dispatch
		// onSeasonLoadFinish once, after the second finish; an extra finish throws with the log
		// buffer attached.
		if (mySeasonLoadRequestCounter < 0) {
			throw new RuntimeException("mySeasonLoadRequestCounter < 0, log...\n" + AppLog.logBuffer);
		} else {
			if (mySeasonLoadRequestCounter == 0) onSeasonLoadFinish.dispatch(null);
		}
	}

	public String getAssetsTextureDir() {
		return this.assetsDir;
	}

	public void contentLoadTaskStart(Task2 t) {
		getThreadController().flush();
		myContentTask.add(t);
	}

	public void dispatchHostEvent(LandscapeHostEvent e) {
		onHostEvent.dispatch(e);
	}

	public CompositeTask getContentTask() {
		return myContentTask;
	}

	public boolean isInitialised() {
		return myIsInitialised;
	}

	public void setClimateId(String value) {
		myClimateId = value;
	}

	public String getClimateId() {
		return myClimateId;
	}

	public void setupScreenshot(String kind) {
	}

	public void setupVideoCapture(String kind) {

	}

	public MovieClipVectorSource getHorseSource(int role) {
		return myHorseSources[role];
	}

	public void requestHorseSource(final int role, final MovieClipVectorSource.ReadyListener callback) {
		// A cached source is handed back at once; otherwise the atlas task is awaited, and started
		// if it is not already running.
		if (myHorseSources[role] != null) {
			callback.onReady(myHorseSources[role]);
		} else {
			final TextureAtlasLoadTask task = myHorseAtlasTasks[role];
			if (task.isFinished()) {
				requestHorseSource(role, task, callback);
			} else {
				task.getOnFinishSignal().add(new Listener<Event>() {
					public void onEvent(Event event) {
						// The listener removes itself so it fires only for this request.
						task.getOnFinishSignal().remove(this);
						requestHorseSource(role, task, callback);
					}
				});
				if (!task.isRunning()) {
					task.start();
				}

			}
		}
	}

	private void requestHorseSource(final int role, final TextureAtlasLoadTask task, final MovieClipVectorSource.ReadyListener callback) {
		task.requestAtlas(atlas -> {
			// A null atlas, or sources already cleared by doDispose, yields a null source;
			// otherwise the new source is cached per role for later calls.
			if (atlas == null) {
				callback.onReady(null);
			} else if (myHorseSources == null) {
				AppLog.assertFailed("myHorseSources is null");
				callback.onReady(null);
			} else {
				myHorseSources[role] = Horse.createHorseSource(role, atlas);
				callback.onReady(myHorseSources[role]);
			}
		});
	}

	public void specialEvent(String id) {
		myRootPart.specialEvent(id);
	}

	public final YoStage getHost() {
		return myYoStage;
	}

	public final LandscapeRootPart getRootPart() {
		return myRootPart;
	}

	public void setView(LandscapeView value) {
		if (myView == value) return;
		if (myView != null) {
			myRootPart.remove(myView);
			myView.onResize.remove(onViewResize);
		}
		// The old view and its resize listener are dropped first, and the new view joins the root
		// part only if it is not already its child.
		if (myRootPart != value.getParent()) myRootPart.add(value);
		value.onResize.add(onViewResize);
		myView = value;
		onViewChange.dispatch(null);
	}

	public final LandscapeView getView() {
		return myView;
	}

	public final LandPart getLand() {
		return myView.getLand();
	}

	public final YoStageModel getStageModel() {
		return myYoStage.getModel();
	}

	/**
	 * Inserts child before the first visible child nearer than km, keeping children ordered far to
	 * near. Each visible child's depth is its distance, or pseudoZ divided by the view's pixels
	 * per meter when pseudoZ is set, and invisible children are passed over. Example: visible
	 * depths 5, 3, 1 with km 2 put the child at index 2.
	 */
	public void nestAtDistance(DisplayObjectContainer parent, DisplayObject child, float km) {
		int idx = 0;
		int n = parent.getChildren().size();
		int i = 0;

		while(i < n) {
			DisplayObject childDob = parent.getChildAt(i);
			if (childDob.isVisible()) {
				float d = childDob.distance;
				if (!Float.isNaN(childDob.pseudoZ)) {
					d = childDob.pseudoZ / myView.getPixelsPerMeter();
				}

				if (d < km) {
					break;
				}
			}

			++i;
			++idx;
		}

		parent.addChildAt(child, idx);
	}

	public YoStage getYoStage() {
		return this.myYoStage;
	}

	public static void addHouseSmokePart(LandscapePart parent, float dx, float dy, float distance) {
		// When the static DISABLE_SMOKE flag is set, the call does nothing for every landscape.
		if (!DISABLE_SMOKE) {
			HouseSmokePart d = new HouseSmokePart(distance);
			d.setLocation(dx, dy);
			parent.add(d);
		}
	}

	public String toString() {
		return super.toString();
	}
}
