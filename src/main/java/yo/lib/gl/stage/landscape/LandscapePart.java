/*
 * Manages one node in a tree of landscape parts. Each node binds a display object, either found by
 * slash path inside its parent's content container or created when none is found. Lifecycle calls
 * run in the order init, start, attach/detach and dispose, and each step is carried down to the
 * children. Children added later are brought up to the parent's current state. Preload tasks are
 * merged across the tree. Parallax distance is inherited from the nearest ancestor that sets one
 * and is cached until a setter invalidates it.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import rs.lib.AppLog;
import rs.lib.core.BuildFlags;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.Stage;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.sound.DebugFactory;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.texture.TextureSprite2;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class LandscapePart {
	/**
	 * When a found object is wrapped in a new container, the wrapper takes over the object's name
	 * and position, and the object is renamed to this value.
	 */
	public static final String WRAPPED_CONTENT_NAME = "content";
	/**
	 * Anchor value that inserts a created object at index 0, beneath all its siblings.
	 */
	public static final String ANCHOR_FIRST = "#first";
	/**
	 * Explicit container for children; when null and auto mode is on, getContentContainer falls
	 * back to myDob, then to the parent's container.
	 */
	protected DisplayObjectContainer myContentContainer;
	protected Landscape myLandscape;
	public YoStageModel stageModel;
	protected LandscapeView myView;
	protected String myPath;
	private String myAnchor;
	public String name;
	protected DisplayObject myDob;
	/**
	 * Set only when this part built the object through doCreateDob, so doDetachDob removes just
	 * what this part added to the scene.
	 */
	protected DisplayObject myCreatedDob;
	public EventDispatcher onDetach = new EventDispatcher();
	/**
	 * Vector coordinates, multiplied by getVectorScale when positioning a created object; NaN
	 * keeps the object's default position.
	 */
	public float vectorX = Float.NaN;
	public float vectorY = Float.NaN;
	protected Task2 myPreloadTask;
	public boolean wantContainer = false;
	/**
	 * Distance in meters; an attached object gets pseudoZ = distance * pixelsPerMeter, e.g. 10 m
	 * at 20 px/m gives 200.
	 */
	protected float myDistance = Float.NaN;
	/**
	 * Holds a pseudoZ set before a landscape is known; init converts it into a distance.
	 */
	private float myPseudoZ = Float.NaN;

	protected boolean myIsInitiallized = false;
	protected boolean myIsStarted = false;
	protected boolean myIsAttached = false;
	private boolean myIsVisible = true;

	protected boolean myIsDisposed = false;
	protected boolean myIsAutoContentContainer = true;
	
	/**
	 * Object height captured on attach; used as the base of the vertical scale in
	 * doReflectParallax.
	 */
	private float myInitialHeight = 0;

	protected ArrayList<LandscapePart> myChildren;

	protected LandscapePart myParent;

	/**
	 * NaN means inherit the value from the nearest ancestor that sets one.
	 */
	protected float myParallaxDistance = Float.NaN;
	protected float myYParallaxDistance = Float.NaN;
	protected float myNearParallaxDistance = Float.NaN;
	/**
	 * Cached answer of isParallaxSetInDescendant, guarded by the flag below.
	 */
	private boolean myIsParallaxSetInDescendant = false;
	private boolean myIsParallaxSetInDescendantValid = false;

	/**
	 * Cached result of requestDobParallaxDistance; deepResetDobParallaxDistance clears it.
	 */
	private float myDobParallaxDistance = Float.NaN;
	private boolean myIsDobParallaxDistanceValid = false;

	/**
	 * Object position captured on attach; parallax shifts are added to it, and detachDob restores
	 * it.
	 */
	protected Point2 myInitialLocation; 
	
	private boolean myIsEmpty;

	/**
	 * Without a landscape, init must run later, either from add() under an initialized parent or
	 * explicitly once getLandscape can reach an ancestor.
	 */
	public LandscapePart(){
		this(null);
	}

	public LandscapePart(Landscape landscape, String path) {
		this(landscape, path, null);
	}

	public LandscapePart(String path) {
		this(path, null);
	}

	public LandscapePart(String path, String anchor) {
		this(null, path, anchor);
	}

	/**
	 * Initializes at once only when a landscape is given; otherwise init happens when the part
	 * joins an initialized parent.
	 */
	public LandscapePart(Landscape landscape, String path, String anchor) {
		myLandscape = landscape;
		myPath = path;
		myAnchor = anchor;

		myChildren = new ArrayList<LandscapePart>();

		if (landscape != null) {
			init(landscape);
		}
	}

	public void init() {
		init(getLandscape());
	}

	/**
	 * Throws if the landscape or its stage model is missing; a second call is only logged and runs
	 * again. doInit runs before the pseudoZ conversion (which needs the view) and before the
	 * children are initialized.
	 */
	private void init(Landscape landscape) {
		if (landscape == null) throw new IllegalStateException("landscape is null");

		if (myIsInitiallized) {
			AppLog.logSevere("init() called for the second time");
		}

		myIsInitiallized = true;

		myLandscape = landscape;
		stageModel = landscape.getStageModel();
		if (stageModel == null) {
			throw new IllegalStateException("stageModel is null");
		}
		
		doInit();

		if (!Float.isNaN(myPseudoZ)) {
			// E.g. a pseudoZ of 300 at 30 px/m becomes a distance of 10.
			setDistance(myPseudoZ / getLandscapeView().getPixelsPerMeter());
		}

		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			LandscapePart part = myChildren.get(i);
			if (!part.myIsInitiallized) {
				part.init();
			}
		}

		// Created after doInit and after the children, so subclasses can depend on their setup.
		myPreloadTask = doCreatePreloadTask();

		if (myPreloadTask != null) {
			if (!myPreloadTask.hasName()) {
				myPreloadTask.setName("LandscapePart.preloadTask, path=" + myPath);
			}
			// Clearing the field on finish stops requestCompositePreloadTask from handing out a
			// completed task.
			myPreloadTask.getOnFinishSignal().add((t) -> myPreloadTask = null);
		}
	}

	protected void doInit(){
	}

	protected Task2 doCreatePreloadTask() {
		return null;
	}

	/**
	 * Returns this part's task alone (possibly null) when no descendant has one. Otherwise it
	 * returns a CompositeTask holding this part's task first, then each child's result. Example:
	 * own task null and two children with tasks gives a composite of those two.
	 */
	public Task2 requestCompositePreloadTask() {
		Task2 result = myPreloadTask;

		CompositeTask c = null;

		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			LandscapePart part = myChildren.get(i);
			Task2 t = part.requestCompositePreloadTask();
			if (t != null) {
				if (c == null) {
					c = new CompositeTask();
					c.setName("LandscapePart.requestCompositePreloadTask(), c, LandscapePart=" + this);
					if (result != null) c.add(result);
					result = c;
				}

				c.add(t);
			}
		}

		return result;
	}

	//override this method to react for startup
	protected void doStart(){
	}

	/**
	 * Expects a parent. The part starts itself first; then, if the parent is attached and has a
	 * container, it attaches when visible or hides its stage object when not. Children start next,
	 * and doAfterAttach runs only after all of them.
	 */
	void start() {
		if (myIsStarted) {
			AppLog.logSevere("LandscapePart.start(), second time call");
			return;
		}

		startShallow();
		
		if (myParent.isAttached() && myParent.getContentContainer() != null) {
			if (myIsVisible) {
				doContentAttach();
				attachShallow();
			} else {
				hideStageDob();
			}			
		}

		int n = myChildren.size();
		for(int i = 0; i < n; i++ ){
			LandscapePart part = myChildren.get(i);
			if (!part.isStarted()) {
				part.start();
			}
		}
		
		if (myParent.isAttached() && myParent.getContentContainer() != null) {
			doAfterAttach();
		}

	}
	
	private void startShallow() {
		if (myIsStarted) {
			AppLog.logSevere("LandscapePart.startShallow(), second time call");
			return;
		}

		// doStart runs before the flag is set, so it still sees the part as not started.
		doStart();
		myIsStarted = true;
	}

	/**
	 * Detaches first so children and objects leave the scene. removeAll then disposes the children
	 * before doDispose, and finally the part unlinks from its parent and drops its landscape
	 * references.
	 */
	public void dispose() {
		if (myIsAttached) detach();

		removeAll();

		doDispose();

		if (myParent != null) {
			myParent.remove(this);
			myParent = null;
		}

		stageModel = null;
		myLandscape = null;
		myIsDisposed = true;
	}

	protected void doDispose() {
	}

	/**
	 * Starts the part shallowly if needed. Children are attached only when a content container
	 * exists and auto mode is on; doAfterAttach runs last, after the children.
	 */
	void attach() {

		if (!myIsStarted) {
			startShallow();
		}

		if (myIsAttached) {
			AppLog.logSevere("LandscapePart.attach(), second call");
			return;
		}

		attachShallow();

		if (getContentContainer() != null && myIsAutoContentContainer) {
			doContentAttach();
			attachChildren();
		}
		
		doAfterAttach();

	}

	private void attachShallow() {
		if (myIsAttached) {
			AppLog.logSevere("LandscapePart.attachShallow(), second call");
			return;
		}

		// The flag is set before attachDob and doAttach, so a reentrant attach is rejected.
		myIsAttached = true;

		attachDob();
		doAttach();
	}

	/**
	 * Children are detached before this part's listeners and doDetach run. The object is released
	 * last, so those hooks can still reach myDob.
	 */
	void detach() {
		if (!myIsAttached) {
			AppLog.logSevere("LandscapePart.detach(), part instanceof not attached");
			return;
		}

		myIsAttached = false;

		detachChildren();

		onDetach.dispatch(null);
		doDetach();

		if (myDob != null) {
			detachDob();
		}

	}

	protected void doAttach() {
	}
	
	protected void doAfterAttach() {
		
	}

	protected void doDetach() {
	}

	protected void doContentAttach() {
	}

	protected void doContentDetach() {
	}

	protected final void attachChildren() {
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			LandscapePart part = myChildren.get(i);
			// A hidden child is not attached; its object in the scene is made invisible instead.
			boolean isHidden = !part.isVisible();
			if (isHidden) {
				part.hideStageDob();
			} else if (!part.isAttached()) {
				part.attach();
			}
			
			
		}
	}

	/**
	 * Null entries are skipped, or throw when profiling is enabled; the rest are detached from a
	 * copied list rather than from myChildren itself.
	 */
	protected final void detachChildren() {
		int n = myChildren.size();
		
		ArrayList<LandscapePart> a = new ArrayList (n);

		for (int i = 0; i < n; i++) {
			LandscapePart part = myChildren.get(i);
			
			if (part == null) {
				if (BuildFlags.profilingEnabled) throw new RuntimeException("child is null, this=" + this);
				continue;
			}
			
			a.add(part);
		}	
		
		for (int i = 0; i < n; i++) {
			LandscapePart part = a.get(i);
			if (part.isAttached()) {
				part.detach();
			}
		}
	}

	protected void attachDob() {
		if (myDob != null) {
			AppLog.logSevere("LandscapePart.attachDob(), sprite instanceof already attached");
			return;
		}

		doAttachDob();

	}

	//attach this part's sprite to parent's sprite
	//if the sprite is already found then set visibility to true
	//if not found, then create new and set initial location
	protected void doAttachDob() {
		// Parts without a path bind no object. For a path such as "trees/oak", "trees" is resolved
		// from the parent's content container, and "oak" is then looked up inside it.
		if (myPath == null) return;

		DisplayObjectContainer parentDob = myParent.getContentContainer();
		String path = myPath;
		int index = path.lastIndexOf("/");
		if (index != -1) {
			path = myPath.substring(index + 1);
			String parentPath = myPath.substring(0, index);
			DisplayObject parentGrand = DisplayUtil.INSTANCE.findByPath(parentDob, parentPath);
			if (parentGrand instanceof DisplayObjectContainer) {
				parentDob = (DisplayObjectContainer)parentGrand;
			} else {
				AppLog.logSevere("LandscapePart.doAttachDob(), parent instanceof not container");
				return;
			}
		}
				

		// Lookup uses only the last path segment; a miss leads to the create branch below.
		DisplayObject dob = parentDob.getChildByName(path);
		myIsEmpty = dob == null;

		float pixelsPerMeter = getLandscapeView().getPixelsPerMeter();

		
		if (!myIsEmpty) {
			if (!(dob instanceof DisplayObjectContainer) && wantContainer) {
				
				// The wrapper replaces the object at the same child index, with its x, y and name.
				// The object moves to 0,0 inside it under WRAPPED_CONTENT_NAME.
				DisplayObjectContainer c = new DisplayObjectContainer();
				// just wrap it
				
				c.setX(dob.getX());
				c.setY(dob.getY());
				c.name = dob.name;
				if (dob instanceof DisplayObjectContainer) {
					c.setInteractive(((DisplayObjectContainer)dob).isInteractive());
				}				
				
				int dobIndex = parentDob.getChildren().indexOf(dob);
				
				dob.setX(0);
				dob.setY(0);
				dob.name = WRAPPED_CONTENT_NAME;
				c.addChild(dob);
				
				parentDob.addChildAt(c, dobIndex);
				
				dob = c;
			}
			
			// we have to know the if this is empty container 
			myIsEmpty = dob instanceof DisplayObjectContainer && !(dob instanceof TextureSprite2) &&
				((DisplayObjectContainer)dob).getChildren().size() == 0;
				
				

			// A found object may have been hidden by hideStageDob, so it is shown again.
			dob.setVisible(true);

			if (!Float.isNaN(myDistance)) {
				dob.pseudoZ = myDistance * pixelsPerMeter;
			}

			myDob = dob;
		} else {
			// Nothing was found under that name, so the part creates its own object and owns its
			// removal.
			dob = doCreateDob();
			
			if (!Float.isNaN(myDistance)) {
				dob.pseudoZ = myDistance * pixelsPerMeter;
			}

			myCreatedDob = dob;
			myDob = dob;
			if (!Float.isNaN(myDistance)) {
				dob.pseudoZ = myDistance * pixelsPerMeter;
			}

			// E.g. vectorX 5 with vector scale 2 places the object at x = 10.
			float vectorScale = getVectorScale();
			if (!Float.isNaN(vectorX)) {
				dob.setX(vectorX * vectorScale);
			}
			
			if (!Float.isNaN(vectorY)) {
				dob.setY(vectorScale * vectorY);
			}
			dob.name = myPath;

			// With no anchor the object goes on top. With ANCHOR_FIRST it goes to the bottom. With
			// any other name it is inserted at the anchor's index, just below the anchor; an
			// anchor that is not found falls back to size - 1, just below the current top child.
			if (myAnchor == null) {
				parentDob.addChild(dob);
			} else if (ANCHOR_FIRST.equals(myAnchor)) {
				parentDob.addChildAt(dob, 0);
			} else {

				DisplayObject anchorDob = parentDob.getChildByName(myAnchor);
				int anchorIndex = parentDob.getChildren().size() - 1;
				if (anchorDob == null) {
					AppLog.logSevere("LandscapePart.doAttachDob(), anchor not found, myPath=" + myPath + ", myAnchor=" + myAnchor);
				} else {
					anchorIndex = parentDob.getChildren().indexOf(anchorDob);
					if (anchorIndex == -1) {
						AppLog.logSevere("LandscapePart, anchorIndex = -1, myPath=" + myPath + ", myAnchor=" + myAnchor);
						anchorIndex = parentDob.getChildren().size() - 1;
					}
				}
				parentDob.addChildAt(dob, anchorIndex);
			}
		}

		// Captured after placement so that parallax and detach use the final position.
		setInitialLocation(dob.getX(), dob.getY());
		myInitialHeight = DisplayUtil.INSTANCE.getHeight2(myDob);

	}

	/**
	 * When part does not find dob on its anchor, it might create its own dob.
	 * Override this method to create and return dob. 
	 */
	protected DisplayObject doCreateDob() {
		return new DisplayObjectContainer();
	}

	/**
	 * Restoring the initial location undoes parallax offsets on an object that stays in the scene
	 * after detach.
	 */
	private void detachDob() {
		if (myDob == null) {
			AppLog.logSevere("LandscapePart.detachDob(), sprite is not attached");
			return;
		}
		
		doDetachDob();

		if (myInitialLocation != null) {
			myDob.setX(myInitialLocation.getX());
			myDob.setY(myInitialLocation.getY());
		}

		myDob = null;

	}
	
	protected void doDetachDob() {
		// Only a created object is removed; a found object stays in its container.
		if (myCreatedDob != null && myCreatedDob.parent != null) {
			myCreatedDob.parent.removeChild(myCreatedDob);
		}
		myCreatedDob = null;

	}

	public void add(LandscapePart part) {
		add(-1, part);
	}

	/**
	 * An index of -1 appends. The part is first removed from any previous parent, then brought to
	 * this parent's state: initialized, started, and attached if it is visible.
	 */
	public void add(int atIndex, LandscapePart part) {
		if (part.myParent != null) {
			part.myParent.remove(part);
		}

		if (atIndex != -1) {
			myChildren.add(atIndex, part);
		} else {
			myChildren.add(part);
		}

		part.myParent = this;

		if (myIsInitiallized && !part.myIsInitiallized) {
			part.init();
		}

		if (myIsStarted && !part.myIsStarted) {
			part.start();
		}
		
		if (isAttached() && !part.isAttached() && part.isVisible()) {
			part.attach();
		}
		
		

	}

	public void remove(LandscapePart part) {
		// Ignores parts that belong to another parent; an attached part is detached before it
		// leaves the list.
		if (part.myParent != this) return;

		if (part.isAttached()) part.detach();

		int i = myChildren.indexOf(part);
		if (i != -1) {
			myChildren.remove(i);
		} else {
			AppLog.logSevere("LandscapePart.remove(), child not found in parent array.");
		}
		part.myParent = null;
	}

	public void removeAll() {
		// guard against a child that never leaves the list
		int counter = 1000;
		// Each child's dispose calls remove on this parent, which shrinks the list so index 0
		// moves on to the next child.
		while (myChildren.size() != 0) {
			LandscapePart part = myChildren.get(0);
			part.dispose();
			counter--;
			if (counter < 0) {
				AppLog.logSevere("infinite loop in LandscapePart");
				break;
			}
		}

		myChildren = new ArrayList<LandscapePart>();

	}

	/**
	 * doPlay always runs for this part; the flag reaches only attached children, and each of them
	 * recurses further.
	 */
	public void setPlay(boolean play) {
		doPlay(play);

		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			LandscapePart part = myChildren.get(i);
			if (part.isAttached()) {
				part.setPlay(play);
			}
		}
	}

	public boolean isPlay() {
		return getLandscape().isPlay();
	}

	protected void doPlay(boolean play) {
	}

	/**
	 * Only stores the value; an object's pseudoZ picks it up on the next attachDob.
	 */
	public void setDistance(float distance) {
		if (myDistance != distance) {
			myDistance = distance;
		}
	}

	public float getDistance() {
		return myDistance;
	}

	/**
	 * Before a landscape exists the value is kept for init; a NaN pixelsPerMeter is logged and the
	 * value dropped.
	 */
	public void setPseudoZ(float pseudoZ) {
		if (myLandscape == null) {
			myPseudoZ = pseudoZ;
		} else {
			float pixelsPerMeter = getLandscapeView().getPixelsPerMeter();
			if (Float.isNaN(pixelsPerMeter)) {

				AppLog.logSevere("LandscapePart.set-pseudoZ(), pixelsPerMeter is null, path=" + myPath);
				return;
			}

			setDistance(pseudoZ / pixelsPerMeter);
		}
	}

	void stageModelChange(YoStageModelDelta delta) {
		// it does not work if landscape art is invisible
		if (myIsAttached) {
			doStageModelChange(delta);

			for (int i = 0; i < myChildren.size(); i++) {
				LandscapePart part = myChildren.get(i);
				part.stageModelChange(delta);
			}
		}
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
	};

	/**
	 * Depth-first: this part handles the event first, then each child in order, stopping at the
	 * first that returns true.
	 */
	public boolean specialEvent(String name) {
		if (!doSpecialEvent(name)) {
			int n = myChildren.size();
			for (int i = 0; i < n; i++) {
				LandscapePart part = myChildren.get(i);
				if (part.specialEvent(name)) return true;
			}

			return false;
		} else
			return true;
	}

	protected boolean doSpecialEvent(String name) {
		return false;
	}

	public void layout() {
		// Parts not started are skipped; recursion reaches only attached, visible children.
		if (!myIsStarted)
			return;

		doLayout();

		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			LandscapePart part = myChildren.get(i);
			if (part.isAttached() && part.isVisible()) {
				part.layout();
			}
		}
	}

	protected void doLayout() {
	};

	/**
	 * Parts without a parent return null; others delegate upward unless a subclass overrides this.
	 */
	public DisplayObject buildDobForKey(String key) {
		if (myParent == null) return null;

		// this way we allow a part to substitute a dob
		return myParent.buildDobForKey(key);
	}

	/**
	 * Switching containers detaches the children from the old one. They are re-attached to the new
	 * one only while this part is attached.
	 */
	public void setContentContainer(DisplayObjectContainer contentContainer) {
		if (myContentContainer != contentContainer) {
			if (myContentContainer != null) {
				detachChildren();
				doContentDetach();
			}

			myContentContainer = contentContainer;

			if (contentContainer != null && myIsAttached) {
				doContentAttach();
				attachChildren();
			}
		}
	}

	/**
	 * With auto mode off, only the explicit container is returned, possibly null. Otherwise the
	 * chain is explicit container, then myDob, then the parent's container; a result that is not a
	 * container gives null.
	 */
	public DisplayObjectContainer getContentContainer() {
		if (!myIsAutoContentContainer) {
			return myContentContainer;
		}

		DisplayObject container = myContentContainer;
		if (container == null) container = myDob;
		if (container == null) container = myParent.getContentContainer();

		return (container instanceof DisplayObjectContainer) ? (DisplayObjectContainer)container : null;
	}

	public DisplayObject getDob() {
		return myDob;
	}

	public boolean isStarted() {
		return myIsStarted;
	}

	public boolean isAttached() {
		return myIsAttached;
	}

	protected void setLandscape(Landscape landscape) {
		myLandscape = landscape;
	}

	public Stage getStage() {
		return getLandscape().getStage();
	}

	public YoStage getYoStage() {
		return getLandscape().getYoStage();
	}

	/**
	 * Cached from the parent on first use; a part with no parent and no landscape returns null
	 * without caching.
	 */
	public Landscape getLandscape() {
		if (myLandscape == null) {
			if (myParent != null) {
				myLandscape = myParent.getLandscape();
			} else {
				return null;
			}
		}

		return myLandscape;
	}

	/**
	 * Same lazy upward lookup and caching as getLandscape.
	 */
	public LandscapeView getLandscapeView() {
		if (myView == null) {
			if (myParent != null) {
				myView = myParent.getLandscapeView();
			} else {
				return null;
			}
		}

		return myView;
	}

	public YoStageModel getStageModel() {
		return getLandscape().getStageModel();
	}

	/**
	 * Showing attaches the part only if the parent is attached. Hiding detaches the part and also
	 * makes its scene object invisible.
	 */
	public void setVisible(boolean value) {
		if (myIsVisible != value) {
			myIsVisible = value;
			if (value) {
				if (myParent.isAttached()) {
					attach();
				}
			} else if (isAttached()) {
				detach();
				hideStageDob();
			}
		}
	}

	public boolean isVisible() {
		return myIsVisible;
	}

	protected void setDistanceColorTransform(DisplayObject spriteToTransform, float distance) {
		if (spriteToTransform == null) {
			AppLog.assertFailed("ob is null");
		} else {
			setDistanceColorTransform(spriteToTransform, distance, "ground");
		}
	}

	protected void setDistanceColorTransform(DisplayObject spriteToTransform, float distance, String cycleName) {

		// The stage model fills the object's colour-transform array for the given distance and
		// cycle; the object then applies it.
		float[] cxf = spriteToTransform.requestColorTransform();

		stageModel.findColorTransform(cxf, distance, cycleName);
		spriteToTransform.applyColorTransform();
	}

	private void hideStageDob() {
		if (myPath == null)
			return;

		// Resolves the full path from the parent's container, so this works even when the part is
		// not attached.
		DisplayObjectContainer parentDob = myParent.getContentContainer();
		DisplayObject part = DisplayUtil.INSTANCE.findByPath(parentDob, myPath);
		if(part != null) {
			part.setVisible(false);
		}
	}

	public void reflectParallax() {
		doReflectParallax();
	}

	/**
	 * x uses the inherited parallax distance. y uses myYParallaxDistance when that is set. A near
	 * distance stretches the object vertically: with a height of 100, a y shift of 4 and a near
	 * shift of 14, scaleY = (14 - 4 + 100) / 100 = 1.1.
	 */
	protected void doReflectParallax() {
		DisplayObject sprite = getDob();
		if (sprite == null)
			return;

		float parallaxDistance = requestDobParallaxDistance();

		LandscapeView view = getLandscapeView();

		LandPart land = view.getLand();
		Point2 shift = land.projectShiftAtDistance(parallaxDistance);

		if (myInitialLocation != null) {
			sprite.setX(myInitialLocation.getX() + shift.getX());
			
			if (!Float.isNaN(myYParallaxDistance)) shift = land.projectShiftAtDistance(myYParallaxDistance);
			
			sprite.setY(myInitialLocation.getY() + shift.getY());
			
			// scale trick
			float nearShiftY = shift.getY();
			
			if (!Float.isNaN(myNearParallaxDistance)) {
				shift = land.projectShiftAtDistance(myNearParallaxDistance);
				
				float dScaleY2 = (shift.getY() - nearShiftY + myInitialHeight) / myInitialHeight;
				
				sprite.setScaleY(dScaleY2);
				
			}

		} else {
			sprite.setX(shift.getX());
			sprite.setY(shift.getY());
		}

	}

	/**
	 * Invalidates the cached distance here and in every descendant that inherits it.
	 */
	public void setParallaxDistance(float value) {
		if (myParallaxDistance != value) {
			myParallaxDistance = value;
			deepResetDobParallaxDistance(this);
		}
	}

	public float getParallaxDistance() {
		return myParallaxDistance;
	}
	
	public void setNearParallaxDistance(float value){
		if (myNearParallaxDistance != value) {
			myNearParallaxDistance = value;
		}
	}

	//go up
	protected float requestDobParallaxDistance() {
		// Walks up the parents until one has a non-NaN distance or the root is reached. For
		// example, own NaN, parent NaN and grandparent 50 gives 50, which is then cached. The root
		// itself yields NaN.
		if (myIsDobParallaxDistanceValid) return myDobParallaxDistance;

		LandscapeRootPart root = myLandscape.getRootPart();

		if (this == root) return Float.NaN;

		LandscapePart part = this;
		float distance = myParallaxDistance;
		while (Float.isNaN(distance) && part != root) {
			part = part.myParent;
			distance = part.myParallaxDistance;
		}

		myIsDobParallaxDistanceValid = true;

		return myDobParallaxDistance = distance;
	}

	//go down
	public boolean isParallaxSetInDescendant() {
		// True if any descendant sets its own parallax distance; the search stops at the first hit
		// and the result is cached.
		if (myIsParallaxSetInDescendantValid) return myIsParallaxSetInDescendant;

		int n = myChildren.size();
		boolean flag = false;
		for (int i = 0; i < n; i++) {
			LandscapePart part = myChildren.get(i);
			flag = !Float.isNaN(part.myParallaxDistance) || part.isParallaxSetInDescendant();
			if (flag) break;
		}

		myIsParallaxSetInDescendant = flag;
		myIsParallaxSetInDescendantValid = true;

		return myIsParallaxSetInDescendant;
	}

	/**
	 * Recurses only into children that inherit, meaning their own distance is NaN. Children with
	 * their own distance keep their cache.
	 */
	private static void deepResetDobParallaxDistance(LandscapePart part) {
		part.myDobParallaxDistance = Float.NaN;
		part.myIsDobParallaxDistanceValid = false;

		ArrayList<LandscapePart> a = part.myChildren;
		int n = a.size();
		for (int i = 0; i < n; i++) {
			LandscapePart child = a.get(i);
			if (Float.isNaN(child.myParallaxDistance)) {
				deepResetDobParallaxDistance(child);
			}
		}
	}

	/**
	 * Reuses the existing Point2 instead of allocating a new one.
	 */
	public void setInitialLocation(float x, float y) {
		if (myInitialLocation == null) {
			myInitialLocation = new Point2(x, y);
		} else {
			myInitialLocation.setX(x);
			myInitialLocation.setY(y);
		}
	}

	public LandscapePart getParent() {
		return myParent;
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}
	
	public DebugFactory getSoundManager() {
		return getLandscape().getStageModel().soundManager;
	}
	
	public float getVectorScale() {
		return getLandscapeView().getVectorScale();
	}

	public boolean isEmpty() {
		return myIsEmpty;
	}
	
	@Override
	public String toString() {
		// Class name, followed by ".name" when a name is set.
		String s = super.getClass().getSimpleName();
		if (name != null) {
			s += "." + name;
		}	
		
		return s;		
	}
}
